package cz.briretia.simple.tasks;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

import cz.briretia.util.DateUtils;

/**
 * Represents one task with all of its properties.
 */
public final class Task {

  public int status;
  public int importance;
  public int percentComplete;
  
  /** Status value of a completed task */
  public static int completedStatus = 2;
  
  /** all days, Mon-Fri, Sat+Sun, then the single days from Sun to Sat */
  public static final int[] dayMasks = { 0x7F, 0x3E, 0x41, 0x01, 0x02, 0x04, 0x08, 0x10, 0x20, 0x40 };

  /** 1=Sun, 2=Mon, 4=Tue, 8=Wed, 0x10=Thu, 0x20=Fri, 0x40=Sat */
  public static final int[] dayBits = { 0x01, 0x02, 0x04, 0x08, 0x10, 0x20, 0x40 };

  public String subject;

  public String body;
  
  public boolean reminderSet;
  
  public Date reminderTime;
  
  /** Categories separated by semicolon */
  public String categories;

  public String categoryIds = null;
  
  public int sensitivity;
  
  public Date startDate = null;
  
  public Date dueDate = null;
  
  public Date dateCompleted;

  public Date recurStartDate = null;
  
  public Date recurEndDate = null;
  
  /** Number of occurrences; 0 together with no end date means repeating forever. */
  public int recurOccurrences;

  /** Bit mask, see dayBits[] */
  public int recurWeekMask, recurDayOfMonth, recurInstance, recurInterval, recurMonthOfYear;
  
  public boolean recurRegenerate;
  
  public int recurType;
  
  public long recurDuration;

  public boolean recurring = false; 

  public long parentId, order;

  public long modifiedTime;
  
  public Task() {
  }

  /** Create a Task object from a Map. */
  public Task(HashMap<String, Object> map) {

    // Clears recurrence fields first so a non-recurring map leaves them zero instead of whatever
    // an earlier value held.
    resetRecurrence();

    body = (String) map.get("body");

    categories = (String) map.get("categories");

    dateCompleted = DateUtils.parseIsoDate((String) map.get("datecompleted"));

    dueDate = DateUtils.parseIsoDate((String) map.get("duedate"));

    // These unboxing casts throw if the key is missing or holds another type; the map must carry
    // every numeric key.
    importance = (Integer) map.get("importance");

    percentComplete = (Integer) map.get("prccomplete");

    // Flags arrive as integers; any nonzero value counts as true.
    reminderSet = 0 != (Integer) map.get("remset");

    reminderTime = DateUtils.parseIsoDateMillis((String) map.get("remtime")); 
        
    sensitivity = (Integer) map.get("sensitivity");

    startDate = DateUtils.parseIsoDate((String) map.get("startdate"));

    status = (Integer) map.get("status");

    subject = (String) map.get("subject");

    recurring = 0 != (Integer) map.get("isrecurring");

    // Recurrence keys are read only when isrecurring is nonzero, so maps for plain tasks may omit
    // them.
    if(recurring) {
      recurDayOfMonth = (Integer) map.get("rdayofmonth");

      recurWeekMask = (Integer) map.get("rdayofweekmask");

      recurDuration = (Long) map.get("rduration");

      recurInterval = (Integer) map.get("rinterval");

      recurInstance = (Integer) map.get("rinstance");

      recurMonthOfYear = (Integer) map.get("rmonthofyear");

      recurOccurrences = (Integer) map.get("roccurences");

      recurEndDate = DateUtils.parseIsoDate((String) map.get("renddate"));

      recurStartDate = DateUtils.parseIsoDate((String) map.get("rstartdate"));

      recurType = (Integer) map.get("rrecurrencetype");

      recurRegenerate = 0 != (Integer) map.get("rregenerate");        
    }

    // Read as Long, not Integer, so the map must box these two values as Long.
    parentId = (Long)map.get("parid");

    order = (Long)map.get("order");
  }

  /** Resets recurrence properties to the default values. */  
  public final void resetRecurrence() {
    recurDayOfMonth = recurWeekMask = 0;
    recurDuration = 0;
    recurInterval = recurInstance = recurMonthOfYear = recurOccurrences = 0;
    recurType = 0;
    recurRegenerate = false;    
  }

