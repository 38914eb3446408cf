/*
 * Checks two-way item sync of notes, categories, tasks, contacts and calendar events between the
 * phone's providers and a local Station, and the "sync now" path through DirectSyncService. Kind
 * wraps one item type: it writes and reads items on the phone through a content URI and converts a
 * label text to and from the station's data map, so one routine, syncsBothWays, can exercise
 * create, change and delete for each type. Each test gets a fresh station paired with the phone
 * and registered in SyncDb, and stops it afterwards. Most syncs call LocalSyncAdapter directly on
 * the test thread; the service paths are polled with waitFor.
 */
package cz.briretia.simple.sync;

import static cz.briretia.simple.sync.SyncTestKit.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import cz.briretia.simple.R;
import cz.briretia.simple.TestHost;
import cz.briretia.simple.calendar.CalendarAdapter;
import cz.briretia.simple.calendar.CalendarEvent;
import cz.briretia.simple.categories.CategoriesProvider;
import cz.briretia.simple.notes.NotesProvider;
import cz.briretia.simple.tasks.Task;
import cz.briretia.simple.tasks.TasksProvider;
import cz.briretia.util.DateUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import station.ItemSyncHandler;
import station.Station;

/** Sync now, and the two-way sync of notes, categories, tasks and contacts with the stand-in station. */
@RunWith(RobolectricTestRunner.class)
public class ItemSyncJobsTest {

	/** One item type as the phone stores it and as the station keeps it; items are told by a text. */
	abstract static class Kind {
		/**
		 * Sync type number; it picks both the station's item store and, through type - 1, the
		 * adapter authority.
		 */
		final int type;
		final Uri uri;
		/**
		 * Column that holds the label text on the phone; a kind that reads its labels another way
		 * may leave it null.
		 */
		final String column;

		Kind(int type, Uri uri, String column) {
			this.type = type;
			this.uri = uri;
			this.column = column;
		}

		/**
		 * Phone-side values for an item labelled with text, used for both insert and update.
		 */
		abstract ContentValues values(String text);

		abstract Map<String, Object> stationData(String text);

		abstract String stationText(Map<String, Object> data);

		/**
		 * Returns the provider id parsed from the inserted row's URI.
		 */
		long phoneAdd(String text) {
			return ContentUris.parseId(app().getContentResolver().insert(uri, values(text)));
		}

		void phoneEdit(long id, String text) {
			app().getContentResolver().update(ContentUris.withAppendedId(uri, id), values(text), null, null);
		}

		void phoneDelete(long id) {
			app().getContentResolver().delete(ContentUris.withAppendedId(uri, id), null, null);
		}

		/**
		 * Sorted set of all labels on the phone; duplicate labels collapse into one entry.
		 */
		TreeSet<String> phoneTexts() {
			TreeSet<String> texts = new TreeSet<String>();
			Cursor c = app().getContentResolver().query(uri, new String[] { column }, null, null, null);
			while (c.moveToNext())
				texts.add(c.getString(0));
			c.close();
			return texts;
		}
	}

	static final Kind NOTES = new Kind(1, NotesProvider.CONTENT_URI, "text") {
		ContentValues values(String text) {
			ContentValues cv = new ContentValues();
			cv.put("text", text);
			// Phone notes carry "Work" while station notes carry "Home", so both sides' category
			// values pass through sync.
			cv.put("cats", "Work");
			return cv;
		}

		Map<String, Object> stationData(String text) {
			Map<String, Object> m = new HashMap<String, Object>();
			m.put("text", text);
			m.put("categories", "Home");
			return m;
		}

		String stationText(Map<String, Object> data) {
			return (String) data.get("text");
		}
	};

	static final Kind CATEGORIES = new Kind(2, CategoriesProvider.CONTENT_URI, "ctext") {
		ContentValues values(String text) {
			ContentValues cv = new ContentValues();
			cv.put("ctext", text);
			// Phone colour 3 differs from the station's colorid 5, so a check can show which
			// side's colour arrived.
			cv.put("colid", 3);
			return cv;
		}

		Map<String, Object> stationData(String text) {
			Map<String, Object> m = new HashMap<String, Object>();
			m.put("text", text);
			m.put("colorid", 5);
			return m;
		}

		String stationText(Map<String, Object> data) {
			return (String) data.get("text");
		}
	};

