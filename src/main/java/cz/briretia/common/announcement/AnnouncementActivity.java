/*
 * Shows the active stored announcements one at a time in a WebView, with previous and next buttons
 * and a hide button that dismisses the shown one. currentIndex is 1-based and shared with the
 * three click listeners, which change it and call showAnnouncement. showAnnouncement enables the
 * buttons so that the index stays between 1 and the list size. Layouts, ids and strings are looked
 * up by name through getIdentifier in the running app's package.
 */
package cz.briretia.common.announcement;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import cz.briretia.common.announcement.entity.Announcement;
import cz.briretia.common.announcement.storage.AnnouncementStorage;
import cz.briretia.simple.util.ThemeHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AnnouncementActivity extends ActionBarActivity {

    /**
     * One-based position in announcements; the value 1 refers to element 0.
     */
    int currentIndex = 1;
    List<Announcement> announcements;
    TextView headerView;
    WebView webView;
    Button prevButton, nextButton, hideButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeHelper.applyTheme(this);

        // Window features must be requested before content is set, so this call comes before
        // setContentView.
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        super.onCreate(savedInstanceState);
        setContentView(getResources().getIdentifier("announcement_activity", "layout", getApplicationContext().getPackageName()));
        getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);

        headerView = (TextView) findViewById(getResources().getIdentifier("l_head", "id", getApplicationContext().getPackageName()));
        webView = (WebView) findViewById(getResources().getIdentifier("webView1", "id", getApplicationContext().getPackageName()));
        nextButton = (Button) findViewById(getResources().getIdentifier("b_next", "id", getApplicationContext().getPackageName()));
        prevButton = (Button) findViewById(getResources().getIdentifier("b_prev", "id", getApplicationContext().getPackageName()));
        hideButton = (Button) findViewById(getResources().getIdentifier("b_hide", "id", getApplicationContext().getPackageName()));

        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(false);

        // check if we have any announcements
        List<Announcement> announcements = new ArrayList<Announcement>();
        AnnouncementStorage storage = new AnnouncementStorage(this);
        List<Announcement> all = storage.loadAll();
        for (Announcement a : all) {
            if (a.isActive()) {
                announcements.add(a);
            }
        }

        // finish() does not stop onCreate, so the code below still runs. With an empty list it
        // only calls cancelNotification and attaches no button listeners.
        if (announcements.size() == 0) {
            finish();
        }
        this.announcements = announcements;

        if (this.announcements.size() == 0) {
            NotificationCanceller canceller = new NotificationCanceller(this);
            canceller.cancelNotification();
        } else {
            // update view for first announcement
            showAnnouncement();

            prevButton.setOnClickListener(new PreviousClickListener(this));
            nextButton.setOnClickListener(new NextClickListener(this));
            hideButton.setOnClickListener(new DeleteClickListener(this));
        }

    }

    /**
     * Renders the announcement at currentIndex. The header shows the label with a position such as
     * (2/3). The text is the variant for the device language, else the "en" variant, else
     * whichever value the extras map's iterator yields first.
     */
    protected final void showAnnouncement() {
        headerView.setText(getString(getResources().getIdentifier("announcement_label", "string", getApplicationContext().getPackageName())) + " (" + currentIndex + "/" + this.announcements.size() + ")");

        // select proper language
        Locale loc = Locale.getDefault();
        String text = null;
        if (this.announcements.get(this.currentIndex - 1).getExtras().containsKey(loc.getLanguage())) {
            text = this.announcements.get(this.currentIndex - 1).getExtras().get(loc.getLanguage());
        } else if (announcements.get(currentIndex - 1).getExtras().containsKey("en")) {
            text = this.announcements.get(this.currentIndex - 1).getExtras().get("en");
        } else {
            text = this.announcements.get(this.currentIndex - 1).getExtras().values().iterator().next();
        }

        // click listeners
        prevButton.setEnabled(false);
        nextButton.setEnabled(false);
        // With 3 announcements, index 1 enables only next, index 2 enables both and index 3
        // enables only previous; a single announcement leaves both disabled.
        if ((currentIndex != 1) && (announcements.size() != 1)) {
            prevButton.setEnabled(true);
        }
        if ((currentIndex != announcements.size()) && (announcements.size() != 1)) {
            nextButton.setEnabled(true);
        }

        // The HTML string is loaded with no base URL and UTF-8 encoding.
        webView.loadDataWithBaseURL(null, text, "text/html", "UTF-8", null);
        webView.setWebChromeClient(new ProgressClient(this));
    }
}
