/*
 * Drives the version check, the donation banner and the About screen under Robolectric against a
 * local HTTPS server that publishes JSON files from a temporary www directory. Tests start
 * NotesView through TestHost or build AboutAct, then poll with await while background requests
 * answer, and find dialogs by their message or their positive button text. Class setup trusts the
 * generated certificate through system properties and through the default socket factory of
 * HttpsURLConnection. Before each test the prompt counter and banner flag are reset, the address
 * index is rewritten and the version file is deleted. A test that calls no serveVersion therefore
 * finds no version file.
 */
package cz.briretia.don;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import cz.briretia.dialogs.AboutAct;
import cz.briretia.simple.R;
import cz.briretia.simple.TestHost;
import cz.briretia.simple.notes.NotesView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import web.WebStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Version check, donation banner and About against the service stand-in (stubs/web) over HTTPS. */
@RunWith(RobolectricTestRunner.class)
public class VersionAndDonationTest {

    /**
     * Written as applicationUrl into the version file; version dialogs are found by this text.
     */
    private static final String URL = "http://www.vendor.example/simple.apk";
    /**
     * The address served by the index and expected in the banner and on the clipboard.
     */
    private static final String ADDRESS = "bc1qtestaddress";
    private static File site;
    private static HttpServer server;

    @BeforeClass
    public static void startService() throws Exception {
        site = Files.createTempDirectory("donation").toFile();
        // The key store sits under site/tls, outside the www directory the server publishes.
        File ks = WebStub.keystore(new File(site, "tls"));
        server = WebStub.serve(new File(site, "www"), 443, WebStub.serverContext(ks));
        // the run's trust in the certificate made above; the JVM's default context may exist already
        System.setProperty("javax.net.ssl.trustStore", ks.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", WebStub.PASSWORD);
        // The same store, read as PKCS12, backs a TLS context whose socket factory becomes the
        // default for HttpsURLConnection objects created afterwards, whatever the properties above
        // achieve.
        KeyStore trust = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(ks)) {
            trust.load(in, WebStub.PASSWORD.toCharArray());
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, tmf.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    }

    @AfterClass
    public static void stopService() {
        server.stop(0);
    }

    /** A fresh process: the in-memory counters start over. */
    @Before
    public void freshProcess() throws Exception {
        // setCount(0) and setEnabled(true) return both singletons to their starting state.
        PromptCounter.INSTANCE.setCount(0);
        DonationPrompt.INSTANCE.setEnabled(true);
        // Every test is served one BTC address.
        put("telemetry/ws/public/address/index.json", "[{\"address\":\"" + ADDRESS + "\",\"crypto\":\"BTC\"}]");
        new File(site, "www/telemetry/ws/public/appversion/cz.briretia.simple.json").delete();
    }

    private static void put(String path, String text) throws Exception {
        // Paths are relative to the published www directory.
        File f = new File(site, "www/" + path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static void serveVersion(String version, boolean forced) throws Exception {
        // forced goes in as a bare JSON boolean and versionDescriptions as an empty array.
        put("telemetry/ws/public/appversion/cz.briretia.simple.json", "{\"appPackage\":\"cz.briretia.simple\",\"version\":\""
                + version + "\",\"forced\":" + forced + ",\"applicationUrl\":\"" + URL + "\",\"versionDescriptions\":[]}");
    }

    /** Runs the main looper until probe gives a value (background tasks answer meanwhile). */
    private static <T> T await(Callable<T> probe) throws Exception {
        // Up to 300 rounds with a 50 ms pause, roughly 15 seconds, before giving up.
        for (int i = 0; i < 300; i++) {
            TestHost.idle();
            T value = probe.call();
            if (value != null) {
                return value;
            }
            Thread.sleep(50);
        }
        // fail throws an AssertionError, so the return below is never reached.
        fail("nothing came");
        return null;
    }

    /** The showing dialog whose message or positive button holds text. */
    private static Dialog dialogWith(String text) {
        // The shown list can still hold dialogs that were dismissed, hence the isShowing check.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView message = (TextView) d.findViewById(android.R.id.message);
            Button button = positive(d);
            // && binds tighter than ||, so a dialog matches when its message contains text or its
            // positive button reads exactly text.
            if (d.isShowing() && (message != null && message.getText().toString().contains(text)
                    || button != null && text.contentEquals(button.getText()))) {
                return d;
            }
        }
        return null;
    }

    private static Button positive(Dialog d) {
        // Covers both the support-library and the framework AlertDialog; any other dialog yields
        // null.
        return d instanceof android.support.v7.app.AlertDialog ? ((android.support.v7.app.AlertDialog) d).getButton(Dialog.BUTTON_POSITIVE)
                : d instanceof android.app.AlertDialog ? ((android.app.AlertDialog) d).getButton(Dialog.BUTTON_POSITIVE) : null;
    }

    @Test
    public void newerVersionShowsItsLinkAtMostOncePerTenChecks() throws Exception {
        serveVersion("2.1.0.12", false);
        Activity list = TestHost.start(NotesView.class);
        Dialog d = await(() -> dialogWith(URL));
        // A version that is not forced gives a cancelable dialog. Its button closes the dialog and
        // leaves the list screen running.
        assertTrue(shadowOf(d).isCancelable());
        positive(d).performClick();
        TestHost.idle();
        assertFalse(d.isShowing());
        assertFalse(list.isFinishing());

        TestHost.start(NotesView.class);
        // The second start is a further check right after the first, and by the once-per-ten rule
        // it shows nothing.
        assertNull("shown again on the next check", dialogWith(URL));
    }

    @Test
    public void forcedVersionBlocksEveryCheck() throws Exception {
        serveVersion("2.2.0.0", true);
        for (int i = 0; i < 2; i++) {
            Activity list = TestHost.start(NotesView.class);
            Dialog d = await(() -> dialogWith(URL));
            // A forced version cannot be cancelled, and its button finishes the list screen on
            // every round, not only the first.
            assertFalse(shadowOf(d).isCancelable());
            positive(d).performClick();
            TestHost.idle();
            assertTrue(list.isFinishing());
        }
    }

    /** Versions compare part by part as numbers: 2.1.0.9 is older than 2.1.0.11. */
    @Test
    public void olderVersionShowsNoDialog() throws Exception {
        serveVersion("2.1.0.9", false);
        TestHost.start(NotesView.class);
        Context app = RuntimeEnvironment.getApplication();
        // The stored PREFS_APP_VERSION shows the answer has arrived, so a missing dialog is not
        // just a slow reply.
        await(() -> PreferenceManager.getDefaultSharedPreferences(app).getString("PREFS_APP_VERSION", null));
        assertNull(dialogWith(URL));
    }

    @Test
    public void noAnswerForMoreThanThirtyDaysBlocksWithExit() throws Exception {
        // Sets the last successful check 31 days back, one day past the limit.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putLong("PREFS_APP_VERSION_LAST_CHECK", System.currentTimeMillis() - 31 * 86400000L).apply();
        Activity list = TestHost.start(NotesView.class);
        // Found by its Exit button; it cannot be cancelled and closes the list screen.
        Dialog d = await(() -> dialogWith("Exit"));
        assertFalse(shadowOf(d).isCancelable());
        positive(d).performClick();
        TestHost.idle();
        assertTrue(list.isFinishing());
    }

    @Test
    public void aboutShowsTheVersionAndTheBannerCopiesTheAddress() throws Exception {
        Activity about = Robolectric.buildActivity(AboutAct.class).setup().get();
        assertEquals("2.1.0.11", ((TextView) about.findViewById(R.id.ab_ver)).getText().toString());
        View banner = about.findViewById(R.id.donation);
        // The banner stays hidden until the address has loaded.
        await(() -> banner.getVisibility() == View.VISIBLE ? banner : null);
        assertEquals("Support this app with BTC:", ((TextView) banner.findViewById(R.id.cryptoLabel)).getText().toString());
        assertEquals(ADDRESS, ((TextView) banner.findViewById(R.id.cryptoAddress)).getText().toString());
        View decor = about.getWindow().getDecorView();
        // Without a layout every width is 0. After measuring and laying out at 720 by 1280, a zero
        // width means Close takes no space on About.
        decor.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 720, 1280);
        assertEquals("no Close on About", 0, banner.findViewById(R.id.button_close).getWidth());

        // Copy puts the address on the clipboard and confirms it with a toast.
        banner.findViewById(R.id.button_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) about.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(ADDRESS, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Address copied", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void closeHidesTheBannerOnTheListScreens() throws Exception {
        Activity list = TestHost.start(NotesView.class);
        View banner = list.findViewById(R.id.donation);
        await(() -> banner.getVisibility() == View.VISIBLE ? banner : null);
        banner.findViewById(R.id.button_close).performClick();
        assertEquals(View.GONE, banner.getVisibility());

        // A new list screen keeps the banner gone, so the closed state outlives the activity that
        // set it.
        View next = TestHost.start(NotesView.class).findViewById(R.id.donation);
        assertNotNull(next);
        assertEquals(View.GONE, next.getVisibility());
    }
}