	static final Kind TASKS = new Kind(3, TasksProvider.CONTENT_URI, "subject") {
		// A task with only a subject and an empty body; the same Task gives both the provider
		// values and the station map.
		Task task(String text) {
			Task t = new Task();
			t.subject = text;
			t.body = "";
			return t;
		}

		ContentValues values(String text) {
			return task(text).toContentValues();
		}

		Map<String, Object> stationData(String text) {
			return task(text).toMap();
		}

		String stationText(Map<String, Object> data) {
			return (String) data.get("subject");
		}
	};

	/** Raw contacts of the app's account, told by the given name of their StructuredName row. */
	static final Kind CONTACTS = new Kind(4, RawContacts.CONTENT_URI, null) {
		// Only the given name is set, as a StructuredName data row.
		ContentValues values(String text) {
			ContentValues cv = new ContentValues();
			cv.put(StructuredName.GIVEN_NAME, text);
			return cv;
		}

		// A contact takes two inserts: a raw contact under the sync account, then a name data row
		// tied to it by RAW_CONTACT_ID and MIMETYPE.
		long phoneAdd(String text) {
			ContentValues cv = new ContentValues();
			cv.put(RawContacts.ACCOUNT_TYPE, "cz.briretia.simple.sync");
			cv.put(RawContacts.ACCOUNT_NAME, "Local Sync");
			long id = ContentUris.parseId(app().getContentResolver().insert(RawContacts.CONTENT_URI, cv));
			cv = values(text);
			cv.put(Data.RAW_CONTACT_ID, id);
			cv.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
			app().getContentResolver().insert(Data.CONTENT_URI, cv);
			return id;
		}

		void phoneEdit(long id, String text) {
			// Edits the name row, matched by raw contact id and the StructuredName mimetype,
			// leaving the raw contact row itself unchanged.
			app().getContentResolver().update(Data.CONTENT_URI, values(text), Data.RAW_CONTACT_ID + "=? AND "
					+ Data.MIMETYPE + "=?", new String[] { String.valueOf(id), StructuredName.CONTENT_ITEM_TYPE });
		}

		TreeSet<String> phoneTexts() {
			TreeSet<String> texts = new TreeSet<String>();
			// Only raw contacts with DELETED 0 count, and each label comes from the first name
			// that RawContact.load reads.
			Cursor c = app().getContentResolver().query(RawContacts.CONTENT_URI, new String[] { RawContacts._ID },
					RawContacts.DELETED + "=0", null, null);
			while (c.moveToNext())
				texts.add(RawContact.load(app(), c.getLong(0), false).firstName);
			c.close();
			return texts;
		}

		Map<String, Object> stationData(String text) {
			Map<String, Object> m = new HashMap<String, Object>();
			m.put("firstname", text);
			return m;
		}

		String stationText(Map<String, Object> data) {
			return (String) data.get("firstname");
		}
	};

	Station pc;
	long stationRow;

	@Before
	public void pairedStation() throws Exception {
		TestHost.preparePhone();
		pc = station("PC-1", "Desk", true, false);
		pc.addPairedPhone(SyncDb.getUid(app()));
		// Records the station at its actual port, so every sync in the test reaches it.
		stationRow = addStation("PC-1", "127.0.0.1", pc.getPort(), "Desk", true, "12346");
	}

	@After
	public void stopStation() {
		pc.stop();
	}

	/**
	 * The result is returned without checks, so tests can inspect errors and counts themselves.
	 */
	static SyncResult sync(int type) {
		SyncResult result = new SyncResult();
		new LocalSyncAdapter(app(), false).onPerformSync(null, new Bundle(),
				LocalSyncAdapter.AUTHORITIES[type - 1], null, result);
		return result;
	}

	TreeSet<String> stationTexts(Kind kind) {
		TreeSet<String> texts = new TreeSet<String>();
		// Labels of all items the station holds for this type.
		for (Map<String, Object> data : ItemSyncHandler.of(pc).items(kind.type).values())
			texts.add(kind.stationText(data));
		return texts;
	}

