/*
 * Checks that running an ad's transfer, as a click does, starts the right activity and sends the
 * server the expected result code. setUp starts an ExampleServer and the app, then keeps the
 * shadow package manager that handles() and install() write into. A test must call those before
 * click() so the transfer sees the packages and handlers. click() sends a parsed TransferTask
 * through JMessenger and waits for the first transfer code the server records after that point.
 */
package cn.jiguang.ads.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import cn.jiguang.ads.TestSupport;
import cn.jiguang.ads.base.handler.JMessenger;
import cn.jiguang.ads.example.ExampleActivity;
import cn.jiguang.ads.example.ExampleApp;
import cn.jiguang.ads.example.ExampleServer;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * A click runs the ad's transfer and reports its result.
 */
@RunWith(RobolectricTestRunner.class)
public class TransferTest {
    ExampleServer server;
    ExampleApp app;
    ShadowPackageManager packages;

    @Before
    public void setUp() throws Exception {
        server = new ExampleServer();
        app = TestSupport.start(server);
        // The deep-link test expects this activity's class name as the report's "page", so it has
        // to be set up before any click.
        Robolectric.buildActivity(ExampleActivity.class).setup();
        packages = shadowOf(app.getPackageManager());
        TestSupport.idle();
        // Clearing here means getNextStartedActivity in a test returns only activities started by
        // its own transfers.
        shadowOf(app).clearNextStartedActivities();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Runs the transfer of an ad with this transfer JSON as a click does; the code it reports. */
    int click(String transfer) throws Exception {
        // The transfer text is pasted in raw, so it must be a JSON object literal: click("{type:
        // 1, uri: ''}") parses "{id: 't1', ..., transfer: {type: 1, uri: ''}}", with the unquoted
        // keys and single quotes that org.json accepts.
        TransferTask task = TransferTask.parse(new JSONObject("{id: 't1', position: 'feed', position_id: '101', transfer: "
                + transfer + "}"), "seq");
        // Results from earlier clicks in the same test stay on the server, so both the wait and
        // the lookup skip the first `before` entries.
        int before = TestSupport.results(server).size();
        JMessenger.getInstance().sendRemoteMessage(app, 2, 3300, null, task);
        TestSupport.idle();
        // 1300 is not in this list, so the download case in landingPageIntentUriAndDownloadRun
        // waits for it on its own instead of calling click().
        List<Integer> transferCodes = List.of(1212, 1214, 1215, 1208, 1801);
        TestSupport.await(() -> TestSupport.results(server).stream().skip(before).anyMatch(transferCodes::contains));
        // The await above has already seen a matching code, so get() finds one here; the first
        // match after `before` is returned, even if a later one follows.
        return TestSupport.results(server).stream().skip(before).filter(transferCodes::contains).findFirst().get();
    }

    /**
     * Makes the shadow package manager resolve exactly this intent to an activity
     * "<packageName>.Main"; an intent that differs, for example in data or package, stays
     * unresolved.
     */
    void handles(Intent intent, String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        packages.addResolveInfoForIntent(intent, info);
    }

    /**
     * Marks the package as installed; this alone does not make any intent resolve to it.
     */
    void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        packages.installPackage(info);
    }

    @Test
    public void deepLinkToAnInstalledAppStartsItAndReports() throws Exception {
        install("com.example.shop");
        handles(new Intent(Intent.ACTION_VIEW, Uri.parse("shop://coffee")).setPackage("com.example.shop"), "com.example.shop");
        assertEquals(1214, click("{type: 1, package: 'com.example.shop', uri: 'shop://coffee'}"));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("shop://coffee", started.getDataString());
        assertEquals("com.example.shop", started.getPackage());
        // Takes the first "/event" report whose first content entry carries result 1214, then
        // checks that it names the task's id and the activity set up in setUp.
        JSONObject report = server.reports("/event").stream().map(r -> r.optJSONArray("content").optJSONObject(0))
                .filter(e -> e.optInt("result") == 1214).findFirst().get();
        assertEquals("t1", report.getString("id"));
        assertEquals(ExampleActivity.class.getName(), report.getString("page"));
    }

    @Test
    public void deepLinkFailuresAreReported() throws Exception {
        // An empty uri or an empty package gives 1801 without the package check, since nothing is
        // installed yet and the code is still not 1208.
        assertEquals(1801, click("{type: 1, package: 'com.example.shop', uri: ''}"));
        assertEquals(1801, click("{type: 1, package: '', uri: 'shop://coffee'}"));
        // The same deep link gives 1208 while the package is missing and 1215 once it is installed
        // with no handler, so the install must come between these two clicks.
        assertEquals(1208, click("{type: 1, package: 'com.example.shop', uri: 'shop://coffee'}"));
        install("com.example.shop");
        assertEquals(1215, click("{type: 1, package: 'com.example.shop', uri: 'shop://coffee'}"));
        // None of the four failed clicks started an activity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void landingPageIntentUriAndDownloadRun() throws Exception {
        String page = server.url("/landing.html");
        // This intent has the page URL as its data and no package, so any browser-like handler
        // that resolves it matches.
        handles(new Intent(Intent.ACTION_VIEW, Uri.parse(page)), "com.example.browser");
        assertEquals(1212, click("{type: 2, url: '" + page + "'}"));
        assertEquals(page, shadowOf(app).getNextStartedActivity().getDataString());

        String uri = "intent://sale#Intent;scheme=shop;package=com.example.shop;end";
        // The resolve info is keyed on the intent that SystemUtil.parseIntentUri builds from the
        // same URI, and that intent carries the shop scheme and package.
        handles(SystemUtil.parseIntentUri(uri, Intent.URI_INTENT_SCHEME), "com.example.shop");
        assertEquals(1214, click("{type: 3, uri: '" + uri + "'}"));
        assertEquals("shop://sale", shadowOf(app).getNextStartedActivity().getDataString());
        // Nothing was registered for the "none" scheme, so this intent URI resolves to nothing and
        // gives 1215.
        assertEquals(1215, click("{type: 3, uri: 'intent://none#Intent;scheme=none;end'}"));

        // The server serves 1000 zero bytes at this path for the type 4 download.
        server.files.put("/weather.apk", new byte[1000]);
        // This task has no position fields, and the test waits for 1300 in all results, not only
        // in those after a count taken before the send.
        JMessenger.getInstance().sendRemoteMessage(app, 2, 3300, null, TransferTask.parse(new JSONObject(
                "{id: 't1', transfer: {type: 4, url: '" + server.url("/weather.apk") + "'}}"), "seq"));
        TestSupport.idle();
        TestSupport.await(() -> TestSupport.results(server).contains(1300));
    }
}
