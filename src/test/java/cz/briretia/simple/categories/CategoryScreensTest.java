/*
 * Drives the three category screens through TestHost: the managing list, the editor, and the
 * selector that notes and tasks open to pick categories. Rows are seeded through
 * CategoriesProviderTest.add. Results are checked either on the views the adapters build or by
 * reloading from CategoryStore. The selector merges stored names with names passed in its "ctext"
 * extra and returns the ticked ones as one string.
 */
package cz.briretia.simple.categories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cz.briretia.controls.RectC;
import cz.briretia.simple.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import cz.briretia.simple.TestHost;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class CategoryScreensTest {

	/**
	 * Builds the row view at pos, appends its colour index and a space to colors, and returns its
	 * text, so one pass collects both.
	 */
	static String row(ListView list, int pos, int textId, int colorId, StringBuilder colors) {
		View v = list.getAdapter().getView(pos, null, list);
		colors.append(((RectC) v.findViewById(colorId)).getColorIndex()).append(' ');
		return ((TextView) v.findViewById(textId)).getText().toString();
	}

	@Test
	public void manageListShowsSortedNamesColoursAndDeletesCheckedRows() {
		CategoriesProviderTest.add("Zed", 1);
		CategoriesProviderTest.add("apple", 8);
		CategoriesProviderTest.add("", 3);
		CategoryView view = TestHost.launch(CategoryView.class, null).get();
		ListView list = view.getListView();
		assertEquals(3, list.getAdapter().getCount());
		StringBuilder colors = new StringBuilder();
		// localized collation: "apple" before "Zed"; an empty name shows as the "empty" text
		assertEquals(view.getString(R.string.empty), row(list, 0, R.id.ci_text1, R.id.ci_color, colors));
		assertEquals("apple", row(list, 1, R.id.ci_text1, R.id.ci_color, colors));
		assertEquals("Zed", row(list, 2, R.id.ci_text1, R.id.ci_color, colors));
		// The colour indexes follow the sorted rows: the empty name (3), apple (8), Zed (1).
		assertEquals("3 8 1 ", colors.toString());

		// the add button opens the editor without an id, a row tap with the row's id
		view.findViewById(R.id.fab).performClick();
		Intent add = shadowOf(view).getNextStartedActivity();
		assertEquals(CategoryEdit.class.getName(), add.getComponent().getClassName());
		// Without an _id extra the editor creates a new category.
		assertFalse(add.hasExtra("_id"));
		long appleId = list.getAdapter().getItemId(1);
		// The row click passes the row id to the editor as "_id".
		list.performItemClick(null, 1, appleId);
		assertEquals(appleId, shadowOf(view).getNextStartedActivity().getLongExtra("_id", 0));

		// Checks the empty-named row and "Zed"; their ids are handed to the delete action.
		list.setItemChecked(0, true);
		list.setItemChecked(2, true);
		assertTrue(view.onActionItemClicked(list.getCheckedItemIds(), R.id.ccm_delete));
		// The delete completes on the main looper, so it is idled before the store and the list
		// are read.
		shadowOf(Looper.getMainLooper()).idle();
		ArrayList<Category> left = CategoryStore.loadAll(view);
		assertEquals(1, left.size());
		assertEquals("apple", left.get(0).name);
		// The list must reflect the deletion without relaunching the screen.
		assertEquals(1, list.getAdapter().getCount());
	}

	@Test
	public void editorAddsThenRenamesAndRecolours() {
		CategoryEdit edit = TestHost.launch(CategoryEdit.class, null).get();
		EditText name = (EditText) edit.findViewById(R.id.ced_name);
		name.setText("Trip");
		// separators are swallowed by the name field's key listener
		assertTrue(name.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEMICOLON)));
		assertEquals("Trip", name.getText().toString());
		android.view.ViewGroup gal = (android.view.ViewGroup) edit.findViewById(R.id.ced_gal);
		// The gallery has 26 swatches, and the child index tapped becomes the saved colour, as the
		// stored colours 4 and 9 show.
		assertEquals(26, gal.getChildCount());
		gal.getChildAt(4).performClick();
		// Save stores the new category and finishes the editor.
		shadowOf(edit).clickMenuItem(R.id.ced_save);
		assertTrue(edit.isFinishing());
		ArrayList<Category> all = CategoryStore.loadAll(edit);
		assertEquals(1, all.size());
		assertEquals("Trip", all.get(0).name);
		assertEquals(4, all.get(0).color);

		Intent i = new Intent(RuntimeEnvironment.getApplication(), CategoryEdit.class).putExtra("_id", all.get(0).id);
		// Relaunched with the row's id, the editor loads the stored name and colour; the save
		// below updates that same row, so the count stays at one.
		edit = TestHost.launch(CategoryEdit.class, i).get();
		name = (EditText) edit.findViewById(R.id.ced_name);
		assertEquals("Trip", name.getText().toString());
		assertEquals(4, ((RectC) edit.findViewById(R.id.ced_color)).getColorIndex());
		name.setText("Travel");
		((android.view.ViewGroup) edit.findViewById(R.id.ced_gal)).getChildAt(9).performClick();
		shadowOf(edit).clickMenuItem(R.id.ced_save);
		all = CategoryStore.loadAll(edit);
		assertEquals(1, all.size());
		assertEquals("Travel", all.get(0).name);
		assertEquals(9, all.get(0).color);
	}

	@Test
	public void pickerTicksStoredAndTypedNamesAndReturnsThem() {
		CategoriesProviderTest.add("Home", 1);
		CategoriesProviderTest.add("Work", 2);
		Intent pick = new Intent(Intent.ACTION_PICK);
		pick.setDataAndType(CategoriesProvider.CONTENT_URI, "vnd.android.cursor.dir/vnd.example.categories");
		// Names in the extra are separated by ';', and "Trip" exists only there, not in the
		// provider.
		pick.putExtra("ctext", "Work;Trip");
		// the pick intent that notes and tasks send reaches the selector
		assertEquals(CategorySelector.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
				.resolveActivity(pick, 0).activityInfo.name);

		CategorySelector sel = TestHost.launch(CategorySelector.class, pick).get();
		ListView list = sel.getListView();
		ListAdapter adapter = list.getAdapter();
		// The list holds the stored names plus the typed name that is not stored (Home, Work,
		// Trip), and every name from the extra is ticked.
		assertEquals(3, adapter.getCount());
		StringBuilder ticks = new StringBuilder();
		for (int p = 0; p < 3; p++) {
			View v = adapter.getView(p, null, list);
			ticks.append(((TextView) v.findViewById(R.id.teci_text)).getText())
					.append(((CheckBox) v.findViewById(R.id.teci_check)).isChecked() ? "+ " : "- ");
		}
		assertEquals("Home- Work+ Trip+ ", ticks.toString());

		// The tap ticks Home; the result then lists the ticked names in list order, joined by ";
		// ".
		list.performItemClick(null, 0, 0);
		ShadowActivity shadow = shadowOf(sel);
		shadow.clickMenuItem(R.id.cs_menu2);
		assertEquals(Activity.RESULT_OK, shadow.getResultCode());
		assertEquals("Home; Work; Trip", shadow.getResultIntent().getStringExtra("ctext"));

		// The other menu item opens the managing list.
		shadow.clickMenuItem(R.id.cs_menu1);
		assertEquals(CategoryView.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void pickerKeepsTicksWhenPausedAndResumed() {
		CategoriesProviderTest.add("Home", 1);
		CategoriesProviderTest.add("Work", 2);
		Intent pick = new Intent(Intent.ACTION_PICK).putExtra("ctext", "Work");
		ActivityController<CategorySelector> c = TestHost.launch(CategorySelector.class, pick);
		c.get().getListView().performItemClick(null, 0, 0);
		// A pause and resume between the tap and the save must keep the Home tick, so the result
		// still carries both names.
		c.pause().resume();
		ShadowActivity shadow = shadowOf(c.get());
		shadow.clickMenuItem(R.id.cs_menu2);
		assertEquals("Home; Work", shadow.getResultIntent().getStringExtra("ctext"));
	}
}
