package cz.briretia.simple.sync;

import cz.briretia.simple.localsync.ContactItem;
import cz.briretia.simple.localsync.LocalSyncClient;

import java.util.ArrayList;

// "fronta" na zmeny kontaktu, aby se vsechny nevkladaly nahromady. Pouziva
// se pri synchronizaci, kdy se vlozi vice zmenenych kontaktu najednou.
final class SyncBatch
{
    ArrayList<ContactItem> pending;
    LocalSyncClient syncer;
    long syncId;

    final ContactSyncAdapter adapter;

    public SyncBatch(ContactSyncAdapter adapter, LocalSyncClient syncer, long syncId)
    {
        this.adapter = adapter;
        this.syncer = syncer;
        this.syncId = syncId;
        pending = new ArrayList<ContactItem>();
    }

    public boolean flush()
    {
        // An empty batch is a success that makes no remote call.
        if (pending.size() == 0) {
            return true;
        }
        try {
            // Any exception reports failure and keeps pending unchanged, so the same items are
            // sent again on the next flush.
            syncer.insertContacts(syncId, pending);
        } catch (Exception e) {
            return false;
        }
        pending.clear();
        return true;
    }
}
