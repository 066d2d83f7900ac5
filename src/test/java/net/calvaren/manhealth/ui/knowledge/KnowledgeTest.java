/*
 * Drives the knowledge tab of MainActivity under Robolectric and checks what the app lists,
 * requests and opens against the backend on 127.0.0.1. Each test builds its own MainActivity
 * through knowledgeTab and reaches a category page with category, which also waits until the list
 * has rows. Rows are read through row and titles, which skip header and footer views. Request
 * checks compare the MHealthApi log lines gathered by listRequests: a test records the count
 * before an action and reads the entry at that index afterwards. Article pages are reached through
 * openArticle, or through deep-link extras given to a fresh MainActivity.
 */
package net.calvaren.manhealth.ui.knowledge;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import net.calvaren.manhealth.AppTest;
import net.calvaren.manhealth.R;
import net.calvaren.manhealth.TestMHealthApp;
import net.calvaren.manhealth.api.MHealthApi;
import net.calvaren.manhealth.db.MabDBMgr;
import net.calvaren.manhealth.model.knowledge.KnowledgeRecord;
import net.calvaren.manhealth.ui.MainActivity;
import net.calvaren.manhealth.ui.user.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The knowledge jobs, from MainActivity's knowledge tab, against the backend stand-in. */
public class KnowledgeTest extends AppTest {

