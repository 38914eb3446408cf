package cz.briretia.simple;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.Button;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the phone and its user have done before a job starts: the runtime permissions granted as a
 * user tapping Allow would, the phone's own providers (stand-ins from stubs/) registered as Android
 * has them, and the activity started as Android starts it, past the EULA dialog by its Accept button.
 */
public final class TestHost {

    private TestHost() {
    }

    /** Grants every permission that the manifest asks for. */
    public static void grantAllPermissions() {
        Application app = RuntimeEnvironment.getApplication();
        try {
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions != null) {
                shadowOf(app).grantPermissions(info.requestedPermissions);
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Registers the stand-ins of the phone's own content providers (calendar, contacts). */
    public static void registerHostProviders() {
        // host provider stand-ins are registered here, one line each
        if (RuntimeEnvironment.getApplication().getContentResolver().acquireContentProviderClient("com.android.calendar") == null) // kept when already set up
            Robolectric.setupContentProvider(host.CalendarProvider.class, "com.android.calendar");
        Robolectric.setupContentProvider(host.ContactsProvider.class, "com.android.contacts");
    }

    /** Permissions and host providers: the phone as the app finds it. */
    public static void preparePhone() {
        grantAllPermissions();
        registerHostProviders();
    }

    /** Builds the activity through its whole start (create, start, resume, visible). */
    public static <T extends Activity> ActivityController<T> launch(Class<T> activityClass, Intent intent) {
        preparePhone();
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        idle();
        return controller;
    }

    /** Starts the activity and taps Accept on the EULA dialog when it shows. */
    public static <T extends Activity> T start(Class<T> activityClass) {
        T activity = launch(activityClass, null).get();
        clickEula(AlertDialog.BUTTON_POSITIVE);
        return activity;
    }

    /** Taps the given button of the EULA dialog if it is showing; true when it was there. */
    public static boolean clickEula(int which) {
        String title = RuntimeEnvironment.getApplication().getString(R.string.eula_title);
        for (android.app.Dialog shown : ShadowDialog.getShownDialogs()) {
            if (!(shown instanceof AlertDialog)) {
                continue;
            }
            AlertDialog dialog = (AlertDialog) shown;
            if (dialog.isShowing() && title.contentEquals(shadowOf(dialog).getTitle())) {
                Button button = dialog.getButton(which);
                button.performClick();
                idle();
                return true;
            }
        }
        return false;
    }

    /** Runs what is queued on the main looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
