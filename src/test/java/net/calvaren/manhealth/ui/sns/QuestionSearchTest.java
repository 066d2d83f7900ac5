/*
 * Walks the search flow: the home search bar opens HealthSearchActivity, whose button searches or
 * cancels depending on the query box. A search starts QuestionSearchResultActivity with the query
 * in its "query" extra and finishes the search screen, and the results link on to AskActivity.
 */
package net.calvaren.manhealth.ui.sns;

import net.calvaren.manhealth.R;
import net.calvaren.manhealth.ui.MainActivity;
import net.calvaren.manhealth.ui.home.HealthSearchActivity;
import net.calvaren.manhealth.ui.home.QuestionSearchResultActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Searching questions: home's search bar → search → related questions → ask. */
public class QuestionSearchTest extends SnsTest {

    @Test
    public void searchBarLeadsToResultsAndAsk() {
        MainActivity main = startMain();
        view(main, R.id.search_layout).performClick();
        HealthSearchActivity search = open(HealthSearchActivity.class);
        type(search, R.id.query_et, "前列腺");
        // With text in the box the button reads as search.
        assertEquals(search.getString(R.string.search), text(search, R.id.search_btn));
        view(search, R.id.search_btn).performClick();
        assertTrue(search.isFinishing());

        QuestionSearchResultActivity results = open(QuestionSearchResultActivity.class);
        // The results load at least one related question.
        assertTrue(((android.widget.ListView) view(results, R.id.question_lv)).getCount() > 0);
        click(results, "没有找到答案？我要提问");
        open(AskActivity.class);
    }

    /** The results screen is told what was searched: the typed query or the tapped tip. */
    @Test
    public void searchAndTipPassTheirQuery() {
        // Built directly, without MainActivity, so the next started intent is the search's own.
        HealthSearchActivity search = Robolectric.buildActivity(HealthSearchActivity.class).setup().get();
        type(search, R.id.query_et, "失眠");
        view(search, R.id.search_btn).performClick();
        assertEquals("失眠", nextStarted().getStringExtra("query"));

        search = Robolectric.buildActivity(HealthSearchActivity.class).setup().get();
        android.widget.ListView tips = view(search, R.id.tip_lv);
        // The tip list fills to three rows; tapping position 1 passes that tip's text as the
        // query.
        waitUntil("tips", () -> tips.getChildCount() == 3);
        tips.performItemClick(tips.getChildAt(1), 1, 1);
        assertEquals("萎缩", nextStarted().getStringExtra("query"));
    }

    /**
     * Typing and then clearing turns the button back to cancel, which closes the screen and starts
     * nothing.
     */
    @Test
    public void emptySearchBoxCancels() {
        MainActivity main = startMain();
        view(main, R.id.search_layout).performClick();
        HealthSearchActivity search = open(HealthSearchActivity.class);
        type(search, R.id.query_et, "x");
        search.<android.widget.EditText>findViewById(R.id.query_et).getText().clear();
        assertEquals(search.getString(R.string.cancel), text(search, R.id.search_btn));
        view(search, R.id.search_btn).performClick();
        assertTrue(search.isFinishing());
        assertEquals(null, peekStarted());
    }
}
