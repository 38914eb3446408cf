/*
 * Mirrors the device raw contacts of one account with a LocalSyncClient peer. Outgoing changes are
 * queued by queueChange into a SyncBatch and sent in groups of 20, and flushPending sends the
 * rest; beginSync must run first because it creates that batch. saveItem pulls a remote contact
 * and rewrites its data rows locally, getRemoteId sends a local contact out, and deleteLocal
 * removes one. Local queries and deletes are scoped by accountType and accountName, or, when
 * accountType is null, by rows whose account type is NULL.
 */
package cz.briretia.simple.sync;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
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

import cz.briretia.simple.localsync.ContactItem;
import cz.briretia.simple.localsync.LocalSyncClient;
import cz.briretia.simple.localsync.NoteKey;

import java.util.HashSet;
import java.util.Set;

/**
 * Adapter pro stahovani kontaktu.
 * 
 */
public final class ContactSyncAdapter extends ItemSync
{
    /**
     * Column 0 is the raw contact _ID and column 1 its VERSION; getLocalIds and getModifiedDate
     * read them by these positions.
     */
    public static final String[] RAW_CONTACT_PROJECTION;
    /**
     * Indexes column 1 of RAW_CONTACT_PROJECTION, which is RawContacts.VERSION.
     */
    private static final int IDX_DATE = 1;
    /**
     * Null until beginSync runs; each beginSync replaces it, and items still pending in the
     * previous batch are not sent.
     */
    SyncBatch batch;
    /**
     * Public and mutable. Setting accountType to null switches the queries and deletes here to
     * account-less rows matched with ACCOUNT_TYPE IS NULL, and saveItem then inserts new raw
     * contacts with a null account.
     */
    public String accountType = "cz.briretia.simple.sync";
    public String accountName = "Local Sync";

    /**
     * accountId is handed to ItemSync; this class does not read it directly.
     */
    public ContactSyncAdapter(Context context, long accountId)
    {
        super(context, accountId);
    }

    /* (non-Javadoc)
     * @see cz.briretia.simple.sync.ItemSync#beginSync(cz.briretia.simple.localsync.LocalSyncClient, long)
     */
    @Override
    public boolean beginSync(LocalSyncClient syncer, long syncId)
    {
        // Always returns true. The syncer and syncId given here are the ones every later flush
        // uses, not the ones passed to queueChange.
        batch = new SyncBatch(this, syncer, syncId);
        return true;
    }

    /* (non-Javadoc)
     * @see cz.briretia.simple.sync.ItemSync#flushPending()
     */
    @Override
    public int flushPending()
    {
        // Returns 0 when the batch was empty or was sent, and -1 when insertContacts threw; in
        // that case SyncBatch keeps the items pending for a later flush.
        if (batch.flush()) {
            return 0;
        }
        return -1;
    }

