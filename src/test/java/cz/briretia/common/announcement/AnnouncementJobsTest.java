/*
 * Exercises the announcement refresh end to end under Robolectric. Each test writes a JSON feed
 * and HTML pages into a temporary directory that a local HTTPS server publishes. It then runs
 * AnnouncementService once through its START action and checks what the service left behind:
 * stored announcements, the next scheduled alarm, the notification, or a started viewer activity.
 * The server and the JVM trust-store properties are set once per class. Before each test the
 * network is reset to a connected Wi-Fi and the feed file is deleted, so a test that writes no
 * feed finds none. Viewer checks read the header text and the HTML last handed to the WebView.
 */
package cz.briretia.common.announcement;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import cz.briretia.common.announcement.entity.Announcement;
import cz.briretia.common.announcement.storage.AnnouncementStorage;
import cz.briretia.simple.R;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import web.WebStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The announcement refresh against the feed stand-in (stubs/web, over HTTPS) and the viewer it opens. */
@RunWith(AnnouncementJobsTest.Runner.class)
public class AnnouncementJobsTest {

    /**
     * Takes org.apache.http from httpclient alone: android-all's few legacy classes of it (its
     * SSLSocketFactory among them) do not fit httpclient's DefaultHttpClient over HTTPS. The class
     * named as well gives this configuration a sandbox of its own (packages do not count there).
     */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
            // Starts from the runner's default configuration and only adds the two exclusions, so
            // every other instrumentation choice is kept.
            return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                    .doNotAcquirePackage("org.apache.http.")
                    .doNotAcquireClass("org.apache.http.conn.ssl.SSLSocketFactory").build();
        }
    }

    /**
     * Root of the published tree; paths given to put are relative to it, e.g.
     * data/announcements.txt.
     */
    private static File site;
    /**
     * Started once in startFeed, shared by every test and stopped in stopFeed.
     */
    private static HttpServer server;
    /**
     * Fetched again in wifiUp before each test rather than kept across tests.
     */
    private Application app;

    @BeforeClass
    public static void startFeed() throws Exception {
        site = Files.createTempDirectory("vendor").toFile();
        // The key store goes into a second temporary directory, so it lies outside the tree the
        // server publishes.
        File ks = WebStub.keystore(Files.createTempDirectory("vendor-tls").toFile());
        // 443 is the default HTTPS port, which matches the feed's https URLs that name no port.
        server = WebStub.serve(site, 443, WebStub.serverContext(ks));
        // the run's trust in the certificate made above
        System.setProperty("javax.net.ssl.trustStore", ks.getPath());
        // The password WebStub used for the key store it wrote; the default trust manager needs it
        // to open the store.
        System.setProperty("javax.net.ssl.trustStorePassword", WebStub.PASSWORD);
    }

    @AfterClass
    public static void stopFeed() {
        // A delay of 0 stops the server without waiting for open exchanges to finish.
        server.stop(0);
    }

    @Before
    public void wifiUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Every test starts with a connected Wi-Fi network as the active one.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                        NetworkInfo.State.CONNECTED));
        // Removing a feed written by an earlier test matters for the missing-feed test, which runs
        // the service without writing one; delete just returns false when there is no file.
        new File(site, "data/announcements.txt").delete();
    }

    /**
     * Writes text as UTF-8 under site, creating parent directories first; Files.write replaces any
     * existing content.
     */
    private static void put(String path, String text) throws Exception {
        File f = new File(site, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Two announcements, each in English and one other language. */
    private static void twoAnnouncements(String lang2) throws Exception {
        // a1 has no filter or due date; a2 carries a packageFilter equal to the app's package and
        // a due date far in the future. Every URL points at a page that the loop below writes.
        put("data/announcements.txt", "{\"announcements\":["
                + "{\"id\":\"a1\",\"languageVariations\":[{\"lang\":\"en\",\"url\":\"https://www.vendor.example/data/a1_en.html\"},"
                + "{\"lang\":\"de\",\"url\":\"https://www.vendor.example/data/a1_de.html\"}]},"
                + "{\"id\":\"a2\",\"packageFilter\":\"cz.briretia.simple\",\"dueDate\":\"2099-01-01T00:00:00\",\"languageVariations\":["
                + "{\"lang\":\"en\",\"url\":\"https://www.vendor.example/data/a2_en.html\"},"
                + "{\"lang\":\"" + lang2 + "\",\"url\":\"https://www.vendor.example/data/a2_" + lang2 + ".html\"}]}]}");
        // One page per variation whose body names it, e.g. a2_cs gives <p>a2_cs</p>, so a check
        // can tell which variation was shown.
        for (String name : new String[] {"a1_en", "a1_de", "a2_en", "a2_" + lang2}) {
            put("data/" + name + ".html", "<p>" + name + "</p>");
        }
    }

    private void runService() {
        // handleIntent runs the service's work on the calling thread, so the refresh has finished
        // when this returns.
        Intent intent = new Intent(app, AnnouncementService.class).setAction("cz.briretia.common.announcement.intent.action.START");
        Robolectric.buildIntentService(AnnouncementService.class, intent).create().handleIntent();
    }

    private Notification notification() {
        // The notification posted under the id the service uses, or null when none is showing.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(-77777);
    }

    private long nextRefreshIn() {
        // Milliseconds from now to the earliest alarm. Callers allow a minute of slack because the
        // alarm was set a little before this call.
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm().getTriggerAtMs()
                - System.currentTimeMillis();
    }

    /** The text the viewer gives its WebView as it is (not as percent-encoded data, where % and # break). */
    private static String shown(AnnouncementActivity a) {
        return shadowOf((WebView) a.findViewById(R.id.webView1)).getLastLoadDataWithBaseURL().data;
    }

    private static String head(AnnouncementActivity a) {
        return ((TextView) a.findViewById(R.id.l_head)).getText().toString();
    }

    @Test
    public void networkChangeRefreshesNotifiesAndViewerPagesAndHides() throws Exception {
        twoAnnouncements("de");
        // The receiver only starts the service, so the test checks the start intent and then runs
        // the service itself.
        new AnnouncementConnReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AnnouncementService.class.getName(), started.getComponent().getClassName());
        runService();

        // Both announcements are kept: each has an English variation, and the default test locale
        // is English.
        assertEquals(2, new AnnouncementStorage(app).loadAll().size());
        long hours4 = AlarmManager.INTERVAL_HOUR * 4;
        // A successful refresh sets the next one four hours ahead, within one minute.
        assertTrue(Math.abs(nextRefreshIn() - hours4) < 60000);
        Notification n = notification();
        assertNotNull(n);
        // The viewer below is built from this very content intent.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(AnnouncementActivity.class.getName(), open.getComponent().getClassName());

        AnnouncementActivity viewer = Robolectric.buildActivity(AnnouncementActivity.class, open).setup().get();
        Button prev = (Button) viewer.findViewById(R.id.b_prev);
        Button next = (Button) viewer.findViewById(R.id.b_next);
        // The header shows the current page over the count. prev is disabled on the first page and
        // next on the last.
        assertEquals("Announcement (1/2)", head(viewer));
        assertEquals("<p>a1_en</p>", shown(viewer));
        assertFalse(prev.isEnabled());
        next.performClick();
        assertEquals("Announcement (2/2)", head(viewer));
        assertEquals("<p>a2_en</p>", shown(viewer));
        assertTrue(prev.isEnabled());
        assertFalse(next.isEnabled());

        // Hiding a2 on the last page drops it from the viewer, which falls back to a1 as page 1/1.
        viewer.findViewById(R.id.b_hide).performClick();
        assertEquals("Announcement (1/1)", head(viewer));
        assertEquals("<p>a1_en</p>", shown(viewer));
        for (Announcement a : new AnnouncementStorage(app).loadAll()) {
            // The equality must hold for both stored entries, so a2 alone is dismissed.
            assertEquals(a.getId().equals("a2"), a.isDismissed());
        }
        // Hiding the only remaining announcement finishes the viewer and removes the notification.
        viewer.findViewById(R.id.b_hide).performClick();
        assertTrue(viewer.isFinishing());
        assertNull(notification());
    }

    /** A Czech phone keeps only announcements in Czech (no English fallback) and shows that text. */
    @Test
    @Config(qualifiers = "cs")
    public void deviceLanguageChoosesAnnouncementAndText() throws Exception {
        twoAnnouncements("cs");
        runService();
        List<Announcement> stored = new AnnouncementStorage(app).loadAll();
        // a1 offers only en and de, so it is dropped under the cs qualifier.
        assertEquals(1, stored.size());
        assertEquals("a2", stored.get(0).getId());
        // Built without an intent, the viewer still shows the stored announcement in its Czech
        // text.
        AnnouncementActivity viewer = Robolectric.buildActivity(AnnouncementActivity.class).setup().get();
        assertEquals("<p>a2_cs</p>", shown(viewer));
    }

    @Test
    public void missingFeedRetriesSoonAndMalformedFeedWaitsForTheNextRefresh() throws Exception {
        // wifiUp deleted the feed, so this refresh finds no file: the next try is set about 40
        // minutes ahead and nothing is posted.
        runService();
        assertTrue(Math.abs(nextRefreshIn() - 40 * 60000) < 60000);
        assertNull(notification());

        // A reachable feed that is not JSON gets the regular four-hour wait instead, and nothing
        // is stored.
        put("data/announcements.txt", "<html>not json</html>");
        runService();
        assertTrue(Math.abs(nextRefreshIn() - AlarmManager.INTERVAL_HOUR * 4) < 60000);
        assertNull(notification());
        assertTrue(new AnnouncementStorage(app).loadAll().isEmpty());
    }

    /** An announcement still unseen after 40 hours opens the viewer at once instead of notifying. */
    @Test
    public void oldUnseenAnnouncementOpensTheViewer() throws Exception {
        twoAnnouncements("de");
        HashMap<String, String> extras = new HashMap<String, String>();
        extras.put("en", "<p>old</p>");
        Announcement old = new Announcement("a1", "", extras);
        // The created field is set by reflection to 48 hours ago, past the 40-hour limit.
        java.lang.reflect.Field created = Announcement.class.getDeclaredField("created");
        created.setAccessible(true);
        created.set(old, new Date(System.currentTimeMillis() - 48 * 3600000L));
        // Stored before the refresh, so the service already knows a1 when it runs.
        new AnnouncementStorage(app).updateAnnouncements(java.util.Collections.singletonList(old));

        runService();
        // The viewer was started directly, and the next check shows that no notification was
        // posted.
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(AnnouncementActivity.class.getName(), opened.getComponent().getClassName());
        assertNull(notification());
    }
}
