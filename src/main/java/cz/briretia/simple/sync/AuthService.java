/*
 * Bound service that creates one StationAuthenticator in onCreate and returns its binder to every
 * client that binds.
 */
package cz.briretia.simple.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Sluzba poskytujici autentikator uctu.
 */
public class AuthService extends Service {
	private StationAuthenticator mAuthenticator;

	@Override
	public void onCreate() {
		super.onCreate();
		mAuthenticator = new StationAuthenticator(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mAuthenticator.getIBinder();
	}
}