	static TreeSet<String> set(String... texts) {
		return new TreeSet<String>(java.util.Arrays.asList(texts));
	}

	/** Returns the fid of the station item holding text. */
	String fidOf(Kind kind, String text) {
		for (Map.Entry<String, Map<String, Object>> e : ItemSyncHandler.of(pc).items(kind.type).entrySet())
			if (text.equals(kind.stationText(e.getValue())))
				return e.getKey();
		// Null when no station item has this label.
		return null;
	}

	@Test
	public void syncNowFromTheStationListExchangesNotes() throws Exception {
		// Sync now needs the network up and the app's sync account present.
		wifiUp();
		shadowOf(AccountManager.get(app())).addAccount(new Account("Local Sync", "cz.briretia.simple.sync"));
		NOTES.phoneAdd("phone note");
		ItemSyncHandler.of(pc).putItem(1, null, NOTES.stationData("station note"));
		AuthList list = TestHost.start(AuthList.class);
		shadowOf(list).clickMenuItem(R.id.tm_subnot);
		Intent started;
		// Clicking can start more than one service, so started intents are skipped until
		// DirectSyncService appears; Robolectric does not run it by itself, so the test builds it
		// from that intent.
		do
			started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		while (!DirectSyncService.class.getName().equals(started.getComponent().getClassName()));
		ServiceController<DirectSyncService> service = Robolectric.buildService(DirectSyncService.class, started)
				.create().startCommand(0, 1);
		// The service syncs off this thread, so the test polls until both sides hold two notes.
		waitFor(() -> NOTES.phoneTexts().size() == 2 && stationTexts(NOTES).size() == 2);
		assertEquals(set("phone note", "station note"), NOTES.phoneTexts());
		assertEquals(set("phone note", "station note"), stationTexts(NOTES));
		// The last-sync time is written after the exchange, so it is awaited separately.
		waitFor(() -> new StationRecord(app(), stationRow).lastSync != null);
		service.destroy();
	}

	/** Items created, changed and deleted on either side arrive on the other. */
	void syncsBothWays(Kind kind) throws Exception {
		long p1 = kind.phoneAdd("p1");
		long p2 = kind.phoneAdd("p2");
		ItemSyncHandler.of(pc).putItem(kind.type, null, kind.stationData("s1"));
		ItemSyncHandler.of(pc).putItem(kind.type, null, kind.stationData("s2"));
		assertEquals(0, sync(kind.type).stats.numIoExceptions);
		assertEquals(set("p1", "p2", "s1", "s2"), kind.phoneTexts());
		assertEquals(set("p1", "p2", "s1", "s2"), stationTexts(kind));

		// Lets the clock pass the first sync's time before the edits are made.
		Thread.sleep(5);
		kind.phoneEdit(p1, "p1 changed");
		kind.phoneDelete(p2);
		// The station changes s1 in place under its own fid and removes s2.
		ItemSyncHandler.of(pc).putItem(kind.type, fidOf(kind, "s1"), kind.stationData("s1 changed"));
		ItemSyncHandler.of(pc).removeItem(kind.type, fidOf(kind, "s2"));
		long p3 = kind.phoneAdd("p3");
		SyncResult result = sync(kind.type);
		assertEquals(0, result.stats.numIoExceptions + result.stats.numAuthExceptions);
		assertEquals(set("p1 changed", "p3", "s1 changed"), kind.phoneTexts());
		assertEquals(set("p1 changed", "p3", "s1 changed"), stationTexts(kind));

		// a sync with nothing changed changes nothing
		sync(kind.type);
		assertEquals(set("p1 changed", "p3", "s1 changed"), stationTexts(kind));
		assertEquals(3, ItemSyncHandler.of(pc).items(kind.type).size());
		assertTrue(p3 > 0);
	}

	@Test
	public void notesSyncBothWays() throws Exception {
		syncsBothWays(NOTES);
	}

	@Test
	public void categoriesSyncBothWays() throws Exception {
		syncsBothWays(CATEGORIES);
		Cursor c = app().getContentResolver().query(CategoriesProvider.CONTENT_URI, new String[] { "colid" },
				"ctext=?", new String[] { "s1 changed" }, null);
		assertTrue(c.moveToFirst());
		// The station's colorid 5 replaced the phone's colid after the station changed the item.
		assertEquals(5, c.getInt(0));
		c.close();
	}

