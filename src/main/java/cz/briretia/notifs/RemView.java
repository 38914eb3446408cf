/*
 * Shows a reminder screen for the notification named by the notification_type and notification_id
 * extras. For type 1, it loads the task and displays its subject and its due date with a day
 * count. The screen offers a list of snooze durations, an Open button and a Close button. Snooze
 * taps go to SnoozeListener, which reads this activity's delayOptions, notificationType and
 * notificationId directly. Open starts a VIEW on the task's URI, and Close clears the task's
 * reminder flag. Both buttons then finish the screen.
 */
package cz.briretia.notifs;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cz.briretia.android.app.RequestPermissionsActivity;
import cz.briretia.simple.R;
import cz.briretia.simple.tasks.Task;
import cz.briretia.simple.tasks.TasksProvider;
import cz.briretia.simple.util.ThemeHelper;
import cz.briretia.util.DateUtils;

import java.text.DateFormat;
import java.util.ArrayList;

public class RemView extends RequestPermissionsActivity implements View.OnClickListener {
	TextView reminderText;
	TextView dueDateText;
	Button openButton;
	Button closeButton;
	ListView delayList;
	/**
	 * Both ids come from the extras via getLong, which yields 0 when a key is absent.
	 */
	long notificationType;
	long notificationId;
	DateFormat dateFormat;
	/**
	 * Indexed by list position in SnoozeListener, so it must stay in the same order as the adapter
	 * built on it.
	 */
	ArrayList<SnoozeOption> delayOptions;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate and setContentView so the inflated layout
		// picks it up.
		ThemeHelper.applyTheme(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reminderlay);
		getSupportActionBar().hide();
		
		notificationType = getIntent().getExtras().getLong("notification_type");
		notificationId = getIntent().getExtras().getLong("notification_id");
		reminderText = (TextView)findViewById(R.id.rem_text);
		dueDateText = (TextView)findViewById(R.id.rem_duedate);
		openButton = (Button)findViewById(R.id.rem_bopen);
		closeButton = (Button)findViewById(R.id.rem_bclose);
		delayList = (ListView)findViewById(R.id.rem_ldelays);
		dateFormat = android.text.format.DateFormat.getDateFormat(this);
		
		delayOptions = new ArrayList<SnoozeOption>();
		// Delays are int millisecond products. The largest, two weeks, is 2*7*24*60*60*1000 =
		// 1,209,600,000, which still fits in an int before widening to long.
		delayOptions.add(new SnoozeOption(this, "5 " + this.getString(R.string.minutes), 5 * 60 * 1000));
		delayOptions.add(new SnoozeOption(this, "10 " + this.getString(R.string.minutes), 10 * 60 * 1000));
		delayOptions.add(new SnoozeOption(this, "15 " + this.getString(R.string.minutes), 15 * 60 * 1000));
		delayOptions.add(new SnoozeOption(this, "30 " + this.getString(R.string.minutes), 30 * 60 * 1000));
		
		delayOptions.add(new SnoozeOption(this, "1 " + this.getString(R.string.hour4), 1 * 60 * 60 * 1000));
		delayOptions.add(new SnoozeOption(this, "2 " + this.getString(R.string.hours4), 2 * 60 * 60 * 1000));
		delayOptions.add(new SnoozeOption(this, "4 " + this.getString(R.string.hours4), 4 * 60 * 60 * 1000));
		delayOptions.add(new SnoozeOption(this, "8 " + this.getString(R.string.hours4), 8 * 60 * 60 * 1000));
		delayOptions.add(new SnoozeOption(this, "12 " + this.getString(R.string.hours4), 12 * 60 * 60 * 1000));
		
		delayOptions.add(new SnoozeOption(this, "1 " + this.getString(R.string.day), 24 * 60 * 60 * 1000));
		delayOptions.add(new SnoozeOption(this, "2 " + this.getString(R.string.days4), 2 * 24 * 60 * 60 * 1000));
		delayOptions.add(new SnoozeOption(this, "3 " + this.getString(R.string.days4), 3 * 24 * 60 * 60 * 1000));
		delayOptions.add(new SnoozeOption(this, "4 " + this.getString(R.string.days4), 4 * 24 * 60 * 60 * 1000));
		
