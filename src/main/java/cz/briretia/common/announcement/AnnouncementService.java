/*
 * IntentService that downloads an announcement index as JSON, keeps the entries meant for this
 * app, downloads their language texts and hands the resulting list to AnnouncementStorage. The
 * storage's status then decides whether a notification is posted, AnnouncementActivity is opened
 * directly, or nothing is shown. Each run records its fire time first. Whatever happens, the
 * finally block arms the next alarm and releases the locks. The scheduler and the receiver also
 * call the static isNetworkAvailable, so all three share its rule of connected, non-roaming,
 * non-mobile networks.
 */
package cz.briretia.common.announcement;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import cz.briretia.common.announcement.download.Downloader;
import cz.briretia.common.announcement.entity.Announcement;
import cz.briretia.common.announcement.storage.AnnouncementStorage;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This service performs the whole announcements updates. It is started by {@link cz.briretia.common.announcement.AnnouncementScheduler}
 * (both alarm and manually). After acquiring wake and wifi locks the service waits 6 seconds.
 * After the sleep the service checks availibility of network. If network is avaiable - the
 * {@link #refreshAnnouncements()} is performed to refresh the announcements.
 */
public class AnnouncementService extends IntentService {
    AnnouncementStorage store;
    /**
     * Only its context field is used here, as the context for building the notification and
     * starting the activity.
     */
    NotificationCanceller notifier;

    /**
     * The framework needs a public no-argument constructor; the name given to the superclass names
     * the worker thread.
     */
    public AnnouncementService() {
        this("cz.briretia.common.announcement.AnnouncementService");
    }

    private AnnouncementService(String name) {
        super(name);
        notifier = new NotificationCanceller(this);
        store = new AnnouncementStorage(this);
    }

    /**
     * Checks presence and connection status of network.
     * @param context - context
     * @return true if a connected, non-roaming, non-mobile network is available, false otherwise
     */
    public static boolean isNetworkAvailable(Context context) {
        final ConnectivityManager connectivityManager = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // A mobile connection returns false even when connected, and getActiveNetworkInfo returns
        // null when no network is active.
        if (activeNetworkInfo != null && activeNetworkInfo.isConnected() && !activeNetworkInfo.isRoaming() && activeNetworkInfo.getType() != ConnectivityManager.TYPE_MOBILE) {
            return true;
        }
        return false;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d("AnnouncementService", "performing announcement refresh, package " + getPackageName());

        // get wakelock
        final PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        final PowerManager.WakeLock awakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "Announcement Service");
        final WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        final WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Announcement Service WiFi");
        // Stays 0 if the run returns early, so the finally block then arms the normal 4-hour
        // alarm.
        int refreshResult = 0;

        try {

            // Both locks are taken before any work and released in finally only when held, so an
            // early return still frees them.
            awakeLock.acquire();
            wifiLock.acquire();

            // remember when the refresh ran
            AnnouncementScheduler.recordFireTime(this);

            // wait for a bit
            try {
                Thread.sleep(1000 * 6);
            } catch (InterruptedException e) {
                // An interrupt ends the run, and the finally block still schedules the next alarm.
                return;
            }

            // check network availabilty
            if (!isNetworkAvailable(this)) {
                Log.d("AnnouncementService", "network is not available");
                return;
            }

            // Status codes used below: 1 posts a notification, 2 opens the activity, and -1 comes
            // from a failed download and selects the 40-minute alarm.
            refreshResult = refreshAnnouncements();

            if (refreshResult == 1) { // show notification
                // The notification is ongoing, so it stays until cancelled in code. Tapping it
                // opens AnnouncementActivity, and the action string of that intent is set to the
                // package name.
                NotificationManager notificationManager = (NotificationManager) notifier.context.getSystemService(Context.NOTIFICATION_SERVICE);
                String title = notifier.context.getString(notifier.context.getApplicationInfo().labelRes);
                String message = notifier.context.getString(notifier.context.getResources()
                        .getIdentifier("announcement_notification_message", "string",
                                notifier.context.getApplicationContext().getPackageName()));
                NotificationCompat.Builder builder = new NotificationCompat.Builder(notifier.context);
                builder.setSmallIcon(notifier.context.getResources()
                        .getIdentifier("accouncement_notification_icon", "drawable",
                                notifier.context.getApplicationContext().getPackageName()));
                builder.setContentText(message).setContentTitle(title).setOngoing(true);
                Intent activityIntent = new Intent(notifier.context, AnnouncementActivity.class);
                activityIntent.setAction(notifier.context.getPackageName());
                builder.setContentIntent(PendingIntent.getActivity(notifier.context, 0, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT));
                // A fixed id, so a later run with result 1 replaces this notification instead of
                // adding another.
                notificationManager.notify(-77777, builder.build());
            } else if (refreshResult == 2) { // open announcements directly
                Intent activityIntent = new Intent(notifier.context, AnnouncementActivity.class);
                // NEW_TASK is required to start an activity from a service context. CLEAR_TOP
                // closes the activities above an existing AnnouncementActivity in the task.
                activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                notifier.context.startActivity(activityIntent);
            }

        } finally {

            // Only -1 selects the short alarm; 0, 1, 2 or any other storage status arms the normal
            // one.
            if (refreshResult == -1) {
                AnnouncementScheduler.scheduleShortAlarm(this);
            } else {
                AnnouncementScheduler.scheduleNormalAlarm(this);
            }

            if (awakeLock.isHeld()) {
                awakeLock.release();
            }
            if (wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
    }

    /**
     * This method does the actual work performing the announcements refresh. It calls
     * {@link cz.briretia.common.announcement.download.Downloader} to transfer data. These data
     * are then parsed as JSON and each announcement is checked for package, due date, priority
     * and language. If these checks are met, the whole announcement is downloaded and saved via
     * {@link cz.briretia.common.announcement.storage.AnnouncementStorage}.
     *
     * @return status returned by the storage; -1 if a download failed while the storage status is 0.
     */
    private int refreshAnnouncements() {
        String resp = Downloader.download("https://www.vendor.example/data/announcements.txt");
        // The pattern has no zone, so due dates are read in the device's default time zone.
        SimpleDateFormat inFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        // A failed index download maps storage status 0 to -1, so the short retry alarm is used;
        // any other status is passed back unchanged.
        if (resp == null) {
            int status = store.getStatus();
            if (status == 0) {
                return -1;
            }
            return status;
        }


        // parse the response
        List<Announcement> stored = store.loadAll();
        // Collects every entry that passes the filters, whether it is already stored or freshly
        // downloaded.
        List<Announcement> newAnnouncements = new ArrayList<Announcement>();
        try {
            // test if response is correct
            JSONObject tester = new JSONObject(resp);
            // A response that is not a JSON object with an announcements array throws here and
            // ends in the catch below.
            JSONArray announcements = tester.getJSONArray("announcements");

            // A lower announcement_priority number ranks higher. If any installed app declares a
            // value below this app's, the flag is set and the scan stops. This app's own value is
            // equal, not lower, so it never sets the flag.
            int priorityOfThisApp = Integer.parseInt(getString(getResources().getIdentifier("announcement_priority", "string", getApplicationContext().getPackageName())));
            boolean anyAppWithProirity = false;

            PackageManager pm = getPackageManager();
            List<ApplicationInfo> installedApps = pm.getInstalledApplications(0);
            for (ApplicationInfo info : installedApps) {
                int resId = getPackageManager().getResourcesForApplication(info.packageName).getIdentifier("announcement_priority", "string", info.packageName);
                // getIdentifier returns 0 when the app has no such resource, so apps without a
                // priority are skipped.
                if (resId <= 0) {
                    continue;
                }
                try {
                    int priority = Integer.parseInt(getPackageManager().getResourcesForApplication(info.packageName).getString(resId));
                    if (priority < priorityOfThisApp) {
                        anyAppWithProirity = true;
                        break;
                    }
                } catch (Exception ex) {
                    Log.e("AnnouncementService", "error while getting priority for " + info.packageName, ex);
                    // skip apps whose priority cannot be read
                }
            }

            for (int i = 0; i < announcements.length(); i++) {

                String id = announcements.getJSONObject(i).getString("id");
                // optString yields an empty string for a missing key, so entries without
                // packageFilter apply to every app.
                String packageFilter = announcements.getJSONObject(i).optString("packageFilter");
                if (!TextUtils.isEmpty(packageFilter) && !packageFilter.equals(getPackageName())) {
                    Log.d("AnnouncementService", "ignoring announcement for other package, id " + id);
                    continue;
                }
                // Because entries with other packages' filters were skipped above, immediate is
                // true exactly for entries whose filter names this package.
                boolean immediate = !TextUtils.isEmpty(packageFilter) && packageFilter.equals(getPackageName());
                Date dueDate = null;
                String dueDateString = announcements.getJSONObject(i).optString("dueDate");
                if (!TextUtils.isEmpty(dueDateString)) {
                    // A malformed date throws ParseException, which ends the whole refresh in the
                    // catch below. An entry whose due date has passed is dropped.
                    dueDate = inFormat.parse(dueDateString);
                    if (dueDate.before(new Date())) {
                        Log.d("AnnouncementService", "ignoring due accouncement " + id);
                        continue;
                    }
                }

                // if another installed app has a lower priority value, only announcements filtered for this package are kept
                if (anyAppWithProirity && !immediate) {
                    Log.d("AnnouncementService", "ignoring, smaller priority " + id);
                    continue;
                }

                // A bare announcement without texts, used to test through Announcement equality
                // whether storage already holds it.
                Announcement announcement = new Announcement(id, packageFilter, dueDate);

                // Already stored entries are kept in the new list in this bare form, so their
                // texts are not downloaded again.
                if (stored.contains(announcement)) {
                    // this announcement is already here!
                    newAnnouncements.add(announcement);
                    Log.d("AnnouncementService", "ignoring already loaded accouncement " + id);
                    continue;
                }

                // parse languages
                JSONArray locs = announcements.getJSONObject(i).getJSONArray("languageVariations");

                Locale loc = Locale.getDefault();
                boolean match = false;
                for (int l = 0; l < locs.length(); l++) {
                    // An entry is kept when one variant matches the device language, or, on a
                    // device whose language is not cs, when an en variant exists. For example, a
                    // de device with variants cs and en matches through en, while a cs device with
                    // only an en variant does not.
                    if (loc.getLanguage().equals(locs.getJSONObject(l).getString("lang")) || !loc.getLanguage().equals("cs") && locs.getJSONObject(l).getString("lang").equals("en")) {
                        match = true;
                        break;
                    }
                }
                if (!match) {
                    // do not load this announcement
                    Log.d("AnnouncementService", "ignoring announcement for other language " + id);
                    continue;
                }
                HashMap<String, String> extrasMap = new HashMap<String, String>();

                // Every variant is downloaded, not only the matching one, so that
                // AnnouncementActivity can fall back between them.
                for (int z = 0; z < locs.length(); z++) {
                    String ann = Downloader.download(locs.getJSONObject(z).getString("url"));
                    // One failed text download abandons the whole refresh with the same status
                    // mapping as a failed index download, so nothing from this run is saved.
                    if (ann == null) {
                        int status = store.getStatus();
                        if (status == 0) {
                            return -1;
                        }
                        return status;
                    }
                    extrasMap.put(locs.getJSONObject(z).getString("lang"), ann);
                }
                // The new object carries the texts keyed by language code and the due date, which
                // stays null when none was given.
                announcement = new Announcement(id, packageFilter, extrasMap);
                announcement.setDueDate(dueDate);
                Log.d("AnnouncementService", "ae " + announcement);

                newAnnouncements.add(announcement);

            }

            // dump new announcements
            return store.updateAnnouncements(newAnnouncements);
        } catch (Exception ex) { // cant parse JSON
            // JSON, date, number and resource lookup errors all land here, and the run then
            // reports the storage's current status.
            Log.e("AnnouncementService", "could not parse json", ex);
        }

        return store.getStatus();
    }
}
