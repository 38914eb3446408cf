/*
 * Exposes four SQLite tables (syncstations, syncsettings, synclog and dirs) as a content provider,
 * with static helpers that wrap the resolver calls. Each table is reachable by a collection URI or
 * a numeric-id URI. The id forms of stations, logs and dirs add an _id condition to the caller's
 * selection. Each successful delete, insert and update notifies the resolver on the URI it
 * handled, and query ties its cursor to its URI, so watching cursors and loaders are told to
 * reload. getUid keeps one generated identifier in syncsettings and creates it on first request
 * under syncLock.
 */
package cz.briretia.simple.sync;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Random;

public class SyncDb extends ContentProvider {
	
	/**
	 * Serialises getUid so that two callers can't both find no row and insert two identifiers.
	 */
	protected static Object syncLock = new Object();
    
    public static final Uri stationsUri = Uri.parse("content://cz.briretia.simple.providers.syncprovider/syncstations");
    public static final Uri settingsUri = Uri.parse("content://cz.briretia.simple.providers.syncprovider/syncsettings");
    public static final Uri logUri = Uri.parse("content://cz.briretia.simple.providers.syncprovider/synclog");
    public static final Uri dirsUri = Uri.parse("content://cz.briretia.simple.providers.syncprovider/dirs");
   
    private SyncDbHelper dbHelper;
    
    /**
     * Match codes: each odd value is a collection URI, and the next even value is the same table
     * addressed by row id.
     */
    private static final int STATIONS = 1;
    private static final int STATION_ID = 2;
    private static final int SETTING = 3;
    private static final int SETTING_ID = 4;
    private static final int LOGS = 5;
    private static final int LOG_ID = 6;
    private static final int DIRS = 7;
    private static final int DIR_ID = 8;
    
    /**
     * NO_MATCH makes match return -1 for unregistered URIs, which every switch sends to its
     * default branch and an IllegalArgumentException.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);    
    
    static {
    	uriMatcher.addURI("cz.briretia.simple.providers.syncprovider", "syncstations", STATIONS);
    	// The # wildcard matches digits only, so the id segment later joined into SQL text is
    	// numeric. For example, syncstations/12 matches but syncstations/abc does not.
    	uriMatcher.addURI("cz.briretia.simple.providers.syncprovider", "syncstations/#", STATION_ID);
    	uriMatcher.addURI("cz.briretia.simple.providers.syncprovider", "syncsettings", SETTING);
    	uriMatcher.addURI("cz.briretia.simple.providers.syncprovider", "syncsettings/#", SETTING_ID);
    	uriMatcher.addURI("cz.briretia.simple.providers.syncprovider", "synclog", LOGS);
    	uriMatcher.addURI("cz.briretia.simple.providers.syncprovider", "synclog/#", LOG_ID);
    	uriMatcher.addURI("cz.briretia.simple.providers.syncprovider", "dirs", DIRS);
    	uriMatcher.addURI("cz.briretia.simple.providers.syncprovider", "dirs/#", DIR_ID);
    }
    
    /**
     * Identity maps naming the columns a query may request from each table; SQLiteQueryBuilder
     * rejects a requested column that is absent from the chosen map.
     */
    private static HashMap<String, String> stationsProjection;
    private static HashMap<String, String> settingsProjection;
    private static HashMap<String, String> logProjection;
    private static HashMap<String, String> dirsProjection;
    