    /* (non-Javadoc)
     * @see cz.briretia.simple.sync.ItemSync#queryLocal()
     */
    @Override
    public Cursor queryLocal()
    {
        // pokud nemame ucet, nejsou dostupne raw contacty. Musime tedy
        // najit vsechny, jejichz ucet je null.
        final String selection;
        final Uri uri;
        // With no account type, rows are matched by the selection ACCOUNT_TYPE IS NULL rather than
        // by account parameters on the URI.
        if (accountType == null) {
            // vymazat mazane kontakty
            Uri filterUri = RawContacts.CONTENT_URI.buildUpon()
                .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER,
                    "true").build();
            // Rows the provider has only marked deleted=1 are purged first. CALLER_IS_SYNCADAPTER
            // makes this delete permanent rather than another soft delete, so those rows drop out
            // of the query below.
            context.getContentResolver().delete(filterUri,
                "deleted=? AND " + RawContacts.ACCOUNT_TYPE + " IS NULL",
                new String[] { "1" });
            // a normalnim zpusobem
            uri = RawContacts.CONTENT_URI;
            selection = RawContacts.ACCOUNT_TYPE + " IS NULL";

        } else {// jinak normalne podle nazvu uctu
            // vymazat mazane kontakty
            Uri filterUri = RawContacts.CONTENT_URI.buildUpon().appendQueryParameter(
                RawContacts.ACCOUNT_TYPE, accountType).appendQueryParameter(
                RawContacts.ACCOUNT_NAME, accountName).appendQueryParameter(
                ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
            // Same purge, scoped by the account parameters on the URI.
            context.getContentResolver().delete(filterUri, "deleted=?", new String[] { "1" });
            // a normalnim zpusobem
            uri = RawContacts.CONTENT_URI.buildUpon().appendQueryParameter(RawContacts.ACCOUNT_TYPE,
                accountType).appendQueryParameter(RawContacts.ACCOUNT_NAME, accountName).build();
            selection = null;
        }
        // The caller owns the returned cursor and must close it; it holds _ID and VERSION for each
        // matching raw contact.
        return context.getContentResolver().query(uri, RAW_CONTACT_PROJECTION, selection, null,
            null /* sortOrder */);
    }
    
