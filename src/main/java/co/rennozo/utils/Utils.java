/*
 * Static helpers that keep the application context and analytics handles, build and post
 * notifications, schedule repeating alarms for each contact, format dates and message intervals,
 * show toasts and share a screenshot. init must run first, because it stores the context in
 * sAppContext, which most other methods read, and it starts analytics and crash reporting. The
 * three notification builders share one channel that is created on demand on Android O and later.
 * Their tap intents open ContactTabActivity. The interval helpers convert between a count of
 * minutes and the minutes, hours or days form that alarms, labels and dialogs use.
 */
package co.rennozo.utils;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.Toast;

import co.rennozo.R;
import co.rennozo.activities.ContactConversation;
import co.rennozo.activities.FreeContactConversation;
import co.rennozo.maintabs.ContactTabActivity;
import co.rennozo.sms.SmsAlarmReceiver;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.fabric.sdk.android.Fabric;

import java.io.ByteArrayOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Holds only static state and static methods. Every field is set by init or lazily by a getter, so
 * nothing works before init has run.
 */
public final class Utils {

    /**
     * The private constructor keeps the class from being instantiated.
     */
    private Utils() {}

    /**
     * The application context from init. Toasts, strings, package queries, connectivity checks and
     * interval labels all read it, so they fail with a null context if init was skipped.
     */
    private static Context sAppContext;
    /**
     * Set only in init. getDefaultTracker needs it before it can create the tracker.
     */
    private static GoogleAnalytics sAnalytics;
    /**
     * Created lazily by getDefaultTracker and reused afterwards.
     */
    private static Tracker sTracker;
    /**
     * Set in init, or lazily by getFirebaseAnalytics if it is still null.
     */
    private static FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Shared by all three notification builders, so they all post to the single channel that
     * createChannel registers.
     */
    private static final String RESPONSE_CHANNEL_ID = "RESPONSE_CHANNEL_ID";

    /**
     * Stores the application context and initializes analytics and crash reporting.
     */
    public static void init(Context appContext) {
        // Stored before the SDK calls so that later lazy getters have a context to fall back on.
        sAppContext = appContext;
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(appContext);
        Fabric.with(appContext, new Crashlytics());
        sAnalytics = GoogleAnalytics.getInstance(appContext);
    }

    public static synchronized FirebaseAnalytics getFirebaseAnalytics() {
        // A fallback for the case where init has not set the instance yet. It still depends on
        // sAppContext being non-null.
        if (mFirebaseAnalytics == null) {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(sAppContext);
        }
        return mFirebaseAnalytics;

    }

    /**
     * Returns a {@link Tracker} object. This method is synchronized for access from multiple threads.
     */
    public static synchronized Tracker getDefaultTracker() {
        // Built on first use from the tracker configuration resource. Because the method is
        // synchronized, concurrent callers share one instance.
        if (sTracker == null) {
            sTracker = sAnalytics.newTracker(R.xml.global_tracker);
        }
        return sTracker;
    }

    public static Context getAppContext() {
        return sAppContext;
    }

    public static int getAppVersion() {
        try {
            // Flag 0 asks for no extra package data. Only versionCode is read.
            PackageInfo packageInfo = sAppContext.getPackageManager().getPackageInfo(
                    sAppContext.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            CFLogger.e("App version failure", e);
            // 0 signals that the version lookup failed, so callers cannot tell it apart from a
            // real version of 0.
            return 0;
        }
    }

    /**
     * Returns if network is available
     */
    public static boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) sAppContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager is treated the same as having no active network.
        NetworkInfo activeNetworkInfo = (connectivityManager != null) ? connectivityManager
                .getActiveNetworkInfo() : null;
                // A network that is still connecting counts as available, so true does not
                // guarantee that a request will succeed right away.
                return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    /**
     * Returns a formatted string resource using the application context.
     */
    public static String string(int resId, Object... varArgs) {
        // The varArgs fill the format placeholders of the resource. With no arguments, the plain
        // string comes back.
        return sAppContext.getString(resId, varArgs);
    }