    static {
    	stationsProjection = new HashMap<String, String>();
    	stationsProjection.put("_id", "_id");
    	stationsProjection.put("uid", "uid");
    	stationsProjection.put("host", "host");
    	stationsProjection.put("port", "port");
    	stationsProjection.put("mname", "mname");
    	stationsProjection.put("lsync", "lsync");
    	stationsProjection.put("enabled", "enabled");
    	stationsProjection.put("conflwin", "conflwin");
    	stationsProjection.put("syncena", "syncena");
    	stationsProjection.put("status", "status");
    	
    	// Settings expose only uid, so a settings query can ask for no other column.
    	settingsProjection = new HashMap<String, String>();
    	settingsProjection.put("uid", "uid");
    	
    	logProjection = new HashMap<String, String>();
    	logProjection.put("_id", "_id");
    	logProjection.put("type", "type");
    	logProjection.put("iid", "iid");
    	logProjection.put("mdate", "mdate");
    	logProjection.put("fid", "fid");
    	logProjection.put("act", "act");
    	logProjection.put("accid", "accid");
    	logProjection.put("fldr", "fldr");
    	
    	dirsProjection = new HashMap<String, String>();
    	dirsProjection.put("_id", "_id");
    	dirsProjection.put("dir", "dir");
    	dirsProjection.put("typ", "typ");
    	dirsProjection.put("staid", "staid");
    }
    
    
    /**
     * Empties the stations, log and dirs tables through the provider; the generated uid in
     * syncsettings is kept.
     */
    public static void clearSyncData(Context context) {
    	context.getContentResolver().delete(stationsUri, null, null);
    	context.getContentResolver().delete(logUri, null, null);
    	context.getContentResolver().delete(dirsUri, null, null);
    }

    public static int updateStations(Context context, ContentValues values, String selection, String[] selectionArgs) {
    	// -1 makes updateStation target the whole table rather than one row.
    	return updateStation(context, values, selection, selectionArgs, -1);
    }
    
    public static int updateStation(Context context, ContentValues values, String selection, String[] selectionArgs, long id) {
    		// An id of -1 selects the collection URI and any other value selects the row URI. For
    		// example, 5 gives syncstations/5, whose update is limited to _id=5 plus the caller's
    		// selection.
    		Uri uri;
    		if(id != -1)
    			uri = ContentUris.withAppendedId(stationsUri, id);
    		else
    			uri = stationsUri;
    		return context.getContentResolver().update(uri, values, selection, selectionArgs);
    	
    }
    
    public static long insertLogEntry(Context context, ContentValues values) {
		// The provider answers a log insert with a URI ending in the new row id: synclog/42 parses
		// to 42.
		return Long.parseLong(context.getContentResolver().insert(logUri, values).getLastPathSegment());	
	}
    
    public static int updateLogs(Context context, ContentValues values, String selection, String[] selectionArgs) {
    	return updateLog(context, values, selection, selectionArgs, -1);
    }

    public static int updateDir(Context context, ContentValues values, long id) {
		// Updates one directory row, or every row when id is -1, with no extra selection.
		Uri uri;
		if(id != -1)
			uri = ContentUris.withAppendedId(dirsUri, id);
		else
			uri = dirsUri;
		return context.getContentResolver().update(uri, values, null, null);
    }
    
    public static int updateLog(Context context, ContentValues values, String selection, String[] selectionArgs, long id) {
    		Uri uri;
    		if(id != -1)
    			uri = ContentUris.withAppendedId(logUri, id);
    		else
    			uri = logUri;
    		return context.getContentResolver().update(uri, values, selection, selectionArgs);
    }

    public static int deleteLog(Context context, long id) {
        return context.getContentResolver().delete(ContentUris.withAppendedId(logUri, id), null, null);
    }
    
    public static int deleteLogs(Context context, String selection, String[] selectionArgs) {
        return context.getContentResolver().delete(logUri, selection, selectionArgs);
    }

    public static Cursor queryStations(Context context, String[]projection, String selection, String[] selectionArgs) {
    	return queryStation(context, projection, selection, selectionArgs, -1);			    			    	
    }

    public static Cursor queryStation(Context context, String[] projection, String selection, String[] selectionArgs, long id) {
    	// Unlike updateStation, any id of 0 or less selects the whole table, so both 0 and -1
    	// query all stations.
    	Uri uri;
    	if(id > 0)
    		uri = ContentUris.withAppendedId(stationsUri, id);
    	else
    		uri = stationsUri;
    	return context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
    }
    
    public static long insertStation(Context context, ContentValues values) {
		return Long.parseLong(context.getContentResolver().insert(stationsUri, values).getLastPathSegment());		
	}
    
    public static int deleteStation(Context context, long id) {
    	return context.getContentResolver().delete(ContentUris.withAppendedId(stationsUri, id), null, null);
    }