	@Test
	public void tasksSyncBothWays() throws Exception {
		syncsBothWays(TASKS);
	}

	@Test
	public void contactsSyncBothWaysWithNamesAndCategoriesAlike() throws Exception {
		syncsBothWays(CONTACTS);
		// a station contact's name parts and categories land in the provider's own columns
		Map<String, Object> m = CONTACTS.stationData("Jan");
		m.put("middlename", "Karel");
		m.put("lastname", "Novak");
		m.put("title", "Ing.");
		m.put("categories", "Friends");
		ItemSyncHandler.of(pc).putItem(4, null, m);
		sync(4);
		Cursor c = app().getContentResolver().query(Data.CONTENT_URI, new String[] { Data.RAW_CONTACT_ID,
				StructuredName.GIVEN_NAME, StructuredName.MIDDLE_NAME, StructuredName.FAMILY_NAME, StructuredName.PREFIX },
				StructuredName.GIVEN_NAME + "=?", new String[] { "Jan" }, null);
		assertTrue(c.moveToFirst());
		assertEquals("Karel", c.getString(2));
		assertEquals("Novak", c.getString(3));
		assertEquals("Ing.", c.getString(4));
		RawContact jan = RawContact.load(app(), c.getLong(0), false);
		c.close();
		assertEquals("Friends", jan.categories);
		// and read back alike when the phone sends its version
		Thread.sleep(5);
		// After the phone edits only the given name, the station's copy still holds the other
		// parts and categories read back from the phone.
		CONTACTS.phoneEdit(jan.rawContactId, "Jana");
		sync(4);
		Map<String, Object> sent = ItemSyncHandler.of(pc).items(4).get(fidOf(CONTACTS, "Jana"));
		assertEquals("Novak", sent.get("lastname"));
		assertEquals("Karel", sent.get("middlename"));
		assertEquals("Ing.", sent.get("title"));
		assertEquals("Friends", sent.get("categories"));
	}

	@Test
	public void conflictWinnerDecidesWhenBothChanged() throws Exception {
		long id = NOTES.phoneAdd("first");
		sync(1);
		for (int winner = 0; winner <= 1; winner++) {
			ContentValues cv = new ContentValues();
			// conflwin 0 keeps the phone's edit and 1 keeps the station's when the same note
			// changed on both sides.
			cv.put("conflwin", winner);
			SyncDb.updateStation(app(), cv, null, null, stationRow);
			Thread.sleep(5);
			NOTES.phoneEdit(id, "phone " + winner);
			// The station holds one note here, so the first key is its fid.
			ItemSyncHandler.of(pc).putItem(1, ItemSyncHandler.of(pc).items(1).keySet().iterator().next(),
					NOTES.stationData("station " + winner));
			sync(1);
			String kept = winner == 0 ? "phone 0" : "station 1";
			assertEquals(set(kept), NOTES.phoneTexts());
			assertEquals(set(kept), stationTexts(NOTES));
		}
	}

	@Test
	public void stationOffOrRefusingGivesItsErrorAndKeepsTheData() throws Exception {
		NOTES.phoneAdd("kept");
		pc.stop();
		// With the station down the sync fails but keeps the phone's note.
		SyncResult off = sync(1);
		assertTrue(off.hasError());
		assertEquals(set("kept"), NOTES.phoneTexts());
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		// The error notification uses the next id after the ongoing one and names the station.
		assertTrue(shadowOf(nm).getNotification(LocalSyncAdapter.NOTIFICATION_ID + 1).extras
				.getString(Notification.EXTRA_TEXT).contains("Desk"));

		// A fresh station that has not paired the phone, on a new port that is written into the
		// station row.
		pc = station("PC-1", "Desk", true, false);
		ContentValues cv = new ContentValues();
		cv.put("port", pc.getPort());
		SyncDb.updateStation(app(), cv, null, null, stationRow);
		SyncResult refused = sync(1);
		// An unpaired phone is refused as an authorization error, nothing is sent and the
		// last-sync time stays unset.
		assertTrue(refused.stats.numAuthExceptions > 0);
		assertEquals(0, ItemSyncHandler.of(pc).items(1).size());
		assertEquals(null, new StationRecord(app(), stationRow).lastSync);

		// once the station knows the phone, the note that waited goes over
		pc.addPairedPhone(SyncDb.getUid(app()));
		assertTrue(!sync(1).hasError());
		assertEquals(set("kept"), stationTexts(NOTES));
		assertNotNull(new StationRecord(app(), stationRow).lastSync);
	}

