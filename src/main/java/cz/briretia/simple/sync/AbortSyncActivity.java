/*
 * Shows a screen with a button that stops the running synchronization, and one second after
 * creation posts an AbortSyncRunnable on a Handler bound to the main thread. Both the click
 * listener and the runnable receive this activity, so they can read the intent action that
 * onCreate saves first.
 */
package cz.briretia.simple.sync;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.widget.Button;

import cz.briretia.simple.R;

/**
 * Aktivita pro preruseni synchronizace.
 */
public class AbortSyncActivity extends ActionBarActivity {
	String action;
	Handler handler;
	Runnable abortTask;
	/** Tlacitko pro zruseni synchronizace */
	Button abortButton;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.abortsync);
		// Ulozit akci z intentu
		action = getIntent().getAction();
		// Ziskat tlacitko a pripojit listener
		abortButton = (Button)findViewById(R.id.as_but);
		abortButton.setOnClickListener(new StopSyncClickListener(this));
		// Spustit runnable se zpozdenim 1 s
		handler = new Handler();
		abortTask = new AbortSyncRunnable(this);
		handler.postDelayed(abortTask, 1000);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		handler.removeCallbacks(abortTask);
		abortTask = null;
	}
}
