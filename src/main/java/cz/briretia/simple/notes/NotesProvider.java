/*
 * Serves the notes table through a ContentProvider: a URI ending in notes addresses all notes,
 * notes/<id> addresses one note, and any other URI throws IllegalArgumentException. Insert and
 * update derive the title column from the start of the text and default the modification date to
 * now, so callers only supply text and categories. Queries register their cursor for notification
 * on the requested URI, and every write sends a change notification after it completes.
 */
package cz.briretia.simple.notes;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import cz.briretia.util.StringUtils;

import java.util.HashMap;

public class NotesProvider extends ContentProvider {

	public static final String TABLENAME = "notes";
	public static final String TITLE = "title";
	public static final String MDATE = "mdate";
	public static final String CATS = "cats";
	public static final String TEXT = "text";
	
	/**
	 * Created in onCreate and used by every operation, which opens the database when needed.
	 */
	private NotesDbHelper dbHelper;
	
	private static final int MULTIPLE_NOTES = 1;
	private static final int SINGLE_NOTE = 2;

	private static final UriMatcher uriMatcher;
	private static HashMap<String, String> projectionMap;
	
	static {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI("cz.briretia.simple.providers.notesprovider", "notes", MULTIPLE_NOTES);
		// # matches digits only, so a URI such as notes/abc falls to NO_MATCH and the operations
		// throw.
		uriMatcher.addURI("cz.briretia.simple.providers.notesprovider", "notes/#", SINGLE_NOTE);
		
		// Only these five columns can be requested through query, because SQLiteQueryBuilder
		// rejects a projection column that is missing from the map.
		projectionMap = new HashMap<String, String>();
		projectionMap.put(BaseColumns._ID, BaseColumns._ID);
		projectionMap.put(TITLE, TITLE);
		projectionMap.put(MDATE, MDATE);
		projectionMap.put(CATS, CATS);
		projectionMap.put(TEXT, TEXT);
	}
	
	public static final Uri CONTENT_URI = Uri.parse("content://cz.briretia.simple.providers.notesprovider/notes");
	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		int count;
		switch (uriMatcher.match(uri)) {
		case MULTIPLE_NOTES:
			// For all notes the caller's selection is used unchanged, and a null selection deletes
			// every row.
			count = db.delete(TABLENAME, selection, selectionArgs);
			break;
		case SINGLE_NOTE:
			String noteId = uri.getPathSegments().get(1);
			// The id is joined with the caller's selection in parentheses, so notes/5 with cats=?
			// becomes _id=5 AND (cats=?), and selectionArgs still bind only that selection's ?
			// marks.
			count = db.delete(TABLENAME, BaseColumns._ID + "=" + noteId
					+ (!TextUtils.isEmpty(selection) ? " AND "
							+ "(" + selection + ')' : ""), selectionArgs);
			break;
			
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		
		// Observers of the given URI are notified even when count is 0.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		switch (uriMatcher.match(uri)) {
		case MULTIPLE_NOTES:
			return "vnd.android.cursor.dir/vnd.example.notes";
		case SINGLE_NOTE:
			return "vnd.android.cursor.item/vnd.example.note";
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		// Validate the requested uri 
        if (uriMatcher.match(uri) != MULTIPLE_NOTES) { 
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        
        // Input checking
        ContentValues values;
        if (initialValues != null) {
        	// The values are copied, so the title and date added below do not change the caller's
        	// object.
        	values = new ContentValues(initialValues);
        }
        else {
        	values = new ContentValues();
        }
        
        // The title is always derived from the beginning of the text,
        // the modification date defaults to now
        String title = "";
        if (values.containsKey(TEXT)) {
        	String te = values.getAsString(TEXT).trim();
        	// The title is taken from at most the first 40 characters of the trimmed text, to
        	// which StringUtils.firstLine is then applied; a note without TEXT gets an empty
        	// title.
        	te = te.substring(0, Math.min(40, te.length()));
        	title = StringUtils.firstLine(te); 
        }
        // An MDATE supplied by the caller is kept.
        if (!values.containsKey(MDATE)) {
        	values.put(MDATE, System.currentTimeMillis());
        }
        values.put(TITLE, title);
        
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// "text" is the null column hack, so that an empty row can be inserted
		long rowId = db.insert(TABLENAME, TEXT, values);
		// SQLiteDatabase.insert returns -1 on failure, which leads to the SQLException below.
		if (rowId > 0) {
			Uri noteUri = ContentUris.withAppendedId(CONTENT_URI, rowId);	
			// Only the new row's URI is notified; cursors watching notes still hear it, because
			// cursor notification covers URIs below the watched one.
			getContext().getContentResolver().notifyChange(noteUri, null);
			return noteUri;
		}
		throw new SQLException("Failed to insert row into " + uri);
	}

	@Override
	public boolean onCreate() {
		dbHelper = new NotesDbHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(TABLENAME);
	
		switch (uriMatcher.match(uri)) {
		case MULTIPLE_NOTES:
			// Both cases apply projectionMap, so a null projection selects all the mapped columns.
			qb.setProjectionMap(projectionMap);
			break;
		case SINGLE_NOTE:
			qb.setProjectionMap(projectionMap);
			// The id condition goes into the builder's own WHERE, which the builder then combines
			// with the caller's selection.
			qb.appendWhere(BaseColumns._ID + "=" + uri.getPathSegments().get(1));
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
		// The cursor watches the requested URI, so the notifyChange calls from the write methods
		// tell it about changes.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		
		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int count;
		
		// An update that leaves TEXT out keeps the stored title and still moves the modification
		// date to now.
		String title = "";
        if (values.containsKey(TEXT)) {
        	String te = values.getAsString(TEXT).trim();
        	te = te.substring(0, Math.min(40, te.length()));
        	title = StringUtils.firstLine(te); 
        	// Unlike insert, this method works on the caller's values object itself, so that
        	// object gains TITLE here and MDATE below.
        	values.put(TITLE, title);
        }
        
        if (!values.containsKey(MDATE)) {
        	values.put(MDATE, System.currentTimeMillis());
        }
        
		
		switch (uriMatcher.match(uri)) {
		case MULTIPLE_NOTES:
			// For MULTIPLE_NOTES, every row that the selection matches gets the same title and
			// date.
			count = db.update(TABLENAME, values, selection, selectionArgs);
			break;
		case SINGLE_NOTE:
			String noteId = uri.getPathSegments().get(1);
			count = db.update(TABLENAME, values, BaseColumns._ID + "=" + noteId
					+ (!TextUtils.isEmpty(selection) ? " AND "
							+ "(" + selection + ')' : ""), selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		
		// Notifies on the URI passed in, even when no row changed.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

}