	static Map<String, Object> event(String title) {
		CalendarEvent ev = new CalendarEvent();
		ev.title = title;
		ev.start = new java.util.Date(1767261600000L);
		// The end is 3600000 ms after the start, with the time zone written in the format
		// DateUtils gives for UTC.
		ev.end = new java.util.Date(1767265200000L);
		ev.timezone = DateUtils.formatTimeZoneOffset("UTC");
		return ev.toValues();
	}

	static TreeSet<String> phoneEvents() {
		TreeSet<String> titles = new TreeSet<String>();
		// Events are read from the system calendar provider, skipping rows with deleted set.
		Cursor c = app().getContentResolver().query(Uri.parse("content://com.android.calendar/events"),
				new String[] { "title" }, "deleted=0", null, null);
		while (c.moveToNext())
			titles.add(c.getString(0));
		c.close();
		return titles;
	}

	TreeSet<String> stationEvents() {
		TreeSet<String> titles = new TreeSet<String>();
		for (Map<String, Object> data : ItemSyncHandler.of(pc).items(6).values())
			titles.add((String) data.get("title"));
		return titles;
	}

	@Test
	public void calendarSyncsThroughTheCalendarAdapter() throws Exception {
		String s1 = ItemSyncHandler.of(pc).putItem(6, null, event("s1"));
		assertEquals(0, sync(6).stats.numIoExceptions);
		// the calendar is named after the station's Outlook address and its extras went back
		CalendarAdapter calendar = CalendarSyncFactory.getCalendarAdapter(app());
		long calendarId = calendar.findCalendarId("owner@desk.local");
		assertTrue(calendarId > 0);
		assertNotNull(ItemSyncHandler.of(pc).calendarExtras.get(SyncDb.getUid(app())));
		assertEquals(set("s1"), phoneEvents());

		// an event made on the phone by the calendar app, and one changed on the station
		ContentValues cv = new ContentValues();
		cv.put("calendar_id", calendarId);
		cv.put("title", "p1");
		cv.put("dtstart", 1767348000000L);
		cv.put("dtend", 1767351600000L);
		cv.put("eventTimezone", "UTC");
		// An event inserted straight into the calendar provider, as another app would, must still
		// reach the station.
		Uri p1 = app().getContentResolver().insert(Uri.parse("content://com.android.calendar/events"), cv);
		ItemSyncHandler.of(pc).putItem(6, s1, event("s1 changed"));
		assertEquals(0, sync(6).stats.numIoExceptions);
		assertEquals(set("p1", "s1 changed"), phoneEvents());
		assertEquals(set("p1", "s1 changed"), stationEvents());

		// deleted on the phone and on the station
		app().getContentResolver().delete(p1, null, null);
		ItemSyncHandler.of(pc).removeItem(6, s1);
		// Deletions on both sides empty both sets.
		assertEquals(0, sync(6).stats.numIoExceptions);
		assertEquals(set(), phoneEvents());
		assertEquals(set(), stationEvents());
	}

	@Test
	public void ongoingNotificationOpensTheScreenThatStopsTheDirectSync() {
		new LocalSyncAdapter(app(), false).showOngoingNotification("Simple", "Synchronizing");
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getNotification(LocalSyncAdapter.NOTIFICATION_ID);
		// The progress notification is ongoing, so it cannot be swiped away.
		assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		AbortSyncActivity abort = Robolectric.buildActivity(AbortSyncActivity.class, open).setup().get();
		// The screen's button stops DirectSyncService and then closes itself.
		abort.findViewById(R.id.as_but).performClick();
		Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
		assertEquals(DirectSyncService.class.getName(), stopped.getComponent().getClassName());
		assertTrue(abort.isFinishing());
	}
}