    /**
     * Ziska mnozinu vsech lokalnich Id.
     * 
     * @return Set všech lokálních id.
     */
    @Override
    public Set<Long> getLocalIds()
    {
        Set<Long> local = new HashSet<Long>();
        Cursor cursor = null;
        try {
            final Uri uri;
            final String selection;
            if (accountType == null) {
                uri = RawContacts.CONTENT_URI;
                selection = RawContacts.ACCOUNT_TYPE + " IS NULL";
            } else {// jinak normalne podle nazvu uctu
                uri = RawContacts.CONTENT_URI.buildUpon().appendQueryParameter(RawContacts.ACCOUNT_TYPE,
                    accountType).appendQueryParameter(RawContacts.ACCOUNT_NAME, accountName).build();
                selection = null;
            }
            // Uses the same scoping as queryLocal, but without first purging rows marked deleted.
            cursor = context.getContentResolver().query(uri, RAW_CONTACT_PROJECTION, selection,
                null, null);
            // isAfterLast is true for an empty cursor, so the loop is skipped and an empty set is
            // returned.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                // Column 0 is _ID, so this collects raw contact ids.
                long rawContactId = cursor.getLong(0);
                local.add(Long.valueOf(rawContactId));
                cursor.moveToNext();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return local;
    }

    /* (non-Javadoc)
     * @see cz.briretia.simple.sync.ItemSync#getModifiedDate(long)
     */
    @Override
    public long getModifiedDate(long id)
    {
        // Stays 0 when no raw contact has this id.
        long lastModified = 0;
        Uri itemUri = ContentUris.withAppendedId(RawContacts.CONTENT_URI, id);
        Cursor cur = context.getContentResolver().query(itemUri, RAW_CONTACT_PROJECTION, null,
            null, null /* sortOrder */);
        // Checking the count first avoids reading column 1 from an empty cursor.
        if (cur.getCount() > 0) {
            cur.moveToFirst();
            // Reads the VERSION column, which the contacts provider raises on each change to the
            // raw contact, so it serves as a change marker rather than a time.
            lastModified = cur.getLong(IDX_DATE);
        }
        cur.close();
        return lastModified;
    }

    /* (non-Javadoc)
     * @see cz.briretia.simple.sync.ItemSync#queueChange(cz.briretia.simple.localsync.LocalSyncClient, long, long)
     */
    @Override
    public int queueChange(LocalSyncClient syncer, long syncId, long localId)
    {
        // Each change is converted to a ContactItem at once; only the sending is deferred to the
        // batch.
        RawContact rc = RawContact.load(context, localId, false);
        ContactItem item = new ContactItem(localId, rc);
        batch.pending.add(item);
        // odeslat, az se nahromadi dost zmen
        if (batch.pending.size() >= 20 ? batch.flush() : true) {
            return 0;
        }
        return -1;
    }

    /* (non-Javadoc)
     * @see cz.briretia.simple.sync.ItemSync#pushItem(cz.briretia.simple.localsync.LocalSyncClient, long, cz.briretia.simple.localsync.NoteKey)
     */
    @Override
    public boolean pushItem(LocalSyncClient syncer, long syncId, NoteKey key)
    {
        // Delegates entirely to the syncer's deleteContact with this key; no local rows are
        // touched here.
        return syncer.deleteContact(syncId, key);
    }

    /* (non-Javadoc)
     * @see cz.briretia.simple.sync.ItemSync#saveItem(cz.briretia.simple.localsync.LocalSyncClient, long, cz.briretia.simple.localsync.NoteKey)
     */
    @Override
    public long saveItem(LocalSyncClient syncer, long syncId, NoteKey key)
    {
        // Returns -1 without touching local data when the syncer has no contact for key.remoteId.
        RawContact rc = syncer.getContact(syncId, key.remoteId);
        if (rc == null) {
            return -1;
        }
        // key.id is the local raw contact id for this remote record; a value of zero or less makes
        // the code below insert a new raw contact.
        rc.rawContactId = key.id;

        // pokud je rawcontact bez lokalniho id, tak jej vytvorime
        RawContact precteno = null;
        if (rc.rawContactId > 0) {
            precteno = RawContact.load(context, rc.rawContactId, true);
            // A mapped id whose raw contact no longer loads is treated as new, so the contact is
            // recreated rather than having data rows written for a missing raw contact.
            if (precteno == null) {
                rc.rawContactId = 0;
            }
        }
        if (rc.rawContactId <= 0) {
            ContentValues values = new ContentValues();
            values.put(RawContacts.ACCOUNT_TYPE, accountType);
            values.put(RawContacts.ACCOUNT_NAME, accountName);
            // The new row carries only the account columns; parseId takes the numeric last path
            // segment of the returned URI as the new id.
            Uri insertedUri = context.getContentResolver().insert(RawContacts.CONTENT_URI, values);
            rc.rawContactId = ContentUris.parseId(insertedUri);
        }

        // nahradit obsah zaznamu dle vlastniho contactu
        final ContentValues values = new ContentValues();

        // birthday a anniversary
        values.put(Data.MIMETYPE, Event.CONTENT_ITEM_TYPE);
        // Dates pass through truncateToDate and then nullIfEmpty. Anniversary and birthday share
        // the Event mimetype and differ only in DATA2, which is also passed to writeData as a
        // column and value pair.
        values.put(Event.DATA1, RawContact.nullIfEmpty(RawContact.truncateToDate(rc.anniversary)));
        values.put(Event.DATA2, Event.TYPE_ANNIVERSARY);
        RawContact.writeData(context, rc.rawContactId,values, Event.DATA2, Event.TYPE_ANNIVERSARY);
        // One ContentValues is reused for every data kind and cleared before each, so no column
        // from one kind carries into the next.
        values.clear();
        values.put(Data.MIMETYPE, Event.CONTENT_ITEM_TYPE);
        values.put(Event.DATA1, RawContact.nullIfEmpty(RawContact.truncateToDate(rc.birthday)));
        values.put(Event.DATA2, Event.TYPE_BIRTHDAY);
        RawContact.writeData(context, rc.rawContactId, values, Event.DATA2, Event.TYPE_BIRTHDAY);

        // note
        values.clear();
        values.put(Data.MIMETYPE, Note.CONTENT_ITEM_TYPE);
        values.put(Note.DATA1, RawContact.nullIfEmpty(rc.body));
        // Kinds with only one row per contact here, such as note, name, categories and photo, are
        // written with null and 0 instead of a type column.
        RawContact.writeData(context, rc.rawContactId, values, null, 0);

        // name
        values.clear();
        values.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        // StructuredName columns: DATA2 is given name, DATA3 family name, DATA4 prefix, DATA5
        // middle name, DATA6 suffix, DATA7 phonetic given name and DATA9 phonetic family name.
        // rc.title is stored as the prefix.
        values.put(StructuredName.DATA2, RawContact.nullIfEmpty(rc.firstName));
        values.put(StructuredName.DATA5, RawContact.nullIfEmpty(rc.middleName));
        values.put(StructuredName.DATA3, RawContact.nullIfEmpty(rc.lastName));
        values.put(StructuredName.DATA4, RawContact.nullIfEmpty(rc.title));
        values.put(StructuredName.DATA6, RawContact.nullIfEmpty(rc.suffix));
        values.put(StructuredName.DATA7, RawContact.nullIfEmpty(rc.yomiFirstName));
        values.put(StructuredName.DATA9, RawContact.nullIfEmpty(rc.yomiLastName));
        RawContact.writeData(context, rc.rawContactId, values, null, 0);

        // organization
        values.clear();
        values.put(Data.MIMETYPE, Organization.CONTENT_ITEM_TYPE);
        // Organization columns: DATA1 is company, DATA4 job title, DATA5 department, DATA8
        // phonetic company name and DATA9 office location. The row is always typed TYPE_WORK.
        values.put(Organization.DATA2, Organization.TYPE_WORK);
        values.put(Organization.DATA1, RawContact.nullIfEmpty(rc.companyName));
        values.put(Organization.DATA4, RawContact.nullIfEmpty(rc.jobTitle));
        values.put(Organization.DATA5, RawContact.nullIfEmpty(rc.department));
        values.put(Organization.DATA9, RawContact.nullIfEmpty(rc.officeLocation));
        values.put(Organization.DATA8, RawContact.nullIfEmpty(rc.yomiCompany));
        RawContact.writeData(context, rc.rawContactId, values, Organization.DATA2,
            Organization.TYPE_WORK);

        // website
        values.clear();
        values.put(Data.MIMETYPE, Website.CONTENT_ITEM_TYPE);
        values.put(Website.DATA2, Website.TYPE_OTHER);
        // The web page and the partner each map to a single row typed with a fixed constant.
        values.put(Website.DATA1, RawContact.nullIfEmpty(rc.webPage));
        RawContact
            .writeData(context, rc.rawContactId, values, Website.DATA2, Website.TYPE_OTHER);

        // relation
        values.clear();
        values.put(Data.MIMETYPE, Relation.CONTENT_ITEM_TYPE);
        values.put(Relation.DATA2, Relation.TYPE_SPOUSE);
        values.put(Relation.DATA1, RawContact.nullIfEmpty(rc.partner));
        RawContact.writeData(context, rc.rawContactId, values, Relation.DATA2, Relation.TYPE_SPOUSE);

        // emails
        values.clear();
        // The three email fields map by position: email1 to TYPE_HOME, email2 to TYPE_WORK and
        // email3 to TYPE_OTHER.
        values.put(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);
        values.put(Email.DATA2, Email.TYPE_HOME);
        values.put(Email.DATA1, RawContact.nullIfEmpty(rc.email1));
        RawContact.writeData(context, rc.rawContactId, values, Email.DATA2, Email.TYPE_HOME);

        values.clear();
        values.put(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);
        values.put(Email.DATA2, Email.TYPE_WORK);
        values.put(Email.DATA1, RawContact.nullIfEmpty(rc.email2));
        RawContact.writeData(context, rc.rawContactId, values, Email.DATA2, Email.TYPE_WORK);

        values.clear();
        values.put(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);
        values.put(Email.DATA2, Email.TYPE_OTHER);
        values.put(Email.DATA1, RawContact.nullIfEmpty(rc.email3));
        RawContact.writeData(context, rc.rawContactId, values, Email.DATA2, Email.TYPE_OTHER);

        // phones
        values.clear();
        // Sixteen phone fields follow, each mapped to a different Phone type, so each remote field
        // and each local type correspond one to one.
        values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        values.put(Phone.DATA2, Phone.TYPE_HOME);
        values.put(Phone.DATA1, RawContact.nullIfEmpty(rc.homePhone));
        // The extra argument 1 is passed only for phone rows; what it does is defined in
        // RawContact.writeDataAt (position among the matching rows).
        RawContact.writeDataAt(context, rc.rawContactId, values, Phone.DATA2, Phone.TYPE_HOME, 1);

        values.clear();
        values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        values.put(Phone.DATA2, Phone.TYPE_CAR);
        values.put(Phone.DATA1, RawContact.nullIfEmpty(rc.carPhone));
        RawContact.writeDataAt(context, rc.rawContactId, values, Phone.DATA2, Phone.TYPE_CAR, 1);

        values.clear();
        values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        values.put(Phone.DATA2, Phone.TYPE_WORK);
        values.put(Phone.DATA1, RawContact.nullIfEmpty(rc.businessPhone));
        RawContact.writeDataAt(context, rc.rawContactId, values, Phone.DATA2, Phone.TYPE_WORK, 1);

        values.clear();
        values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        values.put(Phone.DATA2, Phone.TYPE_MOBILE);
        values.put(Phone.DATA1, RawContact.nullIfEmpty(rc.mobilePhone));
        RawContact.writeDataAt(context, rc.rawContactId, values, Phone.DATA2, Phone.TYPE_MOBILE, 1);

        values.clear();
        values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        values.put(Phone.DATA2, Phone.TYPE_FAX_WORK);
        values.put(Phone.DATA1, RawContact.nullIfEmpty(rc.faxWork));
        RawContact.writeDataAt(context, rc.rawContactId, values, Phone.DATA2, Phone.TYPE_FAX_WORK, 1);

        values.clear();
        values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        values.put(Phone.DATA2, Phone.TYPE_FAX_HOME);
        values.put(Phone.DATA1, RawContact.nullIfEmpty(rc.faxHome));
        RawContact.writeDataAt(context, rc.rawContactId, values, Phone.DATA2, Phone.TYPE_FAX_HOME, 1);

        values.clear();
        values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        values.put(Phone.DATA2, Phone.TYPE_PAGER);
        values.put(Phone.DATA1, RawContact.nullIfEmpty(rc.pager));
        RawContact.writeDataAt(context, rc.rawContactId, values, Phone.DATA2, Phone.TYPE_PAGER, 1);

        values.clear();
        values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        values.put(Phone.DATA2, Phone.TYPE_OTHER);
        values.put(Phone.DATA1, RawContact.nullIfEmpty(rc.otherPhone));
        RawContact.writeDataAt(context, rc.rawContactId, values, Phone.DATA2, Phone.TYPE_OTHER, 1);

        values.clear();
        values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        values.put(Phone.DATA2, Phone.TYPE_CALLBACK);
        values.put(Phone.DATA1, RawContact.nullIfEmpty(rc.callbackPhone));
        RawContact.writeDataAt(context, rc.rawContactId, values, Phone.DATA2, Phone.TYPE_CALLBACK, 1);

        values.clear();
        values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        values.put(Phone.DATA2, Phone.TYPE_COMPANY_MAIN);
        values.put(Phone.DATA1, RawContact.nullIfEmpty(rc.companyMainPhone));
        RawContact.writeDataAt(context, rc.rawContactId, values, Phone.DATA2, Phone.TYPE_COMPANY_MAIN,
            1);

        values.clear();
        values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        values.put(Phone.DATA2, Phone.TYPE_ISDN);
        values.put(Phone.DATA1, RawContact.nullIfEmpty(rc.isdnNumber));
        RawContact.writeDataAt(context, rc.rawContactId, values, Phone.DATA2, Phone.TYPE_ISDN, 1);

        values.clear();
        values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        values.put(Phone.DATA2, Phone.TYPE_OTHER_FAX);
        values.put(Phone.DATA1, RawContact.nullIfEmpty(rc.otherFax));
        RawContact.writeDataAt(context, rc.rawContactId, values, Phone.DATA2, Phone.TYPE_OTHER_FAX, 1);

        values.clear();
        values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        values.put(Phone.DATA2, Phone.TYPE_RADIO);
        values.put(Phone.DATA1, RawContact.nullIfEmpty(rc.radioNumber));
        RawContact.writeDataAt(context, rc.rawContactId, values, Phone.DATA2, Phone.TYPE_RADIO, 1);

        values.clear();
        values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        values.put(Phone.DATA2, Phone.TYPE_TELEX);
        values.put(Phone.DATA1, RawContact.nullIfEmpty(rc.telexNumber));
        RawContact.writeDataAt(context, rc.rawContactId, values, Phone.DATA2, Phone.TYPE_TELEX, 1);

        values.clear();
        values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        values.put(Phone.DATA2, Phone.TYPE_TTY_TDD);
        values.put(Phone.DATA1, RawContact.nullIfEmpty(rc.ttyTtd));
        RawContact.writeDataAt(context, rc.rawContactId, values, Phone.DATA2, Phone.TYPE_TTY_TDD, 1);

        values.clear();
        values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        values.put(Phone.DATA2, Phone.TYPE_ASSISTANT);
        values.put(Phone.DATA1, RawContact.nullIfEmpty(rc.assistantPhone));
        RawContact.writeDataAt(context, rc.rawContactId, values, Phone.DATA2, Phone.TYPE_ASSISTANT, 1);

        // adresy
        values.clear();
        // The three postal addresses use the prefixes h, b and o for TYPE_HOME, TYPE_WORK and
        // TYPE_OTHER. DATA4 is street, DATA7 city, DATA8 region, DATA9 postcode and DATA10
        // country.
        values.put(Data.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE);
        values.put(StructuredPostal.DATA2, StructuredPostal.TYPE_HOME);
        values.put(StructuredPostal.DATA7, RawContact.nullIfEmpty(rc.hCity));
        values.put(StructuredPostal.DATA8, RawContact.nullIfEmpty(rc.hState));
        values.put(StructuredPostal.DATA10, RawContact.nullIfEmpty(rc.hCountry));
        values.put(StructuredPostal.DATA9, RawContact.nullIfEmpty(rc.hZip));
        values.put(StructuredPostal.DATA4, RawContact.nullIfEmpty(rc.hStreet));
        RawContact.writeData(context, rc.rawContactId, values, StructuredPostal.DATA2,
            StructuredPostal.TYPE_HOME);

        values.clear();
        values.put(Data.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE);
        values.put(StructuredPostal.DATA2, StructuredPostal.TYPE_WORK);
        values.put(StructuredPostal.DATA7, RawContact.nullIfEmpty(rc.bCity));
        values.put(StructuredPostal.DATA8, RawContact.nullIfEmpty(rc.bState));
        values.put(StructuredPostal.DATA10, RawContact.nullIfEmpty(rc.bCountry));
        values.put(StructuredPostal.DATA9, RawContact.nullIfEmpty(rc.bZip));
        values.put(StructuredPostal.DATA4, RawContact.nullIfEmpty(rc.bStreet));
        RawContact.writeData(context, rc.rawContactId, values, StructuredPostal.DATA2,
            StructuredPostal.TYPE_WORK);

        values.clear();
        values.put(Data.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE);
        values.put(StructuredPostal.DATA2, StructuredPostal.TYPE_OTHER);
        values.put(StructuredPostal.DATA7, RawContact.nullIfEmpty(rc.oCity));
        values.put(StructuredPostal.DATA8, RawContact.nullIfEmpty(rc.oState));
        values.put(StructuredPostal.DATA10, RawContact.nullIfEmpty(rc.oCountry));
        values.put(StructuredPostal.DATA9, RawContact.nullIfEmpty(rc.oZip));
        values.put(StructuredPostal.DATA4, RawContact.nullIfEmpty(rc.oStreet));
        RawContact.writeData(context, rc.rawContactId, values, StructuredPostal.DATA2,
            StructuredPostal.TYPE_OTHER);

        // ulozeni kategorii
        values.clear();
        // Categories are kept in DATA1 of a row with a custom mimetype rather than a standard
        // contacts kind.
        values.put(RawContacts.Data.MIMETYPE, "vnd.android.cursor.dir/vnd.example.categories");
        values.put(RawContacts.Data.DATA1, RawContact.nullIfEmpty(rc.categories));
        RawContact.writeData(context, rc.rawContactId, values, null, 0);

        // ulozeni fotky.
        // fotku jsme ulozili jen v pripade, ze stary kontakt neexistuje
        // nebo ma nulovou fotku
        if (precteno == null || (precteno != null && precteno.photo == null)) {
            // The photo is written only for a newly created contact or for an existing one whose
            // loaded photo is null, so this method never replaces a photo already on the device
            // with the remote one.
            values.clear();
            values.put(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
            values.put(Photo.DATA15, rc.photo);
            RawContact.writeData(context, rc.rawContactId, values, null, 0);
        }

        // Returns the local raw contact id, which differs from key.id when the contact was
        // inserted or recreated above.
        return rc.rawContactId;
    }

    /* (non-Javadoc)
     * @see cz.briretia.simple.sync.ItemSync#getRemoteId(cz.briretia.simple.localsync.LocalSyncClient, long, cz.briretia.simple.localsync.NoteKey)
     */
    @Override
    public String getRemoteId(LocalSyncClient syncer, long syncId, NoteKey key)
    {
        // Returns null when the local raw contact cannot be loaded; otherwise returns the string
        // that setContact gives back for this key.
        RawContact r = RawContact.load(context, key.id, true);
        if (r == null) {
            return null;
        }
        return syncer.setContact(syncId, key, r);
    }

    /* (non-Javadoc)
     * @see cz.briretia.simple.sync.ItemSync#deleteLocal(cz.briretia.simple.localsync.NoteKey)
     */
    @Override
    public void deleteLocal(NoteKey key)
    {
        final Uri uri;
        final String where;
        final String[] params;

        if (accountType == null) {
            // CALLER_IS_SYNCADAPTER makes the delete permanent. Combining _ID with ACCOUNT_TYPE IS
            // NULL keeps it from removing a row that belongs to an account.
            uri = RawContacts.CONTENT_URI.buildUpon().appendQueryParameter(
                ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
            where = RawContacts._ID + "=? AND " + RawContacts.ACCOUNT_TYPE + " IS NULL";
            params = new String[] { String.valueOf(key.id) };
        } else {// jinak normalne podle nazvu uctu
            // Here the account parameters on the URI limit the delete to the configured account,
            // and _ID picks the single row.
            uri = RawContacts.CONTENT_URI.buildUpon().appendQueryParameter(RawContacts.ACCOUNT_TYPE,
                accountType).appendQueryParameter(RawContacts.ACCOUNT_NAME, accountName)
                .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
            where = RawContacts._ID + "=?";
            params = new String[] { String.valueOf(key.id) };
        }

        // The returned row count is ignored.
        context.getContentResolver().delete(uri, where, params);
    }

    /* (non-Javadoc)
     * @see cz.briretia.simple.sync.ItemSync#getType()
     */
    @Override
    public int getType()
    {
        return 4;
    }

    static {
        RAW_CONTACT_PROJECTION = new String[] { BaseColumns._ID, RawContacts.VERSION };
    }

}
