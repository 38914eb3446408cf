/*
 * Mirrors web page loading into the announcement activity: it drives the window progress bar and
 * keeps the hide, previous and next buttons disabled until a page finishes loading.
 */
package cz.briretia.common.announcement;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

final class ProgressClient extends WebChromeClient
{
	final AnnouncementActivity activity;

	ProgressClient(AnnouncementActivity activity)
    {
		this.activity = activity;
    }
	
	@Override
	public final void onProgressChanged(WebView view, int newProgress)
	{
		// Page progress runs from 0 to 100 while the window progress bar runs to 10000, so 100
		// becomes 10000.
		this.activity.setProgress(newProgress * 100);
		if (newProgress < 100)
		{
			this.activity.hideButton.setEnabled(false);
			this.activity.prevButton.setEnabled(false);
			this.activity.nextButton.setEnabled(false);
		}
		else
		{
			this.activity.hideButton.setEnabled(true);
			// The index counts from 1: with three items, index 1 leaves previous disabled and
			// index 3 leaves next disabled.
			if ((this.activity.currentIndex != 1)&&(this.activity.announcements.size() != 1))
			{
				this.activity.prevButton.setEnabled(true);
			}
			if ((this.activity.currentIndex != this.activity.announcements.size())&&(this.activity.announcements.size() != 1))
			{
				this.activity.nextButton.setEnabled(true);
			}
		}
	}
}
