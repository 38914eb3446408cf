/*
 * Holds one device contact as flat string fields plus a photo byte array, and moves it between two
 * forms: a string-keyed map and the Android contacts provider. The map constructor reads the map
 * form and toMap produces it. load looks up a raw contact row by id, then readFromCursor walks
 * every data row of that raw contact and fills fields by MIME type and type column. Writing goes
 * the other way, one data row at a time: writeData and writeDataAt call upsertData, which updates
 * or deletes matching rows and returns 0 when the caller must insert a new row instead. Two date
 * helpers convert between a bare date and a date with a midnight time part.
 */
package cz.briretia.simple.sync;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.Relation;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class RawContact {
	/**
	 * Columns fetched for the raw contact row; readFromCursor finds _ID by name, so the order here
	 * does not matter to it.
	 */
	public static final String[] RAW_CONTACT_PROJECTION = { RawContacts._ID, RawContacts.VERSION };
	/**
	 * Raw image bytes, either decoded from the map's Base64 "photo" entry or taken from the Photo
	 * data row's DATA15 when photos are synced; null means no photo, and toMap then sends an empty
	 * string.
	 */
	byte[] photo;

	/**
	 * Fields stay null until set. readFromCursor stores an empty string for a column that is null
	 * in a row it reads, while a field with no matching data row stays null.
	 */
	public String title;
	public String firstName;
	public String middleName;
	public String lastName;
	public String suffix;
	public String companyName;
	public String yomiFirstName;
	public String yomiLastName;
	public String yomiCompany;
	public String jobTitle;
	public String department;
	public String officeLocation;
	public String email1;
	public String email2;
	public String email3;
	public String homePhone;
	public String mobilePhone;
	public String businessPhone;
	public String carPhone;
	public String faxWork;
	/**
	 * Home (h), other (o) and business (b) address parts, filled from StructuredPostal rows of
	 * type home, other and work.
	 */
	public String hCity;
	public String hState;
	public String hCountry;
	public String hZip;
	public String hStreet;
	
	public String oCity;
	public String oState;
	public String oCountry;
	public String oZip;
	public String oStreet;
	
	public String bCity;
	public String bState;
	public String bCountry;
	public String bZip;
	public String bStreet;
	/**
	 * Holds a time part when read from the provider, e.g. 1990-05-17T00:00:00; truncateToDate
	 * strips it back to the date.
	 */
	public String anniversary;
	public String birthday;

	public String body;
	public String categories;

	public String faxHome;
	public String pager;
	public String otherPhone;
	public String callbackPhone;
	public String companyMainPhone;
	public String isdnNumber;
	public String otherFax;
	public String radioNumber;
	public String telexNumber;
	public String ttyTtd;
	public String assistantPhone;
	
	public String webPage;
	
	// Set when read from the contacts provider
	public long rawContactId;
	
	public RawContact()
	{
		
	}
	/**
	 * Copies each field from the entry with the matching key, all lower-case except the three yomi
	 * keys, which are the same keys toMap writes. A missing key leaves the field null, and a value
	 * that is not a String makes its cast throw ClassCastException.
	 */
	public RawContact(HashMap<String,Object> contactDataFromDevice)
	{
		this.body = (String) contactDataFromDevice.get("body");
		this.birthday = (String) contactDataFromDevice.get("birthday");
		this.anniversary = (String) contactDataFromDevice.get("anniversary");
		this.bCity = (String) contactDataFromDevice.get("bcity");
		this.bCountry = (String) contactDataFromDevice.get("bcountry");
		this.bState = (String) contactDataFromDevice.get("bstate");
		this.bStreet = (String) contactDataFromDevice.get("bstreet");
		this.businessPhone = (String) contactDataFromDevice.get("businessphone");
		this.bZip = (String) contactDataFromDevice.get("bzip");
		this.carPhone = (String) contactDataFromDevice.get("carphone");
		this.categories = (String) contactDataFromDevice.get("categories");
		this.companyName = (String) contactDataFromDevice.get("companyname");
		this.email1 = (String) contactDataFromDevice.get("email1");
		this.email2 = (String) contactDataFromDevice.get("email2");
		this.email3 = (String) contactDataFromDevice.get("email3");
		this.firstName = (String) contactDataFromDevice.get("firstname");
		this.hCity = (String) contactDataFromDevice.get("hcity");
		this.hCountry = (String) contactDataFromDevice.get("hcountry");
		this.homePhone = (String) contactDataFromDevice.get("homephone");
		this.hState = (String) contactDataFromDevice.get("hstate");
		this.hStreet = (String) contactDataFromDevice.get("hstreet");
		this.hZip = (String) contactDataFromDevice.get("hzip");
		this.jobTitle = (String) contactDataFromDevice.get("jobtitle");
		this.lastName = (String) contactDataFromDevice.get("lastname");
		this.middleName = (String) contactDataFromDevice.get("middlename");
		this.mobilePhone = (String) contactDataFromDevice.get("mobilephone");
		this.suffix = (String) contactDataFromDevice.get("suffix");
		this.title = (String) contactDataFromDevice.get("title");
		this.faxWork = (String) contactDataFromDevice.get("faxwork");
		// The photo arrives as Base64 text; an absent or empty entry leaves photo null.
		this.photo=null;
		String photoBase64String = ((String)contactDataFromDevice.get("photo"));
		if(!TextUtils.isEmpty(photoBase64String))
		{
			try {
				// Base64.decode throws IllegalArgumentException on bad input, and because the
				// catch swallows it, the fields after the photo are still read.
				this.photo= Base64.decode(photoBase64String, Base64.NO_WRAP);
			} catch (Exception e) {
				// an undecodable photo is ignored
			}
		}
		this.oCity = (String) contactDataFromDevice.get("ocity");
		this.oCountry = (String) contactDataFromDevice.get("ocountry");
		this.oState = (String) contactDataFromDevice.get("ostate");
		this.oStreet = (String) contactDataFromDevice.get("ostreet");
		this.oZip = (String) contactDataFromDevice.get("ozip");
		this.faxHome = (String) contactDataFromDevice.get("faxhome");
        this.pager = (String) contactDataFromDevice.get("pager");
        
        this.otherPhone = (String) contactDataFromDevice.get("otherphone");
        this.callbackPhone = (String) contactDataFromDevice.get("callbackphone");
        this.companyMainPhone = (String) contactDataFromDevice.get("companymainphone");
        this.isdnNumber = (String) contactDataFromDevice.get("isdnnumber");
        this.otherFax = (String) contactDataFromDevice.get("otherfax");
        this.radioNumber = (String) contactDataFromDevice.get("radionumber");
        this.telexNumber = (String) contactDataFromDevice.get("telexnumber");
        this.ttyTtd = (String) contactDataFromDevice.get("ttyttd");
        this.assistantPhone = (String) contactDataFromDevice.get("assistantphone");
        this.department = (String) contactDataFromDevice.get("department");
        this.officeLocation = (String) contactDataFromDevice.get("officelocation");
        this.webPage = (String) contactDataFromDevice.get("webpage");
        this.partner = (String) contactDataFromDevice.get("partner");
	    this.yomiFirstName = (String) contactDataFromDevice.get("yomiFirstName");
        this.yomiLastName = (String) contactDataFromDevice.get("yomiLastName");
        this.yomiCompany = (String) contactDataFromDevice.get("yomiCompany");
	}
	public String partner;
	
	/**
	 * Turns a bare date into a date-time at midnight, e.g. "1990-05-17" (10 characters, no T)
	 * becomes "1990-05-17T00:00:00". Anything else, including "" and strings that already hold a
	 * T, is returned unchanged.
	 */
	private static String appendTimeIfDateOnly(String dateTime)
	{
		if(dateTime == null)
			return null;
		if(!dateTime.contains("T") && dateTime.length() == "yyyy-MM-dd".length())
			return dateTime + "T00:00:00";
		return dateTime;
	}
	
	/**
	 * Inverse of appendTimeIfDateOnly: a value whose T sits at index 10 is cut to its first ten
	 * characters, e.g. "1990-05-17T00:00:00" gives "1990-05-17". A value with no T, or with a T
	 * elsewhere, is returned as is, and null stays null.
	 */
	public static String truncateToDate(String dateTime)
	{
		if(dateTime == null)
			return null;
		int tIndex = dateTime.indexOf('T');
		if(tIndex == 10 /*yyyy-MM-dd*/)
			return dateTime.substring(0,10);
		return dateTime;
	}
		
	/**
	 * The cursor must hold the raw contact row, whose _ID is read; the data rows of that raw
	 * contact are then queried and read one by one. Returns false only for an empty cursor. Column
	 * indices below are offsets into the data projection, so index 2 is DATA1, index 3 is DATA2,
	 * and so on up to 16 for DATA15.
	 */
	private boolean readFromCursor(Context ctx, Cursor cursor, boolean syncPhotos)
	{
		// Counts phone rows per type so that only the first row of each type is used
		SparseIntArray phoneRepetition = new SparseIntArray();
		
		// An empty cursor is closed here and nothing is set, so rawContactId keeps its previous
		// value.
		if(cursor.getCount()==0)
		{
			cursor.close();
			return false;
		}
		cursor.moveToFirst();
		// Only the first row is used; its _ID selects the data rows queried below.
		rawContactId = cursor.getLong(cursor.getColumnIndex(RawContacts._ID));	
		
		Cursor data = null;
		try
		{
			data = ctx.getContentResolver().query(
					Data.CONTENT_URI, 
					new String[]{
							Data._ID,
							Data.MIMETYPE,
							Data.DATA1,
							Data.DATA2,
							Data.DATA3,
							Data.DATA4,
							Data.DATA5,
							Data.DATA6,
							Data.DATA7,
							Data.DATA8,
							Data.DATA9,
							Data.DATA10,
							Data.DATA11,
							Data.DATA12,
							Data.DATA13,
							Data.DATA14,
							Data.DATA15
					}, 
					Data.RAW_CONTACT_ID + "=?", 
					new String[]{String.valueOf(rawContactId)}, 
					null);
			
			
	    	// Rows of a kind not handled below are skipped. For every handled kind except phones,
	    	// a later row of the same type overwrites what an earlier row set.
	    	data.moveToFirst();
			while(!data.isAfterLast())
			{
				String dataMimeType=data.getString(1);

				// contact_event
				if(dataMimeType.equals(Event.CONTENT_ITEM_TYPE))
				{
					// DATA2 holds the event type and DATA1 the date, which is given a time part
					// when it is a bare date.
					if(data.getInt(3)==Event.TYPE_ANNIVERSARY)
						anniversary = appendTimeIfDateOnly(emptyIfNull(data.getString(2)));
					if(data.getInt(3)==Event.TYPE_BIRTHDAY)
						birthday = appendTimeIfDateOnly(emptyIfNull(data.getString(2)));
				}			
				// note
				if(dataMimeType.equals(Note.CONTENT_ITEM_TYPE))
					body = emptyIfNull(data.getString(2));
				// photo
				if(dataMimeType.equals(Photo.CONTENT_ITEM_TYPE))
				{
					// When photos are not synced, photo keeps whatever it held before.
					if(syncPhotos)
						photo = data.getBlob(16);
				}
				// name
				if(dataMimeType.equals(StructuredName.CONTENT_ITEM_TYPE))
				{
					// Name columns: DATA4 prefix goes to title, DATA2 given, DATA5 middle, DATA3
					// family and DATA6 suffix, with the phonetic given and family names taken from
					// DATA7 and DATA9.
					title = emptyIfNull(data.getString(5));
					firstName = emptyIfNull(data.getString(3));
					middleName = emptyIfNull(data.getString(6));
		        	lastName = emptyIfNull(data.getString(4));
		        	suffix = emptyIfNull(data.getString(7));
		        	yomiFirstName = emptyIfNull(data.getString(8));
				    yomiLastName = emptyIfNull(data.getString(10));
				}
				// organization
				if(dataMimeType.equals(Organization.CONTENT_ITEM_TYPE))
				{
					// Only work-type organisations, or rows whose type column is null, are read;
					// rows of other types are ignored.
					if(data.getInt(3) == Organization.TYPE_WORK || data.isNull(3))
					{
						companyName = emptyIfNull(data.getString(2));
						jobTitle = emptyIfNull(data.getString(5));
						department = emptyIfNull(data.getString(6));
						officeLocation = emptyIfNull(data.getString(10));
						yomiCompany=emptyIfNull(data.getString(9));
					}
				}
				// website
				if(dataMimeType.equals(Website.CONTENT_ITEM_TYPE))
				{
					// Only a website row of type other fills webPage; home pages and other website
					// types are skipped.
					if(data.getInt(3) == Website.TYPE_OTHER)
					{
						webPage = emptyIfNull(data.getString(2));
					}
				}
				// relation
				if(dataMimeType.equals(Relation.CONTENT_ITEM_TYPE))
				{
					if(data.getInt(3) == Relation.TYPE_SPOUSE)
					{
						partner = emptyIfNull(data.getString(2));
					}
				}
				// email
				if(dataMimeType.equals(Email.CONTENT_ITEM_TYPE))
				{
					// Home, work and other emails map to email1, email2 and email3; other email
					// types are dropped.
					if(data.getInt(3)==Email.TYPE_HOME)
						email1 = emptyIfNull(data.getString(2));
					if(data.getInt(3)==Email.TYPE_WORK)
						email2 = emptyIfNull(data.getString(2));
					if(data.getInt(3)==Email.TYPE_OTHER)
						email3 = emptyIfNull(data.getString(2));
				}
				// phone
				if(dataMimeType.equals(Phone.CONTENT_ITEM_TYPE))
				{
					// Counts rows per phone type, so dataIndex is 1 for the first row of a type
					// and higher after that. SparseIntArray.get returns 0 for a type not yet seen.
					// For example, two mobile rows give 1 then 2, and only the first sets
					// mobilePhone.
					int key = data.getInt(3);
					if(phoneRepetition.get(key)>0)
					{
						phoneRepetition.put(key, phoneRepetition.get(key)+1);
					}
					else
					{
						phoneRepetition.put(key, 1);
					}
					
					int dataIndex = phoneRepetition.get(data.getInt(3));
					
					switch(data.getInt(3)) 
					{
						case Phone.TYPE_HOME:
							if(dataIndex==1)
								homePhone = emptyIfNull(data.getString(2));
							break;
						case Phone.TYPE_MOBILE:
							if(dataIndex==1)
								mobilePhone = emptyIfNull(data.getString(2));
							break;
						case Phone.TYPE_WORK:
							if(dataIndex==1)
								businessPhone = emptyIfNull(data.getString(2));
							break;
						case Phone.TYPE_FAX_WORK:
							if(dataIndex==1)
								faxWork = emptyIfNull(data.getString(2));
							break;
						case Phone.TYPE_FAX_HOME:
							if(dataIndex==1)
								faxHome = emptyIfNull(data.getString(2));
							break;
						case Phone.TYPE_PAGER:
							if(dataIndex==1)
								pager = emptyIfNull(data.getString(2));
							break;
						case Phone.TYPE_OTHER:
							if(dataIndex==1)
								otherPhone = emptyIfNull(data.getString(2));
							break;
						case Phone.TYPE_CALLBACK:
							if(dataIndex==1)
								callbackPhone = emptyIfNull(data.getString(2));
							break;
						case Phone.TYPE_CAR:
							if(dataIndex==1)
								carPhone = emptyIfNull(data.getString(2));
							break;
						case Phone.TYPE_COMPANY_MAIN:
							if(dataIndex==1)
								companyMainPhone = emptyIfNull(data.getString(2));
							break;
						case Phone.TYPE_ISDN:
							if(dataIndex==1)
								isdnNumber = emptyIfNull(data.getString(2));
							break;
						case Phone.TYPE_OTHER_FAX:
							if(dataIndex==1)
								otherFax = emptyIfNull(data.getString(2));
							break;
						case Phone.TYPE_RADIO:
							if(dataIndex==1)
								radioNumber = emptyIfNull(data.getString(2));
							break;
						case Phone.TYPE_TELEX:
							if(dataIndex==1)
								telexNumber = emptyIfNull(data.getString(2));
							break;
						case Phone.TYPE_TTY_TDD:
							if(dataIndex==1)
								ttyTtd = emptyIfNull(data.getString(2));
							break;
						case Phone.TYPE_ASSISTANT:
							if(dataIndex==1)
								assistantPhone = emptyIfNull(data.getString(2));
							break;
						// Phone types without a field here, such as main or MMS, are ignored.
						default:
							break;
					}
				}
				// address
				if(dataMimeType.equals(StructuredPostal.CONTENT_ITEM_TYPE))
				{
					// Address columns are DATA4 street, DATA7 city, DATA8 region, DATA9 postcode
					// and DATA10 country; home, work and other rows fill the h, b and o fields.
					if(data.getInt(3)==StructuredPostal.TYPE_HOME)
					{
						hCity = emptyIfNull(data.getString(8));
						hState = emptyIfNull(data.getString(9));
						hCountry = emptyIfNull(data.getString(11));
						hZip = emptyIfNull(data.getString(10));
						hStreet = emptyIfNull(data.getString(5));
					}
					if(data.getInt(3)==StructuredPostal.TYPE_WORK)
					{
						bCity = emptyIfNull(data.getString(8));
						bState = emptyIfNull(data.getString(9));
						bCountry = emptyIfNull(data.getString(11));
						bZip = emptyIfNull(data.getString(10));
						bStreet = emptyIfNull(data.getString(5));
					}
					if(data.getInt(3)==StructuredPostal.TYPE_OTHER)
					{
						oCity = emptyIfNull(data.getString(8));
						oState = emptyIfNull(data.getString(9));
						oCountry = emptyIfNull(data.getString(11));
						oZip = emptyIfNull(data.getString(10));
						oStreet = emptyIfNull(data.getString(5));
					}
				}
				// categories
				if(dataMimeType.equals("vnd.android.cursor.dir/vnd.example.categories"))
				{
					// Rows of this custom MIME type carry the categories text in DATA1.
					categories = emptyIfNull(data.getString(2));
				}
				
				data.moveToNext();
			}
		}
		finally
		{
			// Runs even when reading a row throws, so the data cursor is always released.
			if(data != null)
				data.close();	
		}
		return true;
	}
	
	/**
	 * Returns null when no raw contact has this id; otherwise returns a RawContact filled by
	 * readFromCursor. The finally block closes the raw contact cursor on every path.
	 */
	public static RawContact load(Context ctx, long rawContactId, boolean syncPhotos)
	{
		Uri rawContactUri = ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawContactId);
	    Cursor cursor = null;
		try
		{
			cursor = ctx.getContentResolver().query(rawContactUri, RAW_CONTACT_PROJECTION, null, null, null);
			if(cursor.getCount()==0)
			{
				cursor.close();
				return null;
			}
			RawContact result = new RawContact();
			if(!result.readFromCursor(ctx, cursor, syncPhotos))
			{
				return null;
			} 
			return result;
		}
		finally
		{
			if(cursor != null)
				cursor.close();
		}
	}

	/**
	 * Maps both null and "" to null and returns any other string unchanged; the reverse of
	 * emptyIfNull.
	 */
	public static String nullIfEmpty(String input)
	{
		return TextUtils.isEmpty(input) ? null : input;
	}

	/**
	 * A position of -1 applies the write to all rows that match, not to one row.
	 */
	public static void writeData(Context ctx, long rawContactId, ContentValues data, String deviceContactDataName, int deviceContactDataValue)
	{
		writeDataAt(ctx, rawContactId, data, deviceContactDataName, deviceContactDataValue, -1);
	}
	
	/**
	 * The value the match column must have is passed on as text. A row is inserted only
	 * when upsertData reports that nothing matched.
	 */
	public static void writeDataAt(Context ctx, long rawContactId, ContentValues data, String deviceContactDataName, int deviceContactDataValue , int position)
	{
		long updated = upsertData(ctx, rawContactId, data, deviceContactDataName, String.valueOf(deviceContactDataValue), position);
		if (updated == 0)
		{
			// RAW_CONTACT_ID is put into the caller's own ContentValues, so the object passed in
			// carries it afterwards. MIMETYPE is still present because upsertData removed it only
			// from its copy, and the insert needs both values to attach the new row to the raw
			// contact.
			data.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
			ctx.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, data);
		}
	}
	
	/**
	 * Updates or deletes a row of the data table.
	 * 
	 * - deviceContactDataName = optional column that the row must match
	 * - deviceContactDataValue = the value that column must have
	 * - position = 1-based position among the matching rows, or not positive for all of them
	 * 
	 * Returns 1 if the rows were handled, 0 if the caller has to insert a new row.
	 */
	private static long upsertData(Context ctx, long rawContactId, ContentValues data, String deviceContactDataName, String deviceContactDataValue, int position)
	{
		// The MIME type is read before the copy is stripped, because it goes into the selection.
		// Removing MIMETYPE and RAW_CONTACT_ID from the copy keeps an update from rewriting the
		// row's kind or owner.
		String mimeType = data.getAsString(Data.MIMETYPE);
		ContentValues values = new ContentValues(data);
		if(values.containsKey(Data.MIMETYPE))
			values.remove(Data.MIMETYPE);
		if(values.containsKey(Data.RAW_CONTACT_ID))
			values.remove(Data.RAW_CONTACT_ID);
		
		// noData stays true only if every remaining value is null, not counting the match column
		// itself. For example, {DATA2=2, DATA1=null} with match column DATA2 counts as empty, so
		// the matching row is deleted rather than updated.
		boolean noData = true;
		for(Map.Entry<String, Object> entry : values.valueSet())
			if(entry.getValue() != null && (deviceContactDataName == null || !entry.getKey().equals(deviceContactDataName)))
				noData = false;
		
		String where;
		String[] selectionArgs;
		
		// Without a match column, every row of this MIME type on the raw contact is selected; with
		// one, the column name goes into the clause and its value into the arguments.
		if(deviceContactDataName == null)
		{
			where = Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?";
			selectionArgs = new String[]{ String.valueOf(rawContactId), mimeType };
		}
		else
		{
			where = Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + "=? AND " + deviceContactDataName + "=?";
			selectionArgs = new String[]{ String.valueOf(rawContactId), mimeType, deviceContactDataValue };
		}
		
		// A positive position picks the row at that 1-based position among the matches, ordered by
		// _ID. For example, with position 3, move(2) steps from the first row to the third.
		if (position > 0)
		{
			Cursor dataCursor = null;
			long dataIdLong = -1;
			try
			{
				dataCursor = ctx.getContentResolver().query(
						Data.CONTENT_URI,
						new String[]{Data._ID},
						where,
						selectionArgs,
						Data._ID);
				// An empty result leaves -1. When position is greater than 1, move returns false
				// if the target lies past the last row, e.g. position 3 with only two rows, and -1
				// remains.
				if(!dataCursor.moveToFirst())
					dataIdLong = -1;
				else if(position==1)
					dataIdLong = dataCursor.getLong(0);
				else if(dataCursor.move(position-1))
					dataIdLong = dataCursor.getLong(0);
				
				// Narrows the clause to that single row by adding its _ID as one more argument.
				if(dataIdLong!=-1){
					where += " AND " + Data._ID +"=?";
					List selectionArgsList=new ArrayList<String>();
					selectionArgsList.addAll(Arrays.asList(selectionArgs));
					selectionArgsList.add(Long.toString(dataIdLong));
					selectionArgs=(String[]) selectionArgsList.toArray(new String[0]);
				}
			}
			finally
			{
				if(dataCursor != null)
					dataCursor.close();
			}
			
			// No row at that position and something to write means nothing exists to update, so
			// returning 0 makes the caller insert. With empty data and no such row there is
			// nothing to delete.
			if(dataIdLong == -1)
				return noData ? 1 : 0;
		}
		
		// Deletes every row the clause selects: all matching rows when position is not positive,
		// or only the chosen row when a position picked one. Returning 1 tells the caller not to
		// insert.
		if(noData)
		{
			ctx.getContentResolver().delete(Data.CONTENT_URI, where, selectionArgs);
			return 1;
		}
		
		Cursor dataCursor = null;
		try
		{
			dataCursor = ctx.getContentResolver().query(
					Data.CONTENT_URI, 
					new String[]{
							Data._ID,
							Data.MIMETYPE,
							Data.DATA1,
							Data.DATA2,
							Data.DATA3,
							Data.DATA4,
							Data.DATA5,
							Data.DATA6,
							Data.DATA7,
							Data.DATA8,
							Data.DATA9,
							Data.DATA10,
							Data.DATA11,
							Data.DATA12,
							Data.DATA13,
							Data.DATA14,
							Data.DATA15
					}, 
					where, 
					selectionArgs, 
					null);
			// Nothing matched, so 0 tells writeDataAt to insert a new row; the finally block still
			// closes the cursor.
			if(dataCursor.getCount()==0)
				 return 0;
		}
		finally
		{
			if(dataCursor != null)
				dataCursor.close();
		}
		
		
		// With no position, every matching row gets the same values. Changing more than one row is
		// logged as an error but still reported as 1.
		int updated = ctx.getContentResolver().update(Data.CONTENT_URI, values, where, selectionArgs);
		if(updated > 1)
			Log.e("LocalSync", "failure, updated more than 1 data row");
		return 1;
	}
	
	/**
	 * Builds the map form with the same keys the map constructor reads. Null fields become "", so
	 * no entry is null. The photo is Base64-encoded with the DEFAULT flag, which breaks long
	 * output into lines.
	 */
	public final HashMap<String,Object> toMap()
	{
		HashMap<String,Object> toServerMap = new HashMap<String,Object>();

		toServerMap.put("body",emptyIfNull(body));
		toServerMap.put("anniversary",emptyIfNull(anniversary));
		toServerMap.put("birthday",emptyIfNull(birthday));

		toServerMap.put("title",emptyIfNull(title));
		toServerMap.put("firstname",emptyIfNull(firstName));
		toServerMap.put("middlename",emptyIfNull(middleName));
		toServerMap.put("lastname",emptyIfNull(lastName));
		toServerMap.put("suffix",emptyIfNull(suffix));

		toServerMap.put("companyname",emptyIfNull(companyName));
		toServerMap.put("jobtitle",emptyIfNull(jobTitle));

		toServerMap.put("email1",emptyIfNull(email1));
		toServerMap.put("email2",emptyIfNull(email2));
		toServerMap.put("email3",emptyIfNull(email3));

		toServerMap.put("businessphone",emptyIfNull(businessPhone));
		toServerMap.put("carphone",emptyIfNull(carPhone));
		toServerMap.put("homephone",emptyIfNull(homePhone));
		toServerMap.put("mobilephone",emptyIfNull(mobilePhone));

		toServerMap.put("hcity",emptyIfNull(hCity));
		toServerMap.put("hstate",emptyIfNull(hState));
		toServerMap.put("hcountry",emptyIfNull(hCountry));
		toServerMap.put("hzip",emptyIfNull(hZip));
		toServerMap.put("hstreet",emptyIfNull(hStreet));

		toServerMap.put("bcity",emptyIfNull(bCity));
		toServerMap.put("bstate",emptyIfNull(bState));
		toServerMap.put("bcountry",emptyIfNull(bCountry));
		toServerMap.put("bzip",emptyIfNull(bZip));
		toServerMap.put("bstreet",emptyIfNull(bStreet));
       
		toServerMap.put("categories",emptyIfNull(categories));
		
		toServerMap.put("photo", photo == null ? "" : Base64.encodeToString(photo, Base64.DEFAULT));
		
		toServerMap.put("faxwork",emptyIfNull(faxWork));

        toServerMap.put("ocity",emptyIfNull(oCity));
        toServerMap.put("ostate",emptyIfNull(oState));
        toServerMap.put("ocountry",emptyIfNull(oCountry));
        toServerMap.put("ozip",emptyIfNull(oZip));
        toServerMap.put("ostreet",emptyIfNull(oStreet));
        
        toServerMap.put("faxhome",emptyIfNull(faxHome));
        toServerMap.put("pager",emptyIfNull(pager));

        toServerMap.put("otherphone",emptyIfNull(otherPhone));
        toServerMap.put("callbackphone",emptyIfNull(callbackPhone));
        toServerMap.put("companymainphone",emptyIfNull(companyMainPhone));
        toServerMap.put("isdnnumber",emptyIfNull(isdnNumber));
        toServerMap.put("otherfax",emptyIfNull(otherFax));
        toServerMap.put("radionumber",emptyIfNull(radioNumber));
        toServerMap.put("telexnumber",emptyIfNull(telexNumber));
        toServerMap.put("ttyttd",emptyIfNull(ttyTtd));
        toServerMap.put("assistantphone",emptyIfNull(assistantPhone));
        toServerMap.put("department",emptyIfNull(department));
        toServerMap.put("officelocation",emptyIfNull(officeLocation));
        toServerMap.put("webpage",emptyIfNull(webPage));
        toServerMap.put("partner",emptyIfNull(partner));
        toServerMap.put("yomiFirstName",emptyIfNull(yomiFirstName));
        toServerMap.put("yomiLastName",emptyIfNull(yomiLastName));
        toServerMap.put("yomiCompany",emptyIfNull(yomiCompany));
        
		return toServerMap;
	}	
	
	/**
	 * Used when reading data rows and in toMap, so that the stored and sent strings are not null.
	 */
	private static String emptyIfNull(String input)
	{
		return input == null ? "" : input;
	}


}