  /**
   * Returns the first day after date whose weekday bit is in dayMask, or the next day if dayMask
   * is 0. With isToday, returns null instead of crossing into the next week, judged by the
   * calendar's first day of week.
   */
  private static GregorianCalendar nextDay(GregorianCalendar date, int dayMask, boolean isToday) {
    GregorianCalendar candidate = DateUtils.nextDay(date);

    if(isToday && candidate.get(Calendar.DAY_OF_WEEK) == date.getFirstDayOfWeek()) {
      return null;      
    }

    if(0 == dayMask) {
      return candidate;
    }

    // DAY_OF_WEEK runs 1 (Sunday) to 7, so subtracting 1 indexes dayBits; for example Wednesday is
    // 4 and maps to 0x08.
    while(0 == (dayBits[candidate.get(Calendar.DAY_OF_WEEK) - 1] & dayMask)) {
      // with isToday, give up when the search would run into the next week
      Calendar following = DateUtils.nextDay(candidate);
      if(isToday && following.get(Calendar.DAY_OF_WEEK) == candidate.getFirstDayOfWeek()) {
        return null;
      }
      candidate = DateUtils.nextDay(candidate);
    }

    return candidate;
  }

  /**
   * Finds a matching day of week in the given month.
   * 
   * @param year
   * @param month 0=Jan.
   * @param instance 5 = last matching day of the month, otherwise recurInstance is used.
   * @param daysOfWeekMask see dayBits[]; used for the last instance, otherwise recurWeekMask is used.
   * @return
   */
  private GregorianCalendar nthWeekdayOfMonth(int year, int month, int instance, int daysOfWeekMask) {
    // Walks back from the month's last day to the last weekday in the mask. An empty mask never
    // matches and would loop forever.
    if(instance == 5) {
      GregorianCalendar lastDay = new GregorianCalendar(year, month, 1);
      lastDay.set(Calendar.DAY_OF_MONTH, lastDay.getActualMaximum(Calendar.DAY_OF_MONTH));
      while(0 == (dayBits[lastDay.get(Calendar.DAY_OF_WEEK) - 1] & daysOfWeekMask)) {
        lastDay.add(Calendar.DAY_OF_MONTH, -1);
      }
      return lastDay;
    } 
    
    GregorianCalendar date = new GregorianCalendar(year, month, 1);
    // Counts recurInstance matching days from the 1st; for example instance 2 with mask 0x02 gives
    // the second Monday. The loop uses the fields, not the parameters.
    for(int day = 0; day < recurInstance; ++day) {
      while(0 == (dayBits[date.get(Calendar.DAY_OF_WEEK) - 1] & recurWeekMask)) {
        date.add(Calendar.DAY_OF_MONTH, 1);
      }
      // only do this if it's not the last iteration
      if(day != recurInstance - 1) {
        // Stepping past the match lets the next pass find the following matching day; the last
        // match must stay put.
        date.add(Calendar.DAY_OF_MONTH, 1);
      }
    }
    return date;
  }

