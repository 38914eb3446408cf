/*
 * Advances the 1-based currentIndex by one and redraws; showAnnouncement disables this button on
 * the last entry, which keeps the index in range.
 */
package cz.briretia.common.announcement;

import android.view.View;

final class NextClickListener implements View.OnClickListener {
    final AnnouncementActivity announcementActivity;

    NextClickListener(AnnouncementActivity activity) {
        this.announcementActivity = activity;
    }

    public final void onClick(View v) {
        this.announcementActivity.currentIndex++;
        this.announcementActivity.showAnnouncement();
    }
}