		delayOptions.add(new SnoozeOption(this, "1 " + this.getString(R.string.week), 7 * 24 * 60 * 60 * 1000));
		delayOptions.add(new SnoozeOption(this, "2 " + this.getString(R.string.weeks4), 2 * 7 * 24 * 60 * 60 * 1000));
		
		// Only type 1 loads data; for other types both text views keep their layout defaults.
		if (notificationType == 1) {
			// task
			Uri uri = ContentUris.withAppendedId(TasksProvider.CONTENT_URI, notificationId);
			Cursor cursor = this.getContentResolver().query(uri, Task.projection, null, null, null);
			Task t = new Task();
			try {
				// finish() only requests closing, so the rest of onCreate still runs with the
				// unloaded Task.
				if (!t.loadFromCursor(cursor, true)) {
					finish();
				}
			} finally {
				cursor.close();
			}
			
			reminderText.setText(TextUtils.isEmpty(t.subject) ? this.getString(R.string.none) :t.subject);
			if (t.dueDate != null) {
				// Integer division truncates toward zero. Example: a due time 36 hours after the
				// start of today gives 129,600,000 / 86,400,000 = 1.
				long daysLeft = (t.dueDate.getTime() - DateUtils.startOfToday().getTime()) / (1000L * 60L * 60L * 24L);
				
				String duedate = this.dateFormat.format(t.dueDate);
				dueDateText.setText(duedate + " (" + daysLeft + ")");
			} else {
				dueDateText.setText(this.getString(R.string.none));
			}	
		}
		
		// ArrayAdapter displays each item's toString, which SnoozeOption returns as its label.
		ArrayAdapter<SnoozeOption> adapter = new ArrayAdapter<SnoozeOption>(this, android.R.layout.simple_list_item_1, android.R.id.text1, this.delayOptions);
		delayList.setAdapter(adapter);
				
		openButton.setOnClickListener(this);
		closeButton.setOnClickListener(this);
		
		delayList.setOnItemClickListener(new SnoozeListener(this));
		
		SharedPreferences globalPrefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
		Boolean insistentRem = globalPrefs.getBoolean("PREFS_TASKS_INSISTENT_REMINDER", false);
		// The repeat interval is stored as a string preference and parsed here, defaulting to "0".
		Long repeatRem = Long.parseLong(globalPrefs.getString("PREFS_TASKS_REPEAT_REMINDER", "0"));

		// When reminders repeat but are not insistent, the reminder is marked not dismissed as
		// soon as this screen opens.
		if (!insistentRem && repeatRem > 0) {
			Notifications.setReminderDismissed(this, notificationType, notificationId, false);
		}
	}
	
	/**
	 * Package-private so SnoozeListener can show its confirmation through this activity.
	 */
	final Toast showToast(String message) {
		Toast ntoast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
		ntoast.show();
		return ntoast;
	}

	@Override
	public void onClick(View v) {
		if (v == openButton) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// Only task notifications attach a data URI and _id extra; other types start a bare
			// ACTION_VIEW.
			if (notificationType == 1) {
				 intent.setData(Uri.withAppendedPath(TasksProvider.CONTENT_URI, String.valueOf(notificationId)));
				 intent.putExtra("_id", notificationId);
			}
			
			// NO_HISTORY keeps the opened screen out of the back stack once the user leaves it.
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			startActivity(intent);
			finish();
		}
		
		if (v == closeButton) {
			if (notificationType == 1) {				
				final Uri u = Uri.withAppendedPath(TasksProvider.CONTENT_URI, String.valueOf(notificationId));
				final ContentValues values = new ContentValues();
				// Clearing remset removes the task from the remset=1 selection that
				// NotifScheduler.rescheduleReminders uses.
				values.put("remset", 0);
				this.getContentResolver().update(u, values, null, null);
				
				showToast(this.getString(R.string.reminder_disabled));
			}
			
			finish();
		}
	}

}
