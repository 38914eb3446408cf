/*
 * Shows the about screen with the themed layout, the version name and an up button that closes it;
 * on each resume it may recreate itself, then shows the donation prompt.
 */
package cz.briretia.dialogs;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.widget.TextView;

import cz.briretia.util.DateUtils;
import cz.briretia.don.DonationPrompt;
import cz.briretia.simple.R;
import cz.briretia.simple.util.ThemeHelper;

/**
 * O programu
 */
public class AboutAct extends ActionBarActivity
{
	@Override
	@SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState)
    {
	    // The theme must be set before super.onCreate and setContentView so the inflated views
	    // pick it up.
	    ThemeHelper.applyTheme(this);
	    super.onCreate(savedInstanceState);

		// layout
		setContentView(R.layout.aboutlay);
		
		// back
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// version
		((TextView)findViewById(R.id.ab_ver)).setText(DateUtils.getVersionName(this, this.getClass()));
    }

	boolean pendingRecreate = false;

    @Override
    protected void onResume()
    {
    	super.onResume();
    	
    	if (this.pendingRecreate)
    	{
    	    // Cleared before recreate() so a pending request triggers only one recreation.
    	    this.pendingRecreate = false;
    		recreate();
    	}
    	
		// donating
		DonationPrompt.show(this, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) 
        {
        case android.R.id.home:
            finish();
			return true;
        }
		return false;
    }
}
