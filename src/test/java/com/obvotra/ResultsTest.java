/*
 * Checks the scan results screens end to end against the real service. Each test starts logged in
 * with bought credits, stores earlier texts or a page, then scans text whose overlap with them is
 * known. Word lists built with a per-test random tag make each scan match only what that test
 * stored, so the expected percentages follow from word counts. Results are read from the laid-out
 * RecyclerView rows, and the menu, sharing, export and the single-result web page are driven
 * through Robolectric shadows.
 */
package com.obvotra;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.TypedArray;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.obvotra.helpers.LoginTokenHelpers;
import com.obvotra.main.MainActivity;
import com.obvotra.results.ResultWebViewActivity;
import com.obvotra.results.ResultsActivity;
import com.sun.net.httpserver.HttpServer;

import obvotra.sdk.api.eProduct;
import obvotra.sdk.mobile.ObvotraCloudForMobile;
import obvotra.sdk.mobile.models.AdvancedProcessOptions;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ResultsTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = Phone.setUp();
        // Skips the first-run dialog so MainActivity opens straight on the text tab, then gives
        // the account credits so scans can start.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("firstRun", false).commit();
        Phone.loggedInWithCredits();
    }

    /** count words no other test uses. */
    private static String words(String tag, int count) {
        // Each word is the tag plus its index and a trailing space: words("x", 3) gives "x0 x1 x2
        // ". Two calls with the same tag share their first words, so words(t, 8) is a prefix of
        // words(t, 20).
        StringBuilder words = new StringBuilder();
        for (int i = 0; i < count; i++)
            words.append(tag).append(i).append(' ');
        return words.toString();
    }

    /** Scans the text through the text tab and opens the results screen the scan starts. */
    private static ResultsActivity open(String text) throws Exception {
        // The scan starts from MainActivity. The intent it fires is only recorded, so it is
        // replayed here into a ResultsActivity built from it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) main.findViewById(R.id.etMultiline)).setText(text);
        main.findViewById(R.id.fab_text_scan).performClick();
        Intent results = Phone.waitForStart(main, ResultsActivity.class);
        return Robolectric.buildActivity(ResultsActivity.class, results).setup().get();
    }

    /** As open, and waits until the scan has ended. */
    private static ResultsActivity scan(String text) throws Exception {
        final ResultsActivity screen = open(text);
        // The count label is visible and holds text once the scan has ended; both are checked,
        // since the label can be visible but still empty.
        Phone.waitFor(() -> screen.findViewById(R.id.tvResultsCount).getVisibility() == View.VISIBLE
                && ((android.widget.TextView) screen.findViewById(R.id.tvResultsCount)).getText().length() > 0);
        return screen;
    }

    private static List<List<String>> rows(ResultsActivity screen) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recyclerView);
        // Without measure and layout the RecyclerView has no child views. The fixed 1080 by 4000
        // size leaves room for the few rows these tests expect, and only rows that were laid out
        // are returned.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        List<List<String>> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            rows.add(Phone.texts(list.getChildAt(i)));
        return rows;
    }

    @Test
    public void resultsListEachEarlierScanByPercentageAboveTheMinimums() throws Exception {
        String tag = "r" + UUID.randomUUID().toString().substring(0, 6);
        // The page has 20 words, and 8 of them are the same first 8 words the scan uses.
        String page = words(tag, 8) + words("other" + tag, 12);
        // Port 0 lets the system pick a free port, which is read back into address.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/page", exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        String address = "http://127.0.0.1:" + server.getAddress().getPort() + "/page";
        ObvotraCloudForMobile cloud = new ObvotraCloudForMobile(eProduct.Businesses);
        cloud.setToken(LoginTokenHelpers.getLoginTokenFromSharedPrefs(Robolectric.buildActivity(MainActivity.class).get()));
        // Stores the 20 tag words as an earlier text and the page as an earlier URL scan, so both
        // can match the next scan.
        cloud.CreateByText(words(tag, 20), new AdvancedProcessOptions());
        cloud.CreateByUrl(new URI(address), new AdvancedProcessOptions());
        server.stop(0);

        // The identical text matches the stored text at 100%, and the page shares 8 of its 20
        // words, giving 40% and 8 copied words. The higher percentage comes first, and the URL is
        // shown without its scheme.
        ResultsActivity screen = scan(words(tag, 20));
        assertEquals(View.GONE, screen.findViewById(R.id.flProgress).getVisibility());
        assertTrue(Phone.texts(screen).contains("2 results"));
        List<List<String>> rows = rows(screen);
        assertEquals(2, rows.size());
        assertEquals("Internal database", rows.get(0).get(0));
        assertEquals("100%", rows.get(0).get(1));
        assertEquals(address.substring("http://".length()), rows.get(1).get(0));
        assertEquals("40%", rows.get(1).get(1));
        assertEquals("8", rows.get(1).get(2));

        // With the minimum raised to 50 percent, only the 100% row is left once the screen is
        // built again from the same intent.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("min_num_of_percents", "50").commit();
        ResultsActivity again = Robolectric.buildActivity(ResultsActivity.class, screen.getIntent()).setup().get();
        Phone.waitFor(() -> Phone.texts(again).contains("1 result"));
        assertEquals(1, rows(again).size());
    }

    @Test
    public void aScanRepeatingNothingShowsTheNoResultsView() throws Exception {
        // Twelve words under a fresh tag match nothing stored, so the list is hidden and the empty
        // view shows.
        ResultsActivity screen = scan(words("n" + UUID.randomUUID().toString().substring(0, 6), 12));
        List<String> texts = Phone.texts(screen);
        assertTrue(texts.contains("No results"));
        assertTrue(texts.contains("No similar content was found"));
        assertEquals(View.GONE, screen.findViewById(R.id.recyclerView).getVisibility());

        // Clicking the summary shows a tooltip popup after a short delay. Its text begins with the
        // line just above "No results" in layout order, and after four more seconds it closes by
        // itself.
        screen.findViewById(R.id.tvSummary).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        android.widget.PopupWindow tooltip = shadowOf(app).getLatestPopupWindow();
        assertTrue(tooltip.isShowing());
        assertTrue(((android.widget.TextView) tooltip.getContentView()).getText().toString().startsWith(texts.get(texts.indexOf("No results") - 1)));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(4));
        assertFalse(tooltip.isShowing());
    }

    @Test
    public void sharingExportingAndPushedResults() throws Exception {
        String tag = "s" + UUID.randomUUID().toString().substring(0, 6);
        // The first scan stores the text, so the second one has a 100% internal match to push
        // while it is still running.
        scan(words(tag, 10));
        final ResultsActivity screen = open(words(tag, 10));
        // While the scan runs: its progress, then its result pushed as it comes due.
        final TextView progress = (TextView) screen.findViewById(R.id.tvProgress);
        Phone.waitFor(() -> progress.getText().length() > 0);
        assertTrue(rows(screen).isEmpty());
        // A row appears while the progress frame is still visible and its percentage is under 100,
        // so results arrive before the scan ends.
        Phone.waitFor(() -> !rows(screen).isEmpty());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.flProgress).getVisibility());
        assertTrue(progress.getText().toString(), Integer.parseInt(progress.getText().toString().replace("%", "")) < 100);
        Phone.waitFor(() -> Phone.texts(screen).contains("1 result"));
        assertEquals(View.GONE, screen.findViewById(R.id.flProgress).getVisibility());
        assertEquals(1, rows(screen).size());

        // onCreateOptionsMenu runs on a fresh MenuBuilder each time, so the package-dependent
        // share item's visibility is worked out again once that package is installed.
        MenuBuilder menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.whatsapp_share).isVisible());
        PackageInfo whatsapp = new PackageInfo();
        whatsapp.packageName = "com.whatsapp";
        shadowOf(app.getPackageManager()).installPackage(whatsapp);
        menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.whatsapp_share).isVisible());

        // Sharing sends text with the result count and the similarity, and logs an analytics
        // event.
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Found 1 results"));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Similarity: 100%"));
        assertTrue(FirebaseAnalytics.getInstance(app).getLoggedEvents().toString().contains("Share Results"));

        // Export writes one file under Obvotra/Exported Results on external storage and shows a
        // message with an OPEN action; idling lets that message appear.
        shadowOf(screen).clickMenuItem(R.id.export_results);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Phone.texts(screen).contains("Results exported"));
        assertTrue(Phone.texts(screen).contains("OPEN"));
        File[] exported = new File(Environment.getExternalStorageDirectory(), "Obvotra/Exported Results").listFiles();
        assertEquals(1, exported.length);
        assertTrue(new String(Files.readAllBytes(exported[0].toPath()), StandardCharsets.UTF_8).contains("Copied words: 10"));
    }

    @Test
    public void aRowMovedDownByALaterHigherResultSharesItsOwnFigures() throws Exception {
        // Ten lower-tag words and thirty higher-tag words are stored as two texts. A scan of all
        // 40 matches the first at 10/40 = 25% and the second at 30/40 = 75%.
        String lower = words("l" + UUID.randomUUID().toString().substring(0, 6), 10);
        String higher = words("h" + UUID.randomUUID().toString().substring(0, 6), 30);
        ObvotraCloudForMobile cloud = new ObvotraCloudForMobile(eProduct.Businesses);
        cloud.setToken(LoginTokenHelpers.getLoginTokenFromSharedPrefs(Robolectric.buildActivity(MainActivity.class).get()));
        cloud.CreateByText(lower, new AdvancedProcessOptions());
        cloud.CreateByText(higher, new AdvancedProcessOptions());

        final ResultsActivity screen = open(lower + higher);
        // The 25% row arrives first, then the 75% row takes the top and pushes the 25% row down to
        // position 1.
        Phone.waitFor(() -> rows(screen).size() == 1);
        assertEquals("25%", rows(screen).get(0).get(1));
        Phone.waitFor(() -> rows(screen).size() == 2);
        assertEquals("75%", rows(screen).get(0).get(1));
        ((RecyclerView) screen.findViewById(R.id.recyclerView)).getChildAt(1).performClick();
        // The moved row must open its own figures: sharing its page reports 25% and 10 copied
        // words, not the figures of the row now in its old place.
        ResultWebViewActivity page = Robolectric.buildActivity(ResultWebViewActivity.class,
                shadowOf(screen).getNextStartedActivity()).setup().get();
        shadowOf(page).clickMenuItem(R.id.share_result);
        String shared = shadowOf(page).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared, shared.contains("Similarity: 25%") && shared.contains("Copied words: 10"));
    }

    @Test
    public void oneResultPageStopsReloadsClosesAndActsOnBothLinks() throws Exception {
        String tag = "o" + UUID.randomUUID().toString().substring(0, 6);
        scan(words(tag, 10));
        ResultsActivity screen = scan(words(tag, 10));
        // Lays out the list so that child 0 exists to be clicked.
        rows(screen);
        ((RecyclerView) screen.findViewById(R.id.recyclerView)).getChildAt(0).performClick();
        Intent open = shadowOf(screen).getNextStartedActivity();
        // A match from an earlier scan has "Internal database" as its url extra; its page offers
        // no go_to_url item but can still share.
        assertEquals("Internal database", open.getStringExtra("url"));

        ResultWebViewActivity internal = Robolectric.buildActivity(ResultWebViewActivity.class, open).setup().get();
        MenuBuilder menu = new MenuBuilder(internal);
        internal.onCreateOptionsMenu(menu);
        assertNull(menu.findItem(R.id.go_to_url));
        assertNotNull(menu.findItem(R.id.share_result));

        // The same intent with an external url: the page first loads the comparison URL, and its
        // menu then has go_to_url.
        String compare = open.getStringExtra("CompareUrl");
        open.putExtra("url", "http://source.example/text");
        ResultWebViewActivity page = Robolectric.buildActivity(ResultWebViewActivity.class, open).setup().get();
        WebView web = (WebView) page.findViewById(R.id.webView);
        assertEquals(compare, shadowOf(web).getLastLoadedUrl());
        // The page's title and the ⋮ button (tinted colorControlNormal) read on the bar (colorPrimary).
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, "Comparison");
        Toolbar bar = (Toolbar) page.findViewById(android.support.v7.appcompat.R.id.action_bar);
        TextView title = ReflectionHelpers.getField(bar, "mTitleTextView");
        assertEquals("Comparison", title.getText().toString());
        int barColor = ContextCompat.getColor(page, R.color.colorPrimary);
        assertTrue(ColorUtils.calculateContrast(title.getCurrentTextColor(), barColor) >= 3);
        TypedArray overflow = bar.getContext().obtainStyledAttributes(new int[]{android.support.v7.appcompat.R.attr.colorControlNormal});
        assertTrue(ColorUtils.calculateContrast(overflow.getColor(0, 0), barColor) >= 3);
        menu = new MenuBuilder(page);
        page.onCreateOptionsMenu(menu);
        assertNotNull(menu.findItem(R.id.go_to_url));

        // Home stays on the page both before any page has finished and after the comparison page
        // has finished.
        shadowOf(page).clickMenuItem(android.R.id.home);
        assertFalse(page.isFinishing());
        shadowOf(web).getWebViewClient().onPageFinished(web, compare);
        shadowOf(page).clickMenuItem(android.R.id.home);
        assertFalse(page.isFinishing());

        // go_to_url loads the source URL. The copy items put each link on the clipboard, the open
        // items start an intent with each link as its data, and sharing reports 100%.
        shadowOf(page).clickMenuItem(R.id.go_to_url);
        assertEquals("http://source.example/text", shadowOf(web).getLastLoadedUrl());
        shadowOf(page).clickMenuItem(R.id.copy_result_link);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("http://source.example/text", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        shadowOf(page).clickMenuItem(R.id.copy_compare_link);
        assertEquals(compare, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        shadowOf(page).clickMenuItem(R.id.open_url_external);
        assertEquals("http://source.example/text", shadowOf(page).getNextStartedActivity().getDataString());
        shadowOf(page).clickMenuItem(R.id.open_compare_external);
        assertEquals(compare, shadowOf(page).getNextStartedActivity().getDataString());
        shadowOf(page).clickMenuItem(R.id.share_result);
        assertTrue(shadowOf(page).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).contains("Similarity: 100%"));

        // Once the source page has finished loading, home finishes the activity.
        shadowOf(web).getWebViewClient().onPageFinished(web, "http://source.example/text");
        shadowOf(page).clickMenuItem(android.R.id.home);
        assertTrue(page.isFinishing());
    }
}
