/*
 * Handles the hide button. It removes the shown announcement from the activity's list and
 * dismisses it in storage. When none remain it closes the activity and calls cancelNotification;
 * otherwise it shows the entry now at the same position.
 */
package cz.briretia.common.announcement;

import android.view.View;

import cz.briretia.common.announcement.entity.Announcement;
import cz.briretia.common.announcement.storage.AnnouncementStorage;

final class DeleteClickListener implements View.OnClickListener {
    final AnnouncementActivity announcementActivity;

    DeleteClickListener(AnnouncementActivity activity) {
        this.announcementActivity = activity;
    }

    public final void onClick(View v) {
        Announcement todel = this.announcementActivity.announcements.get(this.announcementActivity.currentIndex - 1);
        this.announcementActivity.announcements.remove(todel);
        new AnnouncementStorage(this.announcementActivity).dismissAnnouncement(todel);
        if (this.announcementActivity.announcements.size() == 0) {
            this.announcementActivity.finish();
            new NotificationCanceller(this.announcementActivity).cancelNotification();
            return;
        }
        // Steps back only when the removed entry was the last one. With 3 entries at index 3, the
        // list shrinks to 2 and the index becomes 2. At index 2 the index stays 2 and shows the
        // former third entry.
        if (this.announcementActivity.currentIndex >= this.announcementActivity.announcements.size() + 1) {
            this.announcementActivity.currentIndex--;
        }
        this.announcementActivity.showAnnouncement();
    }
}
