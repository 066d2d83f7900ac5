/*
 * Drives the knowledge tab of My Favourites end to end through Robolectric. favouritesOfTwo logs
 * in a fresh user and favours two articles by clicking the collect icon on each detail page. It
 * then follows PersonalCenterActivity's favourites entry to MyFavorListActivity and waits until
 * the knowledge list holds both rows. One test checks the rows' order and titles, opening an
 * article from a row and deleting a row. The other checks that a row view reused for another
 * position drops the old thumbnail before the new one arrives.
 */
package net.calvaren.manhealth.ui.personal;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import net.calvaren.manhealth.AppTest;
import net.calvaren.manhealth.R;
import net.calvaren.manhealth.model.knowledge.KnowledgeRecord;
import net.calvaren.manhealth.ui.knowledge.KnowledgeDetailWebActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** My Favourites' knowledge tab, from PersonalCenterActivity, against the backend stand-in. */
public class FavorKnowledgeListTest extends AppTest {

    /** Favours an article through its page's collect icon, as a reader does. */
    private static void favour(int id) {
        KnowledgeRecord kr = new KnowledgeRecord();
        kr.setId(id);
        KnowledgeDetailWebActivity page = Robolectric.buildActivity(KnowledgeDetailWebActivity.class,
                new Intent().putExtra("knowledge", kr)).setup().get();
        // Clearing toasts first means the wait below only matches a toast raised by this click,
        // not one left over from favouring an earlier article.
        ShadowToast.reset();
        view(page, R.id.right_iv).performClick();
        waitUntil("favoured", () -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));
    }

    private static List<String> titles(ListView lv) {
        List<String> out = new ArrayList<>();
        // Each row is bound afresh by the adapter with no convertView, so every item is read,
        // including rows a real ListView would not have laid out.
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            out.add(((TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.title_tv)).getText().toString());
        }
        return out;
    }

    /** Favours two articles and opens My Favourites' knowledge list, once it lists both. */
    private static ListView favouritesOfTwo() {
        loginNewUser();
        favour(9);
        favour(3);

        PersonalCenterActivity personal = Robolectric.buildActivity(PersonalCenterActivity.class).setup().get();
        view(personal, R.id.my_fav_layout).performClick();
        MyFavorListActivity favourites = open(MyFavorListActivity.class);
        // The pager's first page is found by the tag FragmentPagerAdapter gives its fragments:
        // "android:switcher:", the pager id and the position, here 0.
        ListView lv = favourites.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":0").getView().findViewById(R.id.knowledge_lv);
        // The list loads asynchronously, so callers only get it once both favoured articles have
        // arrived.
        waitUntil("favourites", () -> lv.getAdapter().getCount() == 2);
        return lv;
    }

    @Test
    public void myFavouritesListsOpensAndDeletesArticles() {
        ListView lv = favouritesOfTwo();
        // Article 3 was favoured last but is row 0, as the detail URL opened from row 0 below
        // confirms.
        assertEquals(List.of("男性每年应该做哪些体检", "站姿与体态：挺拔的秘诀"), titles(lv));

        View first = lv.getAdapter().getView(0, null, lv);
        lv.performItemClick(first, 0, 0);
        KnowledgeDetailWebActivity page = open(KnowledgeDetailWebActivity.class);
        assertTrue(shadowOf(page.<WebView>findViewById(R.id.detail_wv)).getLastLoadedUrl().contains("/k/detail/3.html?"));
        ImageView collect = view(page, R.id.right_iv);
        // The detail page looks up its favoured state itself, so the icon is awaited until it is
        // drawn from collect_selected.
        waitUntil("shown as favoured", () -> shadowOf(collect.getDrawable()).getCreatedFromResId() == R.drawable.collect_selected);

        // Deleting through the row bound above removes article 3, leaving only the article
        // favoured first.
        first.findViewById(R.id.delete_tv).performClick();
        waitUntil("deleted", () -> lv.getAdapter().getCount() == 1);
        assertEquals(List.of("站姿与体态：挺拔的秘诀"), titles(lv));
    }

    /** A row reused for another article shows none of the first one's thumbnail while its own loads. */
    @Test
    public void reusedRowDropsThePreviousThumbnail() {
        ListView lv = favouritesOfTwo();
        long end = System.currentTimeMillis() + 1000;   // the list's own loads of the same addresses
        // The condition only turns true once the second has passed, so waitUntil serves as a timed
        // pause here.
        waitUntil("the list's thumbnails", () -> System.currentTimeMillis() > end);
        View row = lv.getAdapter().getView(0, null, lv);
        ImageView thumb = row.findViewById(R.id.thumb_iv);
        waitShows("the first thumbnail", thumb, THUMB);
        Drawable first = thumb.getDrawable();
        // Rebinding the same row view for position 1 mirrors a ListView reusing a row on scroll;
        // right away the image must no longer hold the first article's drawable.
        lv.getAdapter().getView(1, row, lv);
        assertNotSame(first, thumb.getDrawable());
        waitShows("its own thumbnail", thumb, THUMB);
    }
}
