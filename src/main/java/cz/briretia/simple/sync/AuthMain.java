/*
 * Handles the account manager's add-account flow for the sync account type. It shows the EULA if
 * needed, offers a button that ensures the local account, and returns the account name and type as
 * the authenticator result. When an account of that type already exists, a dialog offers to open
 * the station list or to close this activity instead.
 */
package cz.briretia.simple.sync;

import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import cz.briretia.simple.R;
import cz.briretia.simple.sync.account.AccountSetup;
import cz.briretia.simple.util.Eula;

/**
 * Aktivita pro pridani uctu synchronizace.
 */
public class AuthMain extends AccountAuthenticatorActivity implements View.OnClickListener {
	Button addAccountButton;

	/**
	 * Pokud uz ucet existuje, zobrazi se dialog s volbou dalsiho postupu.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// zobrazit EULA, pokud je treba
		Eula.showEulaIfNeeded(this);
		setContentView(R.layout.authadd);
		addAccountButton = (Button) findViewById(R.id.aum_baddacc);
		addAccountButton.setOnClickListener(this);
		// zjistit, zda uz ucet existuje
		if (AccountManager.get(this).getAccountsByType("cz.briretia.simple.sync").length > 0) {
			AlertDialog.Builder ad = new AlertDialog.Builder(this);
			ad.setMessage(R.string.account_already_added);
			ad.setPositiveButton(getString(R.string.ok), new OpenListListener(this));
			ad.setNegativeButton(getString(R.string.cancel), new CloseActivityListener(this));
			ad.show();
		}
	}

	/** Pripravit lokalni ucet, vratit vysledek autentikatoru a ukoncit aktivitu. */
	@Override
	public void onClick(View arg0) {
		AccountSetup.ensureLocalAccount(this);
		final Intent res = new Intent();
		res.putExtra(AccountManager.KEY_ACCOUNT_NAME, "Local Sync");
		res.putExtra(AccountManager.KEY_ACCOUNT_TYPE, "cz.briretia.simple.sync");
		res.putExtra(AccountManager.KEY_AUTHTOKEN, "");
		// The bundle is delivered to the AccountManager caller when the activity finishes; an
		// empty auth token is supplied.
		setAccountAuthenticatorResult(res.getExtras());
		setResult(RESULT_OK, res);
		finish();
	}
}
