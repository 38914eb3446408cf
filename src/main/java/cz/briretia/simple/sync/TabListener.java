/*
 * Shows one fragment per action bar tab. The fragment is created lazily with the given arguments
 * on first selection, detached when its tab is left, and attached again when the tab returns, so
 * its instance and state are kept. The constructor finds a fragment already restored under the tag
 * and detaches it, so only the selected tab's fragment is visible.
 */
package cz.briretia.simple.sync;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;

public final class TabListener<T extends Fragment> implements
		ActionBar.TabListener {

	private Fragment mFragment;
	private ActionBarActivity mActivity;
	private String mTag;
	private Class<T> mClass;
	private Bundle mArgs;

	public TabListener(ActionBarActivity activity, String tag, Class<T> clz, Bundle arg) {
		mActivity = activity;
		mTag = tag;
		mClass = clz;
		mArgs = arg;

		mFragment = mActivity.getSupportFragmentManager().findFragmentByTag(mTag);
		
		if (mFragment != null && !mFragment.isDetached()) {
			// Detaching in a separately committed transaction keeps a restored fragment hidden
			// until onTabSelected attaches it.
			FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
			ft.detach(mFragment);
			ft.commit();
		}
	}

	/* The following are each of the ActionBar.TabListener callbacks */

	@Override
	public final void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		// Check if the fragment is already initialized
		if (mFragment == null) {
			// If not, instantiate and add it to the activity
			mFragment = Fragment.instantiate(mActivity, mClass.getName(), mArgs);
			// Added under mTag so the constructor can find it again after the activity is
			// recreated.
			ft.add(android.R.id.content, mFragment, mTag);
		} else {
			// If it exists, simply attach it in order to show it
			ft.attach(mFragment);
		}
	}

	@Override
	public final void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
		if (mFragment != null) {
			// Detach the fragment, because another one is being attached
			ft.detach(mFragment);
		}
	}

	@Override
	public final void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		// User selected the already selected tab. Usually do nothing.
	}
}