    /**
     * Builds and sets up a fresh MainActivity, switches to the knowledge tab by tag and waits
     * until the pager is in the layout. Callers get an activity whose pager exists but whose pages
     * may still be loading.
     */
    private static MainActivity knowledgeTab() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.<TabHost>findViewById(android.R.id.tabhost).setCurrentTabByTag(MainActivity.TAB_KNOWLEDGE_TAG);
        waitUntil("knowledge tab", () -> main.findViewById(R.id.pager) != null);
        return main;
    }

    /** The list of the category page at position, once its first load is shown. */
    private static ListView category(MainActivity main, int position) {
        // Selecting the page first lets the pager create its fragment. The lookup below then finds
        // that fragment in the knowledge tab fragment's child manager, by the tag format
        // FragmentPagerAdapter gives its pages: android:switcher:<pager id>:<position>.
        main.<ViewPager>findViewById(R.id.pager).setCurrentItem(position);
        Fragment cat = main.getSupportFragmentManager().findFragmentByTag(MainActivity.TAB_KNOWLEDGE_TAG)
                .getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
        ListView lv = cat.getView().findViewById(R.id.knowledge_lv);
        // Waits for at least one title rather than a fixed count, so a page that never lists an
        // article never satisfies this wait.
        waitUntil("articles of page " + position, () -> !titles(lv).isEmpty());
        return lv;
    }

    private static View row(ListView lv, int i) {
        // Builds a view for data row i, offset past the header views, so the row need not be on
        // screen. With null as convertView, the adapter builds the view rather than recycling one.
        return lv.getAdapter().getView(lv.getHeaderViewsCount() + i, null, lv);
    }

    private static List<String> titles(ListView lv) {
        List<String> out = new ArrayList<>();
        // The adapter count includes headers and footers. For example, a count of 5 with one
        // header and one footer yields titles for data rows 0 to 2 only.
        for (int i = 0; i < lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount(); i++) {
            out.add(((TextView) row(lv, i).findViewById(R.id.title_tv)).getText().toString());
        }
        return out;
    }

    /** The lists of category 4 that the app has asked the backend for so far (its requests, as it logs them). */
    private static List<String> listRequests() {
        // Keeps only log lines under the MHealthApi class-name tag that are GET requests for the
        // new-content list of cat_id=4. The list keeps log order, so index n is the n-th such
        // request logged.
        return ShadowLog.getLogsForTag(MHealthApi.class.getName()).stream().map(l -> l.msg)
                .filter(m -> m.startsWith("get request") && m.contains("/k/content/list/new") && m.contains("cat_id=4"))
                .collect(Collectors.toList());
    }

    private static KnowledgeDetailWebActivity openArticle(ListView lv, int i) {
        // The click is expected to start KnowledgeDetailWebActivity. The wait then holds until
        // that activity's WebView has been given a URL.
        row(lv, i).performClick();
        KnowledgeDetailWebActivity detail = open(KnowledgeDetailWebActivity.class);
        waitUntil("article page", () -> shadowOf(detail.<WebView>findViewById(R.id.detail_wv)).getLastLoadedUrl() != null);
        return detail;
    }

    private static String fetch(String url) {
        // A plain HTTP GET outside the app, used to check that a URL the WebView loaded is really
        // served. Any IOException becomes an AssertionError, so the test fails with the cause
        // attached.
        try (InputStream is = new URL(url).openStream()) {
            return new String(is.readAllBytes(), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    private static String port() {
        // Expected URLs are built from this port, since the app's links point at the same server.
        return String.valueOf(TestMHealthApp.server.port());
    }

    @Test
    public void browseByCategory() {
        MainActivity main = knowledgeTab();
        List<String> tabs = new ArrayList<>();
        // Collects the texts shown under the tabs view. The four category labels must appear in
        // pager order.
        visibleTexts(view(main, R.id.tabs), tabs);
        assertEquals(List.of("情趣", "保健", "技巧", "姿势"), tabs);
        ListView first = category(main, 0);
        assertEquals(List.of("伴侣沟通：说出彼此的需要", "营造浪漫氛围的五个小细节"), titles(first));
        // The first row's thumbnail must end up showing THUMB.
        waitShows("thumbnail", row(first, 0).findViewById(R.id.thumb_iv), THUMB);
        // Position 3 is the page whose list requests carry cat_id=4, which the request checks
        // below rely on.
        assertEquals(List.of("睡姿与脊柱健康", "站姿与体态：挺拔的秘诀", "正确坐姿，告别腰酸背痛"), titles(category(main, 3)));
    }

    private static void pullDown(ListView lv) {
        // Simulates a finger dragging down 600 pixels. It sends DOWN at y=10, then MOVE events
        // every 20 px from 30 to 630 (31 moves, timed t+y), then UP at 630 at t+700. The gradual
        // steps let the list track a drag instead of seeing one jump.
        long t = SystemClock.uptimeMillis();
        lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        for (int y = 30; y <= 630; y += 20) {
            lv.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 10, y, 0));
        }
        lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 10, 630, 0));
    }

    @Test
    public void pullToRefreshAsksForNewerOnes() {
        ListView lv = category(knowledgeTab(), 3);
        // Counts the category 4 list requests made so far, so that get(asked) below is the refresh
        // request.
        int asked = listRequests().size();
        pullDown(lv);
        // Adapter position 0 is read as the header holding the loading spinner, which must be
        // visible right after the pull.
        View spinner = lv.getAdapter().getView(0, null, lv).findViewById(R.id.loading_pb);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        waitUntil("refresh reply", () -> spinner.getVisibility() == View.GONE);
        String req = listRequests().get(asked);
        // A refresh asks only for articles newer than the newest shown, id 10 here, and sends no
        // max_id.
        assertTrue(req, req.contains("since_id=10") && !req.contains("max_id"));
        // The count stays at three, so the refresh reply adds no rows.
        assertEquals(3, titles(lv).size());
    }

    /** With the phone offline the first load fails; once online again, a pull lists the articles, and the more row. */
    @Test
    public void pullAfterAFailedFirstLoadListsArticlesAndMore() {
        ProxySelector device = ProxySelector.getDefault();
        // Routes every URL connection through an HTTP proxy at port 1 on the loopback address, so
        // the first load is expected to fail while this selector is set. connectFailed is left
        // empty, so failures are not reported anywhere.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return List.of(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException e) {
            }
        });
        View page;
        try {
            MainActivity main = knowledgeTab();
            main.<ViewPager>findViewById(R.id.pager).setCurrentItem(3);
            // Fetches the page view directly instead of through category, which would wait for
            // titles that never arrive while offline.
            page = main.getSupportFragmentManager().findFragmentByTag(MainActivity.TAB_KNOWLEDGE_TAG)
                    .getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":3").getView();
            waitUntil("load failed", () -> page.findViewById(R.id.load_failed_layout).isShown());
        } finally {
            // Restores the previous selector even if the wait fails. This keeps the offline route
            // out of the pull below and out of later tests.
            ProxySelector.setDefault(device);
        }
        ListView lv = page.findViewById(R.id.knowledge_lv);
        pullDown(lv);
        waitUntil("articles", () -> !titles(lv).isEmpty());
        assertFalse(page.findViewById(R.id.load_failed_layout).isShown());
        // One footer means the more row is added once the articles are listed.
        assertEquals(1, lv.getFooterViewsCount());
    }

    @Test
    public void moreReadsOlderOnesFromLocalDatabaseFirstThenFromServer() {
        // Seeds an older article with id 7 into the local database before the tab opens, so the
        // more row can find it without asking the server.
        KnowledgeRecord cached = new KnowledgeRecord();
        cached.setId(7);
        cached.setCatId(4);
        cached.setTitle("早先缓存的文章");
        cached.setThumbUrl("k_0.jpg");   // a name the object store doesn't hold
        MabDBMgr.getInstance().insertKnowledge(cached);

        ListView lv = category(knowledgeTab(), 3);
        // The last adapter position is taken as the more footer. The same view object is clicked
        // twice below.
        View more = lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv);
        int asked = listRequests().size();
        more.performClick();
        // Three server rows plus the cached one make four.
        waitUntil("older from the database", () -> titles(lv).size() == 4);
        assertEquals("早先缓存的文章", titles(lv).get(3));
        ImageView missing = row(lv, 3).findViewById(R.id.thumb_iv);
        // Row 0's thumbnail is waited for first, so the missing thumbnail of row 3 has had its
        // turn. A name the store lacks leaves no drawable.
        waitShows("a held thumbnail, asked for after it", row(lv, 0).findViewById(R.id.thumb_iv), THUMB);
        assertEquals("the default: none", null, missing.getDrawable());
        // No new list request was made: the older page came from the database alone.
        assertEquals(asked, listRequests().size());

        // The second click goes to the server.
        more.performClick();
        waitUntil("server asked", () -> listRequests().size() > asked);
        String req = listRequests().get(asked);
        // Paging back asks for articles below the oldest shown id, 7, and sends no since_id.
        assertTrue(req, req.contains("max_id=7") && !req.contains("since_id"));
    }

    @Test
    public void rowOpensArticlePageServedByBackend() {
        KnowledgeDetailWebActivity detail = openArticle(category(knowledgeTab(), 1), 0);
        String url = shadowOf(detail.<WebView>findViewById(R.id.detail_wv)).getLastLoadedUrl();
        // Page 1, row 0 is article 5. Its URL carries user_id=0 with nobody logged in, and
        // app_id=1000.
        assertTrue(url, url.startsWith("http://127.0.0.1:" + port() + "/k/detail/5.html?user_id=0&app_id=1000"));
        // Fetching the same URL checks that the backend serves the page for that id.
        assertTrue(fetch(url).contains("<h2>科学补觉，提升精力</h2>"));
    }

    @Test
    public void deepLinkWithOnlyTheIdFetchesTheArticleFirst() {
        // MainActivity gets extras naming a target class and one parameter, and is expected to
        // forward to KnowledgeDetailWebActivity with knowledge id 6. The detail must look the
        // article up before it has a URL to load.
        Robolectric.buildActivity(MainActivity.class, new Intent()
                .putExtra("target-class-name", KnowledgeDetailWebActivity.class.getName())
                .putExtra("param-name", "knowledge-id").putExtra("param-value", "6")).setup();
        KnowledgeDetailWebActivity detail = open(KnowledgeDetailWebActivity.class);
        waitUntil("article page", () -> shadowOf(detail.<WebView>findViewById(R.id.detail_wv)).getLastLoadedUrl() != null);
        assertTrue(shadowOf(detail.<WebView>findViewById(R.id.detail_wv)).getLastLoadedUrl()
                .startsWith("http://127.0.0.1:" + port() + "/k/detail/6.html?"));
    }

    @Test
    public void favourAndUnfavourAnArticle() {
        // A freshly logged-in user has no favourites, so the first click adds the article and the
        // second removes it. Each step is confirmed by the toast text and the icon's source
        // resource.
        loginNewUser();
        KnowledgeDetailWebActivity detail = openArticle(category(knowledgeTab(), 2), 0);
        ImageView collect = view(detail, R.id.right_iv);
        collect.performClick();
        waitUntil("favoured", () -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(R.drawable.collect_selected, shadowOf(collect.getDrawable()).getCreatedFromResId());

        collect.performClick();
        waitUntil("unfavoured", () -> "取消收藏成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(R.drawable.collect_normal, shadowOf(collect.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void favourWhenNobodyIsLoggedInAsksForLogin() {
        KnowledgeDetailWebActivity detail = openArticle(category(knowledgeTab(), 0), 0);
        view(detail, R.id.right_iv).performClick();
        // With nobody logged in, the click starts LoginActivity and names the detail class in
        // jump-src.
        Intent login = nextStarted();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(KnowledgeDetailWebActivity.class.getName(), login.getStringExtra("jump-src"));
    }

    @Test
    public void shareOffersTitleTextAndLink() {
        // Page 3, row 2 is article 8, the third title checked in browseByCategory.
        KnowledgeDetailWebActivity detail = openArticle(category(knowledgeTab(), 3), 2);
        view(detail, R.id.right_two_iv).performClick();
        // Sharing goes through a chooser that wraps an ACTION_SEND intent. Its subject is the
        // article title, and its text includes the detail link with app_id first.
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("正确坐姿，告别腰酸背痛", send.getStringExtra(Intent.EXTRA_SUBJECT));
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("http://127.0.0.1:" + port() + "/k/detail/8.html?app_id=1000&"));
    }

    /** Opened by the id of an article that isn't there, collect and share do nothing. */
    @Test
    public void collectAndShareWithoutTheArticleDoNothing() {
        // Id 999 is one the backend lacks.
        Robolectric.buildActivity(MainActivity.class, new Intent()
                .putExtra("target-class-name", KnowledgeDetailWebActivity.class.getName())
                .putExtra("param-name", "knowledge-id").putExtra("param-value", "999")).setup();
        KnowledgeDetailWebActivity detail = open(KnowledgeDetailWebActivity.class);
        // These clicks come before the lookup can answer, while the article is still loading.
        view(detail, R.id.right_iv).performClick();
        view(detail, R.id.right_two_iv).performClick();
        // waitUntil serves as a timed pause here: the condition turns true only after a second of
        // wall-clock time, so the detail request can be answered first.
        long end = System.currentTimeMillis() + 1000;
        waitUntil("the detail's answer", () -> System.currentTimeMillis() > end);
        view(detail, R.id.right_iv).performClick();
        view(detail, R.id.right_two_iv).performClick();
        // Neither round of clicks may start an activity or finish the detail.
        assertNull(nextStarted());
        assertFalse(detail.isFinishing());
    }

    private static KnowledgeDetailActivity detailByClassName(int id) {
        // Starts the older KnowledgeDetailActivity by its class-name string. The id goes in as an
        // int extra, unlike the string ids the web detail tests pass.
        Robolectric.buildActivity(MainActivity.class, new Intent()
                .putExtra("target-class-name", "net.calvaren.manhealth.ui.knowledge.KnowledgeDetailActivity")
                .putExtra("param-name", "knowledge-id").putExtra("param-value", id)).setup();
        return open(KnowledgeDetailActivity.class);
    }

    /** Logged in, it asks whether the article is favoured once the article is there; a missing one shows load failed. */
    @Test
    public void detailActivityStartedByClassNameShowsArticleAndFavourStateOrLoadFailed() {
        loginNewUser();
        KnowledgeDetailActivity detail = detailByClassName(7);
        waitUntil("article", () -> view(detail, R.id.content_layout).isShown());
        assertEquals("凯格尔运动入门", text(detail, R.id.knowledge_title_tv));
        assertTrue(text(detail, R.id.content_tv).length() > 20);
        ImageView collect = view(detail, R.id.right_iv);
        // The favour state is checked only after both login and article. A fresh user gets the
        // normal icon.
        waitUntil("not favoured", () -> shadowOf(collect.getDrawable()).getCreatedFromResId() == R.drawable.collect_normal);

        KnowledgeDetailActivity missing = detailByClassName(999);
        waitUntil("load failed", () -> view(missing, R.id.load_failed_layout).isShown());
        // After load failed, a further second passes so that any late reply could still reveal the
        // content, which must stay hidden.
        long end = System.currentTimeMillis() + 1000;
        waitUntil("any late answer", () -> System.currentTimeMillis() > end);
        assertFalse(view(missing, R.id.content_layout).isShown());
    }

    @Test
    public void collectWhileLoadingOrAfterLoadFailedDoesNothing() {
        KnowledgeDetailActivity missing = detailByClassName(999);
        // Nobody is logged in, so a click with an article present would start LoginActivity, as in
        // favourWhenNobodyIsLoggedInAsksForLogin. Here one click comes while loading and one after
        // load failed, and neither may start anything.
        view(missing, R.id.right_iv).performClick();
        waitUntil("load failed", () -> view(missing, R.id.load_failed_layout).isShown());
        view(missing, R.id.right_iv).performClick();
        assertNull(nextStarted());
    }
}
