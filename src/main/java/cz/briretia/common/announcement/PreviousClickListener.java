/*
 * Moves currentIndex back by one and redraws; the button is disabled on the first entry, so the
 * index does not drop below 1.
 */
package cz.briretia.common.announcement;

import android.view.View;

final class PreviousClickListener implements View.OnClickListener {
    final AnnouncementActivity announcementActivity;

    PreviousClickListener(AnnouncementActivity activity) {
        this.announcementActivity = activity;
    }

    public final void onClick(View v) {
        this.announcementActivity.currentIndex--;
        this.announcementActivity.showAnnouncement();
    }
}