    public static long insertDir(Context context, ContentValues values) {
		return Long.parseLong(context.getContentResolver().insert(dirsUri, values).getLastPathSegment());	
	}

    public static int deleteDir(Context context, long id) {
        return context.getContentResolver().delete(ContentUris.withAppendedId(dirsUri, id), null, null);
    }

    public static String getUid(Context context) {
		// Returns the stored identifier, generating and storing it on the first call; the lock
		// covers both the check and the insert.
		synchronized (syncLock) {
			Cursor cursor = null;
			try {
				cursor = context.getContentResolver().query(settingsUri, new String[] { "uid" }, null, null, null);
				String strUid;				
				// With no settings row yet, the uid is the platform ANDROID_ID (or nothing when it
				// is null) followed by ten random decimal digits from a clock-seeded Random. With
				// a null ID, the uid is just the ten digits, e.g. 4812093375.
				if(cursor.getCount() == 0) {
					String seed = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
					if(seed == null)
						seed = "";
					Random rng = new Random(System.currentTimeMillis());								
					for(int i = 0; i < 10; i++) {
						seed += String.valueOf(rng.nextInt(10));
					}
					strUid = seed;					
					ContentValues settingsVal = new ContentValues();
					settingsVal.put("uid", strUid);
					context.getContentResolver().insert(settingsUri, settingsVal);
				} else {
					// When rows exist, the first row's uid is returned and any further rows are
					// ignored.
					cursor.moveToFirst();
					strUid = cursor.getString(0);
				}									
				return strUid;
			} finally {
				// The cursor is closed on every path, including when the insert throws.
				if(cursor != null)
					cursor.close();
			}		
		}
		
	}
    
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
    	SQLiteDatabase db = dbHelper.getWritableDatabase();
    	int count;
    	String whereClause;
    	// Id URIs delete by _id, ANDed with the caller's selection when one is given. Collection
    	// URIs and both settings forms use the caller's selection unchanged.
    	switch(uriMatcher.match(uri)) {
   			case STATION_ID:
   				String sid = uri.getPathSegments().get(1);
   				// For example, syncstations/7 with selection host=? gives _id=7 AND (host=?). The
   				// parentheses keep an OR inside the selection from escaping the _id condition. An
   				// empty selection gives just _id=7.
   				whereClause = "_id" + "=" + sid + (!TextUtils.isEmpty(selection) ? " AND (" + selection
   						+ ')' : "");
   				count = db.delete("syncstations", whereClause, selectionArgs);
   				break;
        	case STATIONS:
        		count = db.delete("syncstations", selection, selectionArgs);
        		break;
        	case SETTING_ID:
        		count = db.delete("syncsettings", selection, selectionArgs);
        		break;
        	case SETTING:
        		count = db.delete("syncsettings", selection, selectionArgs);
        		break;
        	case LOG_ID:
        		sid = uri.getPathSegments().get(1);
        		whereClause = "_id" + "=" + sid + (!TextUtils.isEmpty(selection) ? " AND (" + selection
        						+ ')' : "");
        		count = db.delete("synclog", whereClause, selectionArgs);
        		break;
        	case LOGS: 
        		count = db.delete("synclog", selection, selectionArgs);
        		break;
        	case DIR_ID:
        		sid = uri.getPathSegments().get(1);
        		whereClause = "_id" + "=" + sid + (!TextUtils.isEmpty(selection) ? " AND (" + selection
        						+ ')' : "");
        		count = db.delete("dirs", whereClause, selectionArgs);
        		break;
        	case DIRS: 
        		count = db.delete("dirs", selection, selectionArgs);
        		break;
        	default:
        		throw new IllegalArgumentException("Unknown URI " + uri);                
        }
        // Sent after every matched delete, even when count is 0.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
    	// Collection URIs map to vnd.android.cursor.dir types and id URIs to
    	// vnd.android.cursor.item types, one pair per table.
    	switch(uriMatcher.match(uri)) {
    	case STATIONS:
    		return "vnd.android.cursor.dir/vnd.briretia.syncstations";
    	case STATION_ID:
    		return "vnd.android.cursor.item/vnd.briretia.syncstation";
    	case DIRS:
    		return "vnd.android.cursor.dir/vnd.briretia.dirs";
    	case DIR_ID:
    		return "vnd.android.cursor.item/vnd.briretia.dir";
    	case LOGS:    		
    		return "vnd.android.cursor.dir/vnd.briretia.synclogs";
    	case LOG_ID:
    		return "vnd.android.cursor.item/vnd.briretia.synclog";    		
    	case SETTING:
    		return "vnd.android.cursor.dir/vnd.briretia.syncsettings";
    	case SETTING_ID:
    		return "vnd.android.cursor.item/vnd.briretia.syncsetting";    	  
    	default:
            throw new IllegalArgumentException("Unknown URI " + uri);
    	}
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
    	 long rowId;
    	// Only collection URIs insert; an id URI reaches the default branch and throws.
    	switch(uriMatcher.match(uri)) {
    	
    		case STATIONS:            	
           // host is the null-column hack, so an empty ContentValues still inserts a row with host
           // null. SQLiteDatabase.insert returns -1 on failure, which the check below turns into
           // an SQLException.
           rowId = dbHelper.getWritableDatabase().insert(
                        "syncstations", "host", initialValues);
           if (rowId > 0) {
               Uri stUri = ContentUris.withAppendedId(stationsUri, rowId);
               // Notifies on the new row's URI; a cursor whose notification URI is syncstations
               // hears it too, since descendants are included.
               getContext().getContentResolver().notifyChange(stUri, null);
               return stUri;
           }
           throw new SQLException("Failed to insert row into " + uri);
           
    		case LOGS:
    			// Same pattern as stations, with type as the null-column hack and synclog/<rowId>
    			// as the result.
    			rowId = dbHelper.getWritableDatabase().insert("synclog", "type", initialValues);
    			if(rowId > 0) {
    				Uri logUri = ContentUris.withAppendedId(SyncDb.logUri, rowId);
    				getContext().getContentResolver().notifyChange(logUri, null);
    				return logUri;
    			}
    			throw new SQLException("Failed to insert row into " + uri);
    			
    		case DIRS:
    			rowId = dbHelper.getWritableDatabase().insert("dirs", "dir", initialValues);
    			if(rowId > 0) {
    				Uri dirUri = ContentUris.withAppendedId(dirsUri, rowId);
    				getContext().getContentResolver().notifyChange(dirUri, null);
    				return dirUri;
    			}
    			throw new SQLException("Failed to insert row into " + uri);
    			
    		case SETTING:
    			rowId = dbHelper.getWritableDatabase().insert("syncsettings", "uid", initialValues);
    			// This branch returns syncsettings/1 and notifies on that URI whatever rowId the
    			// insert produced.
    			Uri settingsUri = ContentUris.withAppendedId(SyncDb.settingsUri, 1);
    			getContext().getContentResolver().notifyChange(settingsUri, null);
    			return settingsUri;
    		default:
    			throw new IllegalArgumentException("Unknown URI " + uri);
    	}                
    }

    @Override
    public boolean onCreate() {
    	 // Only builds the helper; each provider call asks it for a database when it runs.
    	 this.dbHelper = new SyncDbHelper(this.getContext());
    	 return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
    	SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
    	//setup table
    	switch(uriMatcher.match(uri)) {
    		case STATION_ID:
    		case STATIONS:
    			qb.setTables("syncstations");
    			break;
    		case SETTING_ID:
    		case SETTING:
    			qb.setTables("syncsettings");
    			break;
    		case LOG_ID:
    		case LOGS:
    			qb.setTables("synclog");
    			break;
    		case DIR_ID:
    		case DIRS:
    			qb.setTables("dirs");
    			break;
    		default:
               throw new IllegalArgumentException("Unknown URI " + uri);
    	}    	   	
    	
    	//setup projection         
		switch(uriMatcher.match(uri)) {    		
    		case STATION_ID:    			
    			qb.setProjectionMap(stationsProjection);
    			// SQLiteQueryBuilder ANDs appendWhere with the caller's selection. For example,
    			// dirs/3 with staid=? returns only row 3, and only if it belongs to that station.
    			qb.appendWhere("_id" + "=" + uri.getPathSegments().get(1));
    			break;
    		case STATIONS:
    			qb.setProjectionMap(stationsProjection);
    			break;	
    		case SETTING:
    			qb.setProjectionMap(settingsProjection);
    			break;
    		// The settings id form adds no _id filter and returns the same rows as the collection.
    		case SETTING_ID:
    			qb.setProjectionMap(settingsProjection);
    			break;
    		case LOGS:
    			qb.setProjectionMap(logProjection);
    			break;
    		case LOG_ID:
    			qb.setProjectionMap(logProjection);
    			qb.appendWhere("_id" + "=" + uri.getPathSegments().get(1));
    			break;
    		case DIRS:
    			qb.setProjectionMap(dirsProjection);
    			break;
    		case DIR_ID:
    			qb.setProjectionMap(dirsProjection);
    			qb.appendWhere("_id" + "=" + uri.getPathSegments().get(1));
    			break;
    		default:
                 throw new IllegalArgumentException("Unknown URI " + uri);    		
		}    	
       SQLiteDatabase db = dbHelper.getReadableDatabase();
       Cursor resultCursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
       // Tying the cursor to this URI lets a later notifyChange on it, or on a row below it, reach
       // observers such as DirCursorLoader's ForceLoadContentObserver.
       resultCursor.setNotificationUri(getContext().getContentResolver(), uri);
       return resultCursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    	SQLiteDatabase db = dbHelper.getWritableDatabase();
    	int count;
    	String whereClause;
    	// Mirrors delete: id URIs of stations, logs and dirs combine _id with the selection, and
    	// both settings forms update by selection alone.
    	switch(uriMatcher.match(uri)) {
    		case STATION_ID:
    			String sid = uri.getPathSegments().get(1);
    			whereClause = "_id" + "=" + sid + (!TextUtils.isEmpty(selection) ? " AND (" + selection
    							+ ')' : "");
    			count = db.update("syncstations", values, whereClause, selectionArgs);
    			break;
    		case STATIONS: 
    			count = db.update("syncstations", values, selection, selectionArgs);
    			break;
    		case LOG_ID:
    			sid = uri.getPathSegments().get(1);
    			whereClause = "_id" + "=" + sid + (!TextUtils.isEmpty(selection) ? " AND (" + selection
    					+ ')' : "");
    			count = db.update("synclog", values, whereClause, selectionArgs);
    			break;
    		case LOGS: 
    			count = db.update("synclog", values, selection, selectionArgs);
    			break;
    		case DIR_ID:
    			sid = uri.getPathSegments().get(1);
    			whereClause = "_id" + "=" + sid + (!TextUtils.isEmpty(selection) ? " AND (" + selection
    					+ ')' : "");
    			count = db.update("dirs", values, whereClause, selectionArgs);
    			break;
    		case DIRS: 
    			count = db.update("dirs", values, selection, selectionArgs);
    			break;
    		case SETTING: 
    			count = db.update("syncsettings", values, selection, selectionArgs);
    			break;
    		case SETTING_ID: 
    			count = db.update("syncsettings", values, selection, selectionArgs);
    			break;
    		default:
            throw new IllegalArgumentException("Unknown URI " + uri);
    	}
    	// Observers are notified after every matched update, even when no row changed.
    	getContext().getContentResolver().notifyChange(uri, null);
    	return count;
    }
    
    public static Cursor queryLogs(Context context, String[] projection, String selection, String[] selectionArgs) {
    	// Queries the whole log collection with no sort order.
    	return context.getContentResolver().query(logUri, projection, selection, selectionArgs, null);
    }
    
    public static Cursor queryDirs(Context context, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    	// sortOrder becomes the ORDER BY clause; "dir" sorts by directory path.
    	return context.getContentResolver().query(dirsUri, projection, selection, selectionArgs, sortOrder);
    }

}
