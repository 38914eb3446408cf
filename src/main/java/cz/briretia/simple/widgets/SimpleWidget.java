/*
 * Home-screen widget provider that lists up to ten tasks from the tasks content provider. A
 * WREFRESH broadcast looks up every widget of this provider's runtime class and reruns onUpdate
 * for them. For each widget id, onUpdate builds fresh RemoteViews, hides all ten icon and text
 * slots, and puts an empty-list message in the first slot. It then fills the slots from a query of
 * tasks whose status is not 2 and whose start date has passed, ordered by due date. Each row's
 * icon and colour depend on how its due date compares with today and tomorrow, and subclasses pick
 * the layout through getLayoutId.
 */
package cz.briretia.simple.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.RemoteViews;

import cz.briretia.simple.R;
import cz.briretia.simple.tasks.Task;
import cz.briretia.simple.tasks.TaskView;
import cz.briretia.simple.tasks.TasksProvider;
import cz.briretia.util.DateUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class SimpleWidget extends AppWidgetProvider {

	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		// Other broadcasts go only to the base class handling above.
		if(intent.getAction().equals("cz.briretia.intent.action.WREFRESH"))
		{
			// zjistit id widgetu
			AppWidgetManager gm = AppWidgetManager.getInstance(context);
			
			// Uses the runtime class, so a subclass refreshes its own widget instances rather than
			// the base class's.
			int ids[] = gm.getAppWidgetIds(new ComponentName(context.getPackageName(), this.getClass().getName()));
			// Any exception from the update is swallowed, so a failed refresh leaves the widgets
			// as they were.
			try{
				onUpdate(context, gm, ids);
			}catch(Exception e)
			{
				// neda se nic delat
			}
			
			
			
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager gm, int[] ids) {
		super.onUpdate(context, gm, ids);
		
		// Parallel slot tables: row t uses img[t] for its icon and txt[t] for its text, and the
		// loops below assume exactly ten of each.
		int img[] = new int[] {R.id.w_i1,R.id.w_i2, R.id.w_i3, R.id.w_i4, R.id.w_i5, R.id.w_i6, R.id.w_i7, R.id.w_i8, R.id.w_i9, R.id.w_i10 };
		int txt[] = new int[] {R.id.w_t1,R.id.w_t2, R.id.w_t3, R.id.w_t4, R.id.w_t5, R.id.w_t6, R.id.w_t7, R.id.w_t8, R.id.w_t9, R.id.w_t10 };
		
		for(int i = 0; i< ids.length; i++)
		{	
			int id = ids[i];
		
			// nahazet view
			RemoteViews views = new RemoteViews(context.getPackageName(), getLayoutId());
			
			// chceme to vsechno skryt
			for(int t = 0; t<10; t++)
			{
				views.setViewVisibility(img[t], View.INVISIBLE);
				views.setViewVisibility(txt[t], View.INVISIBLE);
				views.setTextColor(txt[t], Color.WHITE);
			}
		
			// vykreslit text 1 
			views.setViewVisibility(txt[0], View.VISIBLE);
			// The placeholder stays visible only when the query yields no rows; otherwise row 0
			// overwrites this text.
			views.setTextViewText(txt[0], context.getString(R.string.empty_list));
			
			
			
			// intent
			views.setOnClickPendingIntent(R.id.w_wmain, PendingIntent.getActivity(context, 1, new Intent(context, TaskView.class), 0));
			
			// ziskat prvni ukoly
			Date today = DateUtils.startOfToday();
			
			// The start of today is converted to UTC milliseconds to compare against the datestart
			// column.
			String params[] = new String[] {String.valueOf(DateUtils.localFieldsToUtcDate(today).getTime())};
			Cursor cursor = null;
			try {
				cursor = context.getContentResolver().query(TasksProvider.CONTENT_URI, Task.projection, "status<>2 AND ((datestart IS NULL) OR (datestart IS NOT NULL AND datestart<=?))", params, "duedate");
				
				// On an empty cursor this leaves isAfterLast true, so the row loop below never
				// runs.
				cursor.moveToFirst();
				
				// The w_l2 view is shown only when the query returns six or more tasks.
				if(cursor.getCount() < 6)
				{
					views.setViewVisibility(R.id.w_l2, View.GONE);
				}else{
					views.setViewVisibility(R.id.w_l2, View.VISIBLE);
				}
				
				
				// vykreslit ukoly
				int row = 0;
				// Stops at ten rows even when the cursor holds more.
				while(!cursor.isAfterLast() && row<10)
				{
					
					Task task = new Task();
					task.loadFromCursor(cursor, false);
					
					boolean dueSoon = false;
					boolean dueTomorrow = false;
					boolean overdue = false;
					
					// Classification compares exact instants: due before today's start means
					// overdue, equal to today's start means due today, and equal to tomorrow's
					// start means due tomorrow. Any other later due date sets no flag.
					if(task.dueDate != null)
					{
						Date todayStart = DateUtils.startOfToday();
						GregorianCalendar tomorrow = DateUtils.startOfTodayCalendar();
						tomorrow.add(Calendar.DATE, 1);
					
							// je to dnes?
							if(task.dueDate.before(todayStart))
							{
								overdue = true;
								dueSoon = true;
							}else if(task.dueDate.equals(todayStart))
							{
								dueSoon = true;
							}else if(task.dueDate.equals(tomorrow.getTime()))
							{
								dueSoon = true;
								dueTomorrow = true;
								
							}
					}
					
					if(overdue)
					{
						views.setTextColor(txt[row], Color.RED);
					}
					
					int imgid = -1;
					// Overdue and due-today rows get the full star icon, and tomorrow's rows get
					// the half star; importance 2 selects the high variants.
					if(dueSoon && !dueTomorrow)
					{
						if(task.importance==2){
							imgid = R.drawable.showhigh;
						}else{
							imgid = R.drawable.show;
						}
					}
					if(dueSoon && dueTomorrow)
					{
						if(task.importance==2){
							imgid = R.drawable.showhh;
						}else{
							imgid = R.drawable.showhalf;
						}
					}
					if(imgid != -1)
					{
						views.setViewVisibility(img[row], View.VISIBLE);
						views.setImageViewResource(img[row], imgid);
					}
					
					
					views.setViewVisibility(txt[row], View.VISIBLE);
					// vykreslit text
					String header = null;
					// Due-soon or undated tasks show just the subject; later tasks get a date
					// prefix.
					if(dueSoon || task.dueDate == null)header = task.subject;
					else{
						String df = DateFormat.getDateFormat(context).format(task.dueDate);
						
						// vyhodit rok
						df = df.replaceAll("20\\d\\d", "");
						// Example: a format of 3/15/2024 loses the year to become 3/15/, and the
						// slash trimming below then leaves 3/15.
						df = df.trim();
						if(df.endsWith("/"))df = df.substring(0,df.length()-1);
						if(df.startsWith("/"))df = df.substring(1);
						df = df.replaceAll(" ", "");
						
						// jinak vypsat datum
						header = DateFormat.format("E", task.dueDate)+" "+df+" "+task.subject;
						
						// nevykreslovat hvezdicku
						views.setViewVisibility(img[row], View.GONE);
					}
					
					// Important tasks that are not due soon re-show the image hidden above, now as
					// an exclamation icon.
					if(!dueSoon && task.importance == 2)
					{
						views.setViewVisibility(img[row], View.VISIBLE);
						views.setImageViewResource(img[row], R.drawable.exclamat);
					}
					
					views.setTextViewText(txt[row], header);
					
					row++;
					cursor.moveToNext();
				}
				
				
				
			}finally{
				cursor.close();
			}
			
			gm.updateAppWidget(id, views);
			
			
		}
	}

	/**
	 * Layout hook that subclasses override to render the same content with another layout.
	 */
	int getLayoutId() {
		return R.layout.widget;
	}

}