  /**
   * Returns a GregorianCalendar representing next instance of the task, or null if the recurrence
   * type is not supported.
   * @param curStartDate A valid previous occurrence date.
   * @return
   */
  private GregorianCalendar nextOccurrence(Date curStartDate) {    
    // Type codes: 0 daily, 1 weekly, 2 monthly, 3 monthly by weekday, 5 yearly, 6 yearly by
    // weekday; any other type returns null.
    GregorianCalendar date = DateUtils.toMinuteCalendar(curStartDate);

    if(recurType == 0) {
      // With a week mask, steps one day at a time until a masked weekday; without one, jumps
      // recurInterval days.
      int incrDays = 1;
      if(recurWeekMask == 0) {
        incrDays = recurInterval;
      }
      do {
        date.add(Calendar.DATE, incrDays);        
      } while(recurWeekMask != 0 && 0 == (dayBits[date.get(Calendar.DAY_OF_WEEK) - 1] & recurWeekMask));
      
      return date;
    }
    
    if(recurType == 1) {
      // weekly
      int interv = recurInterval;
      // Without a mask, or when regenerating, the next instance is exactly recurInterval weeks
      // later.
      if(recurWeekMask == 0 || recurRegenerate) {
        date.add(Calendar.DATE, 7 * interv);
        return date;
      }

      GregorianCalendar result;
      if(null != (result = nextDay(date, recurWeekMask, true))) {
        return result;
      }

      // No masked day is left this week, so go back to the week start, jump recurInterval weeks,
      // then step back one day so nextDay may land on the week start itself.
      date = (GregorianCalendar) date.clone();
      while(date.get(Calendar.DAY_OF_WEEK) != date.getFirstDayOfWeek()) {
        date.add(Calendar.DATE, -1);
      }
      date.add(Calendar.DATE, 7 * interv);
      date.add(Calendar.DATE, -1);

      return nextDay(date, recurWeekMask, false);      
    }
    
    if(recurType == 2) {
      // monthly
      if(recurRegenerate) {
        int day = date.get(Calendar.DAY_OF_MONTH);
        // start from the first day so that adding months doesn't overflow into the next month
        date.set(Calendar.DAY_OF_MONTH, 1);
        date.add(Calendar.MONTH, recurInterval);

        date.set(Calendar.DAY_OF_MONTH, Math.min(day, 
            date.getActualMaximum(Calendar.DAY_OF_MONTH)));

        return date;
      }

      date.set(Calendar.DAY_OF_MONTH, 1);
      date.add(Calendar.MONTH, recurInterval);

      // A recurDayOfMonth past the month end is clamped; for example 31 becomes 30 in April.
      date.set(Calendar.DAY_OF_MONTH, Math.min(recurDayOfMonth, 
          date.getActualMaximum(Calendar.DAY_OF_MONTH)));

      return date;
    }

    if(recurType == 3) {      
      // day of week monthly
      GregorianCalendar firstDay = (GregorianCalendar) date.clone();
    
      firstDay.set(Calendar.DAY_OF_MONTH, 1);
      GregorianCalendar result = nthWeekdayOfMonth(firstDay.get(Calendar.YEAR), firstDay.get(Calendar.MONTH), 
          recurInstance, recurWeekMask);
     
      // if the current occurrence is at or after the match in this month,
      // advance by recurInterval months
      if(!result.after(date)) {
        GregorianCalendar firstDayOfNextMonth = (GregorianCalendar) date.clone();
        firstDayOfNextMonth.set(Calendar.DAY_OF_MONTH, 1);
        firstDayOfNextMonth.add(Calendar.MONTH, recurInterval);
        
        result = nthWeekdayOfMonth(firstDayOfNextMonth.get(Calendar.YEAR), firstDayOfNextMonth.get(Calendar.MONTH)
            , recurInstance, recurWeekMask);
      }
      
      return result;
    }    

    if(recurType == 5) {
      // yearly
      if(recurRegenerate) {
        int day = date.get(Calendar.DAY_OF_MONTH);
        // see monthly case
        date.set(Calendar.DAY_OF_MONTH, 1);
        date.add(Calendar.YEAR, recurInterval);

        date.set(Calendar.DAY_OF_MONTH, Math.min(day, 
            date.getActualMaximum(Calendar.DAY_OF_MONTH)));

        return date;        
      }

      GregorianCalendar firstDay = (GregorianCalendar) date.clone();

      // move to the same day in the month of the recurrence
      int day = firstDay.get(Calendar.DAY_OF_MONTH);
      firstDay.set(Calendar.DAY_OF_MONTH, 1);
      // recurMonthOfYear is 1-based while Calendar.MONTH is 0-based.
      firstDay.set(Calendar.MONTH, recurMonthOfYear - 1);
      firstDay.set(Calendar.DAY_OF_MONTH, Math.min(day ,firstDay.getActualMaximum(Calendar.DAY_OF_MONTH)));
      
      // if the current occurrence is at or after that day, advance by recurInterval months
      if(!date.before(firstDay)) {
        GregorianCalendar lastDay = firstDay;

        day = lastDay.get(Calendar.DAY_OF_MONTH);
        lastDay.set(Calendar.DAY_OF_MONTH, 1);
        lastDay.add(Calendar.MONTH, recurInterval);
        lastDay.set(Calendar.DAY_OF_MONTH, Math.min(day ,lastDay.getActualMaximum(Calendar.DAY_OF_MONTH)));
        
        firstDay = lastDay;
      }
      
      return firstDay;
    }

    if(recurType == 6) {
      // day of week yearly
      GregorianCalendar firstDay = (GregorianCalendar) date.clone();
    
      firstDay.set(Calendar.DAY_OF_MONTH, 1);
      firstDay.set(Calendar.MONTH, recurMonthOfYear - 1);
    
      GregorianCalendar result = nthWeekdayOfMonth(firstDay.get(Calendar.YEAR), firstDay.get(Calendar.MONTH), 
          recurInstance, recurWeekMask);
     
      // if the current occurrence is at or after the match in this year, use the next year
      if(!result.after(date)) {
        GregorianCalendar firstDayOfNextMonth = (GregorianCalendar) date.clone();
        firstDayOfNextMonth.set(Calendar.DAY_OF_MONTH, 1);
        firstDayOfNextMonth.set(Calendar.MONTH, recurMonthOfYear - 1);
        // Always moves exactly one year, ignoring recurInterval.
        firstDayOfNextMonth.add(Calendar.YEAR, 1);
        
        result = nthWeekdayOfMonth(firstDayOfNextMonth.get(Calendar.YEAR), firstDayOfNextMonth.get(Calendar.MONTH)
            , recurInstance, recurWeekMask);
      }
      
      return result;
    }

    return null;
  }

