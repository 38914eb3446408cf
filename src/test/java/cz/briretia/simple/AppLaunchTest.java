/*
 * Launches each of the three list screens through TestHost and checks that the EULA dialog comes
 * first. Once it is accepted, the screen must stay open on its list. Acceptance is stored in the
 * "eula" preferences under "eula.accepted2" and shared by all launchers, so one acceptance covers
 * the others. A refusal finishes the activity and stores nothing. Robolectric gives every test a
 * fresh application, so each test starts with the EULA unanswered.
 */
package cz.briretia.simple;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.widget.ListView;

import cz.briretia.simple.notes.NotesView;
import cz.briretia.simple.sync.AuthList;
import cz.briretia.simple.tasks.TaskView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The three launchers open on their lists, behind the EULA. */
@RunWith(RobolectricTestRunner.class)
public class AppLaunchTest {

    /**
     * clickEula returns true only when the EULA dialog was showing, so the first assert also
     * proves the dialog appeared before the list.
     */
    private static void assertOpensOnList(Class<? extends Activity> launcher) {
        Activity activity = TestHost.launch(launcher, null).get();
        assertTrue("EULA dialog first", TestHost.clickEula(AlertDialog.BUTTON_POSITIVE));
        // Accepting must leave the activity running; only the negative button finishes it, as the
        // last test shows.
        assertFalse(activity.isFinishing());
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        assertNotNull(list);
        // an empty list shows its empty view in its place
        assertTrue(list.isShown() || list.getEmptyView() != null && list.getEmptyView().isShown());
    }

    @Test
    public void taskViewOpensOnItsList() {
        assertOpensOnList(TaskView.class);
    }

    @Test
    public void notesViewOpensOnItsList() {
        assertOpensOnList(NotesView.class);
    }

    @Test
    public void authListOpensOnItsList() {
        assertOpensOnList(AuthList.class);
    }

    @Test
    public void acceptedEulaIsRememberedAndNotAskedAgain() {
        TestHost.launch(TaskView.class, null);
        assertTrue(TestHost.clickEula(AlertDialog.BUTTON_POSITIVE));
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("eula", Context.MODE_PRIVATE)
                .getBoolean("eula.accepted2", false));

        TestHost.launch(NotesView.class, null);
        // NotesView reads the same stored flag that TaskView set, so no dialog shows this time.
        assertFalse("no second EULA dialog", TestHost.clickEula(AlertDialog.BUTTON_POSITIVE));
    }

    @Test
    public void refusingTheEulaClosesTheScreen() {
        Activity activity = TestHost.launch(TaskView.class, null).get();
        assertTrue(TestHost.clickEula(AlertDialog.BUTTON_NEGATIVE));
        assertTrue(activity.isFinishing());
        // The flag stays at its default after a refusal, so the next launch would ask again.
        assertEquals(false, RuntimeEnvironment.getApplication().getSharedPreferences("eula", Context.MODE_PRIVATE)
                .getBoolean("eula.accepted2", false));
    }
}
