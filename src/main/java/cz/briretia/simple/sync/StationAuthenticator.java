/*
 * Account authenticator for the app's station account type. Adding an account or updating
 * credentials returns an intent that opens AuthMain. Only adding also passes the caller's response
 * in the accountAuthenticatorResponse extra. No real credentials are kept: confirmation always
 * succeeds, auth tokens are empty strings, and no features are claimed.
 */
package cz.briretia.simple.sync;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public final class StationAuthenticator extends AbstractAccountAuthenticator 
{
	/**
	 * Used only to build the intents that target AuthMain.
	 */
	Context context;
	
    public StationAuthenticator(Context context) 
    {
        super(context);
        this.context = context;
    }
 
    @Override
    public final Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options) 
    {
        Bundle reply = new Bundle();
        Intent intent = new Intent(context, AuthMain.class);
        // updateCredentials does not add this extra, so only the add flow hands the response to
        // AuthMain.
        intent.putExtra("accountAuthenticatorResponse", response);
        reply.putParcelable(AccountManager.KEY_INTENT, intent);
        return reply;
    }
 
    @Override
    public final Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) 
    {
        Bundle reply = new Bundle();
        // We can always verify credentials.
        reply.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, true);
        return reply;
    }
 
    @Override
    public final Bundle editProperties(AccountAuthenticatorResponse response, String accountType) 
    {
        // Returning null offers no property editing.
        return null;
    }
 
    @Override
    public final Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) 
    {
        final Bundle result = new Bundle();
        
        result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
        // The account type is fixed here rather than read from account.type.
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, "cz.briretia.simple.sync");
        result.putString(AccountManager.KEY_AUTHTOKEN, "");
        
        return result;
    }
 
    @Override
    public final String getAuthTokenLabel(String authTokenType) 
    {
        return null;
    }
    
 
    @Override
    public final Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) 
    {
        final Bundle result = new Bundle();
        // Every feature query is answered false, whatever features are asked for.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }
 
    @Override
    public final Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) 
    {
        Intent intent = new Intent(context, AuthMain.class);
 
        Bundle reply = new Bundle();
        reply.putParcelable(AccountManager.KEY_INTENT, intent);
        return reply;
    }
}