  /** Returns true if the recurrence doesn't end at all. */
  public final boolean isRepeatingForever() {
    // An end date or a positive occurrence count means the recurrence ends.
    return null == recurEndDate && 0 == recurOccurrences;
  }
  
  /** Updates the occurrence count and the end date of a recurring task. */
  public final void updateRecurrence(boolean stopAtEndDate) {
    if(!recurring) {
      return;
    }
    
    if(null == recurStartDate) {
      return;
    }
    
    // With an end date and stopAtEndDate, the count is lifted so only the end date ends the walk.
    if(null != recurEndDate && stopAtEndDate) {
      // stop recurrence when end date is reached
      recurOccurrences = Integer.MAX_VALUE;
    } 
      
    if(0 == recurOccurrences) {
      recurOccurrences = 10;
    }    
    
    Date date = recurStartDate;
    int count = 1;
        
    // check whether the start date itself matches the recurrence settings
    GregorianCalendar calendar = DateUtils.toMinuteCalendar(date);
    // If recurStartDate doesn't fit the pattern, the walk starts from the first real occurrence
    // after it.
    boolean curStartDateOK = false;
    
    if(recurType == 0) {
      if(0 == recurWeekMask || 0 != (recurWeekMask & dayBits[calendar.get(Calendar.DAY_OF_WEEK) - 1])) {
        curStartDateOK = true;
      }
    }
    else if(recurType == 1) {
      // weekly
      if(0 == recurWeekMask || recurRegenerate || 0 != (recurWeekMask & dayBits[calendar.get(Calendar.DAY_OF_WEEK) - 1])) {
        curStartDateOK = true;
      }
    } else if(recurType == 2) {
      // monthly
      if(recurRegenerate || calendar.get(Calendar.DAY_OF_MONTH) == Math.min(recurDayOfMonth, 
          calendar.getActualMaximum(Calendar.DAY_OF_MONTH))) {
        curStartDateOK = true;
      }
    } else if(recurType == 3) {      
      // day of week monthly
      GregorianCalendar firstDay = (GregorianCalendar) calendar.clone();
    
      GregorianCalendar result = nthWeekdayOfMonth(firstDay.get(Calendar.YEAR), firstDay.get(Calendar.MONTH), 
          recurInstance, recurWeekMask);
     
      if(result.equals(calendar)) {
        curStartDateOK = true;
      }     
    } else if(recurType == 5) {
      // yearly
      if(recurRegenerate) {
        curStartDateOK = true;
      } else {
        GregorianCalendar firstDay = (GregorianCalendar) calendar.clone();
        
        // move to the day of month in the recurrence month
        firstDay.set(Calendar.DAY_OF_MONTH, 1);
        firstDay.set(Calendar.MONTH, this.recurMonthOfYear - 1);
        int dayMax = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);        
        firstDay.set(Calendar.DAY_OF_MONTH, Math.min(this.recurDayOfMonth, dayMax));

        if(firstDay.equals(calendar)) {
          curStartDateOK = true;
        }          
      }      
    } else if(recurType == 6) {
      // day of week yearly
      GregorianCalendar firstDay = (GregorianCalendar) calendar.clone();
          
      firstDay.set(Calendar.DAY_OF_MONTH, 1);
      firstDay.set(Calendar.MONTH, this.recurMonthOfYear - 1);
      
      GregorianCalendar result = nthWeekdayOfMonth(firstDay.get(Calendar.YEAR), firstDay.get(Calendar.MONTH), 
          recurInstance, recurWeekMask);
     
      if(result.equals(calendar)) {
        curStartDateOK = true;
      }     
    }
    
