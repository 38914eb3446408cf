/*
 * Dumps one activity's screen for a person to read rather than checking it: no assertions are
 * made. A run fails only on an unknown activity name or on a crash while starting or drawing.
 * activityClass resolves the name through the package manager, and each call of show writes one
 * text listing and one PNG, using printTexts to walk the view tree. Shot names combine the
 * activity's simple name with a -1 or -2 suffix, so a later run overwrites the files of an earlier
 * one.
 */
package cz.briretia.simple;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: `mvn test -Dtest=AppStart -Dactivity=TaskView` (see README). Starts one of the app's
 * activities under Robolectric as Android would, with the permissions granted, prints the texts on
 * the screen (dialogs included) and saves a PNG of it under target/screens/; when the EULA dialog is
 * up it then taps Accept (unless -Daccept=false) and shows the screen again.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        Class<? extends Activity> cls = activityClass(System.getProperty("activity", "TaskView"));
        Activity activity = TestHost.launch(cls, null).get();
        show(activity, cls.getSimpleName() + "-1");
        // Any value of accept other than "false" taps Accept. clickEula returns false when no EULA
        // dialog is up, so the second shot is taken only when one was.
        if (!"false".equals(System.getProperty("accept")) && TestHost.clickEula(AlertDialog.BUTTON_POSITIVE)) {
            System.out.println("[tapped Accept]");
            show(activity, cls.getSimpleName() + "-2");
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(String name) throws Exception {
        android.content.Context app = RuntimeEnvironment.getApplication();
        ActivityInfo[] activities = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        for (ActivityInfo info : activities) {
            // Manifest names are fully qualified, so "TaskView" matches through its "." suffix. If
            // two packages hold the same simple name, the first one in manifest order wins.
            if (info.name.equals(name) || info.name.endsWith("." + name)) {
                return (Class<? extends Activity>) Class.forName(info.name);
            }
        }
        throw new IllegalArgumentException("no activity " + name + " in the manifest");
    }

    private static void show(Activity activity, String shot) throws Exception {
        System.out.println("=== screen " + shot + ": " + activity.getClass().getName()
                + (activity.isFinishing() ? " (finishing)" : ""));
        System.out.println("title: " + activity.getTitle());
        View decor = activity.getWindow().getDecorView();
        printTexts(decor, "  ");
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                System.out.println("--- dialog");
                printTexts(dialog.getWindow().getDecorView(), "  ");
            }
        }
        // At the configured 360dp by 640dp and xhdpi, a laid-out decor measures 720 by 1280
        // pixels; the 1080 by 1920 fallback only covers a window that was never laid out.
        int width = decor.getWidth() > 0 ? decor.getWidth() : 1080;
        int height = decor.getHeight() > 0 ? decor.getHeight() : 1920;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The bitmap is filled white first, since a new ARGB_8888 bitmap starts transparent.
        canvas.drawColor(Color.WHITE);
        decor.draw(canvas);
        // Dialogs live in their own windows, outside the activity's decor, so each showing one is
        // drawn on top, centred. For example, a 600-pixel-wide dialog on a 720-pixel screen is
        // shifted 60 pixels right; a dialog wider than the screen stays at the left edge because
        // of the max with 0.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                View view = dialog.getWindow().getDecorView();
                // Saving and restoring the canvas keeps one dialog's translation from shifting the
                // next one.
                canvas.save();
                canvas.translate(Math.max(0, (width - view.getWidth()) / 2f), Math.max(0, (height - view.getHeight()) / 2f));
                view.draw(canvas);
                canvas.restore();
            }
        }
        File dir = new File("target/screens");
        // mkdirs creates target/screens on the first run and does nothing once it exists.
        dir.mkdirs();
        File file = new File(dir, shot + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + file.getAbsolutePath());
    }

    private static void printTexts(View view, String indent) {
        // A hidden view hides its whole subtree, so the walk stops there. TextView subclasses such
        // as buttons and edit fields are printed too, depth first and all at the same indent.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                System.out.println(indent + view.getClass().getSimpleName() + ": " + text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i), indent);
            }
        }
    }
}