    private static void toast(Context context, final String data, final int duration) {
        // Toasts need a Looper thread, so posting to the main looper lets any thread call these
        // helpers.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The toast is built with the application context in sAppContext, not with the
                // context argument.
                Toast.makeText(sAppContext, data, duration).show();
            }
        });
    }

    public static void toast(Context context, String s) {
        toast(context, s, Toast.LENGTH_SHORT);
    }

    public static void toast(String s) {
        toast(sAppContext, s);
    }

    public static void toastLong(String s) {
        toast(sAppContext, s, Toast.LENGTH_LONG);
    }

    public static void toastLong(Context context, String s) {
        toast(context, s, Toast.LENGTH_LONG);
    }

    /**
     * Wraps the stored UID in fixed text. For a UID "abcdef", "33F" goes in at index 3, giving
     * "abc33Fdef", and the result is "A69abc33Fdef5D". An odd length such as 5 puts the middle
     * insert at index 2.
     */
    public static String getEncodedUid() {
        String uid = Pref.getUID();
        StringBuilder sb = new StringBuilder(uid);
        sb.insert((uid.length() / 2), "33F");
        sb.insert(0, "A69");
        sb.append("5D");
        return sb.toString();
    }

    /**
     * Same scheme as getEncodedUid, using the stored registration id. For "abcd" the result is
     * "CA12abPqcdjA".
     */
    public static String getEncodedRegId() {
        String propertyRegId = Pref.getPropertyRegId();
        StringBuilder sb = new StringBuilder(propertyRegId);
        sb.insert((propertyRegId.length() / 2), "Pq");
        sb.insert(0, "CA12");
        sb.append("jA");
        return sb.toString();
    }

    /**
     * Creates the channel only when it does not exist yet, so calling this before every
     * notification is harmless. The importance and other settings apply only when the channel is
     * first created.
     */
    private static void createChannel() {
        NotificationManager notificationManager =
                (NotificationManager) Utils.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return;
        }
        NotificationChannel notificationChannel =
                notificationManager.getNotificationChannel(RESPONSE_CHANNEL_ID);
        if (notificationChannel == null) {
            notificationChannel = new NotificationChannel(RESPONSE_CHANNEL_ID, "Target Responses",
                    NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setDescription("Notify when someone responds to the CatBot");
            notificationChannel.setShowBadge(true);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    /**
     * Shows a general notification that opens the contact tabs with the pushed message.
     */
    public static void generalNotification(Context context, String title, String message) {
        // NotificationChannel exists only on API 26 and later, so older devices skip channel
        // setup.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel();
        }
        // build the notification
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.setSummaryText(message);
        // A null or empty title falls back to a default title.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, RESPONSE_CHANNEL_ID)
                .setSmallIcon(R.drawable.cf_launcher)
                .setContentTitle((title == null || title.isEmpty()) ? "Cat Facts Notification" : title)
                .setContentText(message)
                .setAutoCancel(true)
                .setVibrate(new long[]{0L, 1000L, 250L, 1000L})
                .setStyle(style);
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        // The request code is random in 0 to 5000, so different notifications are unlikely to
        // share a PendingIntent. FLAG_ONE_SHOT lets each tap intent fire only once.
        builder.setContentIntent(
                PendingIntent.getActivity(
                        context,
                        randomNum(0, 5000),
                        getMessagePushIntent(context, (title == null) ? "" : title, message),
                        PendingIntent.FLAG_ONE_SHOT
                )
        );
        //notify user
        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // The fixed id 5 means each new general notification replaces the previous one instead
            // of stacking.
            notificationManager.notify(5, builder.build());
        }
    }

    /**
     * ContactTabActivity reads the push flag to know it was opened from a push, and the title and
     * body come along as extras.
     */
    public static Intent getMessagePushIntent(Context context, String title, String bodyPush) {
        Intent intent = new Intent(context, ContactTabActivity.class);
        intent.putExtra(Constants.Push.Message.toString(), true);
        intent.putExtra("message_title", title);
        intent.putExtra("message_body", bodyPush);
        return intent;
    }

    /**
     * Sends a notification to the user upon receiving a new message (contact has responded).
     */
    public static void messageReceivedNotification(Context context, int contactId,
                                                   String contactName, String messageBody,
                                                   boolean contactIsFree) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel();
        }
        // The channel is prepared even when the user has turned off receive notifications. Only
        // the posting is skipped.
        if (Pref.getNotifReceive()) {
            // build the notification
            NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
            style.setSummaryText(messageBody);
            final NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(context,RESPONSE_CHANNEL_ID)
                            .setSmallIcon(R.drawable.cf_launcher)
                            .setContentTitle(String.format(context.getResources().getString(R.string.received_notif_title), contactName))
                            .setContentText(messageBody)
                            .setAutoCancel(true)
                            .setVibrate(new long[]{0L, 1000L, 250L, 1000L})
                            .setStyle(style);
            // Free contacts get default priority and paid contacts high priority. This matters on
            // pre-O devices, where priority rather than channel importance ranks the notification.
            if (contactIsFree) {
                builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
            } else {
                builder.setPriority(NotificationCompat.PRIORITY_HIGH);
            }
            final Intent resultIntent;
            final Intent contactIntent;
            // Both branches put ContactTabActivity underneath. Only the conversation screen
            // differs, and it gets the contactId extra.
            if (contactIsFree) {
                resultIntent = new Intent(context, FreeContactConversation.class);
                contactIntent = new Intent(context, ContactTabActivity.class);

            } else {
                resultIntent = new Intent(context, ContactConversation.class);
                contactIntent = new Intent(context, ContactTabActivity.class);
            }
            resultIntent.putExtra("contactId", contactId);
            // With getActivities, the last intent is the one shown and the earlier ones form the
            // back stack. Pressing back from the conversation therefore returns to the contact
            // tabs.
            builder.setContentIntent(PendingIntent.getActivities(context, randomNum(0, 5000),
                    new Intent[]{contactIntent, resultIntent},
                    PendingIntent.FLAG_ONE_SHOT));
            //notify user
            final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                Log.e("CF", "notifying manager" );
                // Using contactId as the notification id keeps one notification per contact. A
                // newer message from the same contact replaces the older one.
                notificationManager.notify(contactId, builder.build());
            }
        }
    }

    /**
     * Builds the notification shown while responses are being fetched.
     */
    public static Notification serviceNotification(Context context) {
        // Only builds the notification and does not post it. The empty BigTextStyle adds no text
        // beyond the title.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel();
        }
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, RESPONSE_CHANNEL_ID)
                .setContentTitle("Fetching responses").setSmallIcon(R.drawable.cf_launcher)
                .setAutoCancel(true)
                .setStyle(style);
        return builder.build();
    }


    /**
     * Starts an alarm for a particular contact in the provided context.
     * The interval is given in minutes.
     */
    public static void startAlarm(Context context, int contactId, int interval) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, SmsAlarmReceiver.class);
        intent.putExtra("contact_id", contactId);
        // contactId is the request code, so each contact has its own PendingIntent.
        // FLAG_CANCEL_CURRENT drops any earlier one for that contact, so calling again with a new
        // interval replaces the old schedule.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, contactId, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        // Minutes are converted to milliseconds in long arithmetic, so long intervals such as 25
        // days stay positive. For example, 60 gives 3,600,000 ms. The first fire is one full
        // interval from now.
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + (interval * 60 * 1000L),
                interval * 60 * 1000L, pendingIntent);
    }

    /**
     * Cancels an alarm for a particular contact in the provided context.
     */
    public static void stopAlarm(Context context, int contactId) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, SmsAlarmReceiver.class);
        // PendingIntent matching ignores extras, so this intent without contact_id still matches
        // the one made by startAlarm for the same contactId request code and component.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, contactId, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        alarmManager.cancel(pendingIntent);
    }

    /**
     * Converts a formatted String into a date object
     * Note: String must be in the format yyyy-MM-dd HH:mm:ss
     */
    public static Date dateFromString(String passedDate) {
        try {
            // A new formatter is built on each call because SimpleDateFormat is not thread-safe.
            // The input is read as UTC.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            return dateFormat.parse(passedDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // On a parse failure, the current time is returned instead of null.
        return new Date();
    }

    /**
     * Converts a date object into a string formatted in the local time zone
     * Returns String in the format MMM d h:mm a
     */
    public static String dateToString(Date date) {
        SimpleDateFormat dateFormat =
                new SimpleDateFormat("MMM d h:mm a");
        // Month names and the AM/PM marker follow the default locale. For example, a date on 5
        // March at 14:07 local time prints as "Mar 5 2:07 PM".
        dateFormat.setTimeZone(TimeZone.getDefault());
        return dateFormat.format(date);
    }

    /**
     * Formats the sent count as current/total, e.g. 1/5.
     */
    public static String getSentString(int current, int total) {
        // The empty string at the front forces string concatenation. For example, 3 and 5 give
        // "3/5".
        return "" + current + "/" + total;
    }

    /**
     * Takes in an interval in minutes and converts it to a meaningful string.
     * For example, 60 minutes becomes hourly, 1440 minutes becomes daily.
     */
    public static String intervalToString(int interval) {
        // Days count only for whole days. Hours drop remainders: 90 gives hours 1, so it reads
        // "hourly". 1500 reads "25 hours" and 2880 "2 days". 45 falls through to minutes.
        int hours = interval / 60;
        int days = interval % (60 * 24) == 0 ? hours / 24 : 0;

        // The checks run from the largest unit down, so 1440 reads as daily before the hour checks
        // are reached.
        if (days == 1) {
            return sAppContext.getString(R.string.daily);
        } else if (days > 1) {
            return days + " " + sAppContext.getString(R.string.days);
        } else if (hours == 1) {
            return sAppContext.getString(R.string.hourly);
        } else if (hours > 1) {
            return hours + " " + sAppContext.getString(R.string.hours);
        }
        // Intervals under 60, such as 45, fall through to minutes.
        return interval + " " + sAppContext.getString(R.string.minutes);
    }

    /**
     * "Minutes" and "Hours" are matched exactly and case-sensitively, and any other unit counts as
     * days. For example, ("2", "Hours") gives 120 and ("3", "Days") gives 4320. A non-numeric
     * value throws NumberFormatException.
     */
    public static int intervalStringToMinutes(String intervalValue, String unit) {
        int value = Integer.parseInt(intervalValue);
        if (unit.equals("Minutes")) {
            return (value);
        }
        if (unit.equals("Hours")) {
            return (value * 60);
        }
        return (value * 60 * 24);


    }

    /**
     * Returns (value, unit index), where 0 is minutes, 1 is hours and 2 is days. An exact hour
     * such as 60 is not reported in hours, so it comes back as (60, 0). 90 gives (90, 0), 1500
     * gives (25, 1), and 2880 gives (2, 2).
     */
    public static Pair<Integer, Integer> intervalToDialogVals(int interval) {
        int hours = interval / 60;
        int days = interval % (60 * 24) == 0 ? hours / 24 : 0;

        // 1440 gives (1, 2). An exact day is reported in days, unlike an exact hour.
        if (days >= 1) {
            return new Pair<>(days, 2);

        } else if (hours > 1) {
            return new Pair<>(hours, 1);
        }
        return new Pair<>(interval, 0);
    }

    /**
     * Both bounds are inclusive, because Math.random is below 1 and the range adds 1. For example,
     * randomNum(0, 5000) yields 0 through 5000.
     */
    public static int randomNum(int rangeMin, int rangeMax) {
        double range = rangeMax - rangeMin + 1;
        return rangeMin + (int) (Math.random() * range);
    }

    public static void shareScreenShot(final Activity activity) {
        String path;
        Bitmap bitmap = takeScreenShot(activity);
        // insertImage returns a content URI string, or null when the store fails. A failure leads
        // to a second attempt through getImageUri.
        path = MediaStore.Images.Media.insertImage(activity.getContentResolver(), bitmap, "cfshare.jpeg", null);
        if (path == null) {
            CFLogger.w("screenshot attempt null", "first");
            path = getImageUri(activity, bitmap);
            if (path == null) {
                CFLogger.w("screenshot attempt null", "second");
                // If both attempts fail, sharing still goes ahead with an empty URI, so only the
                // text reaches the chooser.
                path = "";
            }
        }

        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/jpeg");

        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(path));
        shareIntent.putExtra(Intent.EXTRA_TEXT, "http://www.shareapp.example @ShareApp");
        activity.startActivity(Intent.createChooser(shareIntent, "Share using"));
    }

    private static Bitmap takeScreenShot(Activity activity) {
        View decorView = activity.getWindow().getDecorView();
        decorView.setDrawingCacheEnabled(true);
        decorView.buildDrawingCache();
        Bitmap bitmap = decorView.getDrawingCache();
        Bitmap bm;
        Rect frame = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        // The top of the visible frame is the status bar height, which is cut from the capture.
        int statusBarHeight = frame.top;
        // crop off the status bar
        bm = Bitmap.createBitmap(
                bitmap,
                0,
                statusBarHeight,
                activity.getWindowManager().getDefaultDisplay().getWidth(),
                activity.getWindowManager().getDefaultDisplay().getHeight()
                        - statusBarHeight);
        // The cache is released only after the crop has read from it.
        decorView.destroyDrawingCache();
        return bm;
    }

    private static String getImageUri(Context inContext, Bitmap inImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Writes the image as JPEG at full quality into an in-memory stream, and then inserts the
        // bitmap into the media store.
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        return MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "cfshare.jpeg", null);
    }

    /**
     * Convert a long value to an int. This method should be used when we are certain that the long value
     * will fit into an int. If the long value doesn't fit into an int, an exception will be thrown.
     */
    public static int safeLongToInt(long l) {
        // For example, 3000000000L is above Integer.MAX_VALUE and throws, while -5L passes through
        // unchanged.
        if (l < Integer.MIN_VALUE || l > Integer.MAX_VALUE) {
            throw new IllegalArgumentException
                    (l + " cannot be cast to int without changing its value.");
        }
        return (int) l;
    }

    /**
     * For example, 2 hours and 30 minutes give 150. The int arithmetic has no overflow check.
     */
    public static int hoursMinToMinutes(int hours, int minutes) {
        return ((hours * 60) + minutes);
    }


}