    if(!curStartDateOK) {
      // nearest proper start date is safer
      date = nextOccurrence(date).getTime();
    }
            
    while(count < recurOccurrences) {
      Date nextDate = nextOccurrence(date).getTime();

      if(null != recurEndDate && nextDate.after(recurEndDate)) {
        if(!stopAtEndDate) {
          recurEndDate = date;
        }
        break;
      } 
      
      // Stops the walk at 1000 occurrences and records the next date as the end.
      if(count == 999) {
        recurEndDate = nextDate;
        break;
      }
      
      ++count;
      date = nextDate;
    }
    
    // With no end date, the last occurrence reached becomes the end date.
    if(null == recurEndDate) {
      recurEndDate = date;
    }
    recurOccurrences = count;
  }
  
  /** Loads the task fields from the cursor. If moveToFirst is true, closes the cursor and 
   * returns false if it is empty, otherwise calls moveToFirst() on it. If moveToFirst is false,
   * assumes the caller has already positioned the cursor.
   * 
   * @param cursor
   * @param moveToFirst Whether to call moveToFirst() on the cursor as well (true)
   * or assume the caller has already done so (false).
   * @return
   */
  public final boolean loadFromCursor(Cursor cursor, boolean moveToFirst) {
    if(moveToFirst) {
      // An empty cursor is closed here, so callers must not use it after a false result.
      if(0 == cursor.getCount()) {
        cursor.close();
        return false;
      }

      cursor.moveToFirst();
    }

    // Column indexes below follow the order of the projection array; index 0 is _id and is
    // skipped.
    resetRecurrence();

    body = cursor.getString(1);

    categories  = cursor.getString(2);

    // The helper name shows 0 stored millis read back as null.
    dateCompleted = DateUtils.dateOrNullFromMillis(cursor.getLong(3));

    dueDate = DateUtils.dateOrNullFromMillis(cursor.getLong(4));

    importance = cursor.getInt(5);

    percentComplete = cursor.getInt(6);

    reminderSet = 0 != cursor.getInt(7);

    long time = cursor.getLong(8);
    Date reminder;
    // Zero means no reminder.
    if(0 == time) {
      reminder = null;
    } else {
      // The stored millis are read as UTC, then the zone is switched to the local one before
      // taking the time.
      Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
      calendar.setTimeInMillis(time);
      calendar.setTimeZone(TimeZone.getDefault());
      reminder = calendar.getTime();
    }
    reminderTime = reminder;

    sensitivity = cursor.getInt(9);

    startDate = DateUtils.dateOrNullFromMillis(cursor.getLong(10));

    status = cursor.getInt(11);

    subject = cursor.getString(12);      

    recurring = 0 != cursor.getInt(13);

    recurDayOfMonth = cursor.getInt(14);

    recurWeekMask = cursor.getInt(15);

    recurDuration = cursor.getLong(16);

    recurInterval = cursor.getInt(17);

    recurInstance = cursor.getInt(18);

    recurMonthOfYear = cursor.getInt(19);

    recurOccurrences = cursor.getInt(20);

    recurEndDate = DateUtils.dateOrNullFromMillis(cursor.getLong(21));

    recurStartDate = DateUtils.dateOrNullFromMillis(cursor.getLong(22));

    recurType = cursor.getInt(23);

    recurRegenerate = 0 != cursor.getInt(24);

    parentId = cursor.getLong(25);
    order = cursor.getLong(26);

    modifiedTime = cursor.getLong(27);

    return true;
  }

  
  /** Moves the task to its next occurrence. If there is a start date, it is moved there and the
   * due date keeps its original day difference to it; otherwise the due date is moved there. A
   * reminder keeps its original number of days from the due date, or from the start date when
   * there is no due date.
   */
  public final void rescheduleDates() {
    Date nextStartDate, nextCompareToDate;    
    if(recurRegenerate) {
      // Regenerating tasks restart from today instead of the previous occurrence.
      nextStartDate = DateUtils.startOfToday();
    } else {
      // Falls back from start date to due date to recurrence start to now, then never goes before
      // recurStartDate.
      nextCompareToDate = startDate == null ? dueDate : startDate;
      nextCompareToDate = nextCompareToDate == null ? 
          recurStartDate : nextCompareToDate;
      nextCompareToDate = nextCompareToDate == null ? 
          new Date() : nextCompareToDate;

      // make sure the next occurrence date is not before the recurrence start date
      nextStartDate = recurStartDate == null ? 
          nextCompareToDate : nextCompareToDate.before(recurStartDate) ? 
              recurStartDate : nextCompareToDate;
    }
    
    // nextDate is null for unsupported recurrence types, which would throw below.
    GregorianCalendar nextDate = nextOccurrence(nextStartDate);
    if(startDate != null) {
      // day difference between start and due date carries over to the new instance
      int sdiff = 0;
      if(dueDate != null) {
        org.joda.time.LocalDate due = new org.joda.time.LocalDate(dueDate);
        org.joda.time.LocalDate start = new org.joda.time.LocalDate(startDate);
        // sdiff is due minus start in days; for example start on the 3rd and due on the 5th give
        // 2.
        org.joda.time.Days period = org.joda.time.Days.daysBetween(start, due);
        sdiff = period.getDays();        
      }
      
      int rdiff = 0;
      if(reminderTime != null) {
        // also calculate a reminder diff, from the start date when there is no due date
        rdiff = org.joda.time.Days.daysBetween(
            new org.joda.time.LocalDate(dueDate != null ? dueDate : startDate), 
            new org.joda.time.LocalDate(DateUtils.startOfDay(reminderTime))).getDays();
      }
      
      startDate = nextDate.getTime();
      if(dueDate != null) {
        dueDate = DateUtils.addDays(DateUtils.toCalendar(startDate), sdiff).getTime();
      }
      // also move reminder, preserving the number of days between due date and reminder time
      if(reminderTime != null) {
        // The reminder keeps its days from the due date and its own time of day, and is switched
        // on again.
        reminderTime = DateUtils.withTimeOf(
            DateUtils.addDays(DateUtils.toCalendar(dueDate != null ? dueDate : startDate), rdiff), reminderTime).getTime();
        reminderSet = true;
      }  
      
    } else {
      int rdiff = 0;
      if(dueDate != null && reminderTime != null) {
        rdiff = org.joda.time.Days.daysBetween(
            new org.joda.time.LocalDate(dueDate), new org.joda.time.LocalDate(DateUtils.startOfDay(reminderTime))).getDays();
      }

      dueDate = nextDate.getTime();
      
      // also move reminder, preserving the number of days between due date and reminder time
      if(reminderTime != null) {
        reminderTime = DateUtils.withTimeOf(
            DateUtils.addDays(DateUtils.toCalendar(dueDate), rdiff), reminderTime).getTime();
        reminderSet = true;
      }
    }
  }
  
  /**
   * The copy gets the current time as modifiedTime; categoryIds is not copied, and the Date objects
   * are shared, not cloned.
   */
  public final Task copy() {
    Task t = new Task();
    
    t.body = body;
    t.categories = categories;
    t.dateCompleted = dateCompleted;
    t.dueDate = dueDate;
    t.importance = importance;
    t.percentComplete = percentComplete;
    t.reminderSet = reminderSet;
    t.reminderTime = reminderTime;
    t.sensitivity = sensitivity;
    t.startDate = startDate;
    t.status = status;
    t.subject = subject;
    t.recurring = recurring;

    t.recurDayOfMonth = recurDayOfMonth;

    t.recurWeekMask = recurWeekMask; 

    t.recurDuration = recurDuration;

    t.recurInterval = recurInterval;

    t.recurInstance = recurInstance;

    t.recurMonthOfYear = recurMonthOfYear;

    t.recurOccurrences = recurOccurrences;

    t.recurEndDate = recurEndDate;

    t.recurStartDate = recurStartDate;

    t.recurType = recurType;

    t.recurRegenerate = recurRegenerate;

    t.parentId = parentId;
    t.order = order;
    
    t.modifiedTime = System.currentTimeMillis();
    
    return t;
  }

  /**
   * Index into dayBits of the lowest set day, Sunday first; returns 0 (Sunday) also when the mask
   * is empty.
   */
  public static int firstSetDayIndex(int dayMask) {
    for(int i = 0; i < dayBits.length; ++i) {
      if(0 != (dayBits[i] & dayMask)) {
        return i;
      }
    }
    return 0;
  }
  
  @Override
  public final Object clone() {
    return copy();
  }

  public final ContentValues toContentValues() {
    ContentValues values = new ContentValues();

    values.put("body", this.body);

    // Empty categories are stored as SQL NULL, not as an empty string.
    if(TextUtils.isEmpty(categories)) {
      values.putNull("categories");
    } else {
      values.put("categories", categories); 
    }

    if(dateCompleted == null) {
      values.putNull("datecompl");
    } else {
      values.put("datecompl", DateUtils.localFieldsToUtcDate(dateCompleted).getTime());
    }

    if(dueDate == null) {
      values.putNull("duedate");
    } else {
      values.put("duedate", DateUtils.localFieldsToUtcDate(dueDate).getTime());
    }

    values.put("importance", importance);

    values.put("isrecur", recurring ? 1 : 0);

    values.put("prccompl", percentComplete);

    values.put("rdofm", recurDayOfMonth);

    values.put("rdowm", recurWeekMask);

    values.put("rdura", recurDuration);

    values.put("remset", reminderSet ? 1 : 0);

    if(reminderTime == null) {
      values.putNull("remtime");
    } else {
      // The calendar is set from the Date and its zone changed afterwards, so the stored millis
      // are the Date's own.
      Calendar calendar = new GregorianCalendar();
      calendar.setTime(reminderTime);
      calendar.setTimeZone(TimeZone.getTimeZone("UTC"));

      values.put("remtime", calendar.getTime().getTime());
    }

    values.put("rinstanc", recurInstance);

    values.put("rinterv", recurInterval);

    values.put("rmoy", recurMonthOfYear);

    values.put("rocs", recurOccurrences);

    if(recurEndDate == null) {
      values.putNull("rpatendd");
    } else {
      values.put("rpatendd", DateUtils.localFieldsToUtcDate(recurEndDate).getTime());
    }

    if(recurStartDate == null) {
      values.putNull("rpatstad");
    } else {
      values.put("rpatstad", DateUtils.localFieldsToUtcDate(recurStartDate).getTime());
    }

    values.put("rtype", recurType);

    values.put("rreger", recurRegenerate ? 1 : 0);

    values.put("svity", sensitivity);

    if(startDate == null) {
      values.putNull("datestart");
    } else {
      values.put("datestart", DateUtils.localFieldsToUtcDate(startDate).getTime());
    }

    values.put("status", status);

    values.put("subject", subject);

    values.put("parid", parentId);

    values.put("ordr", order);
    
    return values;
  }

  /** Used from within the context of an activity. */
  public static Task loadTask(Context context, long id) {
    Cursor cursor = null;
    
    try {
      Uri uri = ContentUris.withAppendedId(TasksProvider.CONTENT_URI, id);
      
      cursor = context.getContentResolver().query(uri, projection, 
          null, null, null);
      // query may return null, which would throw here.
      if(0 == cursor.getCount()) {
        cursor.close();
        return null;
      }

      Task t = new Task();
      // loadFromCursor moves to the first row itself because moveToFirst is true.
      t.loadFromCursor(cursor, true);

      return t;
    } finally {
      if(null != cursor) {
        cursor.close();
      }
    }
  }

  public final HashMap<String, Object> toMap() {
    HashMap<String, Object> map = new HashMap<String, Object>();
    
    map.put("body", nullToEmpty(body));
    
    map.put("categories", nullToEmpty(categories));
    
    map.put("datecompleted", formatDate(dateCompleted));
    
    map.put("duedate", formatDate(dueDate));
    
    map.put("importance", importance);
    
    map.put("prccomplete", percentComplete);
    
    map.put("remset", reminderSet ? 1 : 0);
    
  	// Reminder keeps its time in minutes as UTC; the other dates go out as date-only strings.
  	map.put("remtime", reminderTime == null ? "" : DateUtils.formatIsoMinuteUtc(reminderTime));
    
    map.put("sensitivity", sensitivity);
    
    map.put("startdate", formatDate(startDate));
    
    map.put("status", status);
    
    map.put("subject", subject);

    map.put("isrecurring", recurring ? 1 : 0);
    
    map.put("rdayofmonth", recurDayOfMonth);
    
    map.put("rdayofweekmask", recurWeekMask);
    
    map.put("rduration", recurDuration);
    
    // A weekly Mon-Fri pattern with interval 0 is sent with interval 1.
    if(recurring && recurType == 1 && recurWeekMask == 0x3E && recurInterval == 0) {
      map.put("rinterval", 1);
    } else {
      map.put("rinterval", recurInterval);
    }
    
    map.put("rinstance", recurInstance);
    
    map.put("rmonthofyear", recurMonthOfYear);
    
    map.put("roccurences", recurOccurrences);
    
    map.put("renddate", formatDate(recurEndDate));
    
    map.put("rstartdate", formatDate(recurStartDate));
    
    map.put("rrecurrencetype", recurType);
    
    map.put("rregenerate", recurRegenerate ? 1 : 0);
    
    map.put("parid", parentId);
    
    map.put("order", order);

    return map;
  }
  
  @Override
  public final boolean equals(Object o) {
    if(!(o instanceof Task)) {
      return false;
    }
    
    Task t = (Task)o;
    String[] cats1, cats2;
    // Subjects compare after trimming; categories compare as sets of non-empty entries of the same
    // count, ignoring order. parentId, order and modifiedTime are not compared.
    if(DateUtils.equalStrings(body, t.body)
        && DateUtils.equalDates(dateCompleted, t.dateCompleted)   
        && DateUtils.equalDates(startDate, t.startDate)
        && DateUtils.equalDates(dueDate, t.dueDate)
        && DateUtils.equalDates(reminderTime, t.reminderTime)
        && DateUtils.equalStrings(DateUtils.trimOrEmpty(subject), DateUtils.trimOrEmpty(t.subject))
        && (cats1 = DateUtils.splitNonEmpty(categories, ";")).length == (cats2 = DateUtils.splitNonEmpty(t.categories, ";")).length
        && allContainedWithin(cats2, cats1)
        ) {
          if(!DateUtils.equalDates(recurStartDate, t.recurStartDate)
              || !DateUtils.equalDates(recurEndDate, t.recurEndDate)) {
            return false;
          }
          
          if(importance == t.importance
              && percentComplete == t.percentComplete
              && reminderSet == t.reminderSet
              && sensitivity == t.sensitivity
              && status == t.status
              && recurring == t.recurring
              && recurDayOfMonth == t.recurDayOfMonth
              && recurWeekMask == t.recurWeekMask
              && recurDuration == t.recurDuration
              && recurInterval == t.recurInterval
              && recurInstance == t.recurInstance
              && recurMonthOfYear == t.recurMonthOfYear
              && recurOccurrences == t.recurOccurrences
              && recurType == t.recurType
              && recurRegenerate == t.recurRegenerate) {
            return true;
          }
        }
    
    return false;
  }
  
  /**
   * True if every entry of cats1 is in cats2; duplicates are not counted.
   */
  private static boolean allContainedWithin(String[] cats1, String[] cats2) {
    Set<String> allOfCat2 = new HashSet<String>();
    allOfCat2.addAll(Arrays.asList(cats2));

    for(int i = 0, len = cats1.length; i < len; ++i) {
      if(!allOfCat2.contains(cats1[i])) {
        return false;
      }
    }
    return true;
  }

  public final boolean isCompleted() {
    return status == completedStatus;
  }
  
  private static String formatDate(Date date) {
    if(null == date) {
      return "";
    }
    // Only the date part is formatted; the time is always written as midnight.
    return new SimpleDateFormat("yyyy-MM-dd'T'00:00:00").format(date);
  }

  private static String nullToEmpty(String s) {
    return null == s ? "" : s;
  }  

  public static final String[] projection = new String[] { "_id", "body", "categories", 
    "datecompl", "duedate",
    "importance", "prccompl", "remset", "remtime", "svity", "datestart", "status", "subject", 
    "isrecur", "rdofm", "rdowm", "rdura", "rinterv", "rinstanc", "rmoy", "rocs", "rpatendd", "rpatstad", 
    "rtype", "rreger", "parid", "ordr", "mdate" };

}
