package cz.briretia.simple.sync.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;

import cz.briretia.simple.sync.SyncDb;
import cz.briretia.simple.sync.SyncUtils;

public final class AccountSetup {

	/**
	 * Checks if there is any account of the sync type and if not, adds a local one.
	 */
	public static void ensureLocalAccount(Context aContext) {
		AccountManager accMgr = AccountManager.get(aContext);
		Account[] accounts = accMgr.getAccountsByType("cz.briretia.simple.sync");
		// Any existing account of the sync type, local or not, suppresses creating another, so
		// this is safe to call on every start.
		if (accounts.length > 0)
			return;

		// Accounts do not exists... create one
		Account account = new Account("Local Sync", "cz.briretia.simple.sync");
		// The empty password only registers the account so sync can be bound to it.
		accMgr.addAccountExplicitly(account, "", null);

		// Open the sync database
		try{
			// A failure opening the database is swallowed so the sync flags below are still set.
			SyncDb.getUid(aContext);
		} catch (Exception e) {
			// ignored
		}

		// Enable needed synchronization
		for (String authority : SyncUtils.syncProviders)
			ContentResolver.setSyncAutomatically(account, authority, true);
	}
}
