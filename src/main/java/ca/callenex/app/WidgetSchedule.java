/*
 * Owns the one unique periodic WorkManager job, stored under WORK_NAME, that refreshes both
 * widgets. It has calls to start the job, cancel it, or cancel it once no widget is left, plus a
 * market-hours check on Toronto local time.
 */
package ca.callenex.app;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

// The periodic background refresh of both widgets, as one unique WorkManager job.
final class WidgetSchedule {

    static final String WORK_NAME = "widgetRefresh";

    // WorkManager's shortest period, and the age past which WidgetDataState calls data stale.
    private static final long PERIOD_MINUTES = 15;

    private static final TimeZone MARKET_ZONE = TimeZone.getTimeZone("America/Toronto");

    private WidgetSchedule() {}

    // Keeps a schedule that already runs.
    static void ensureScheduled(Context context) {
        // KEEP leaves an existing job and its timing as they are, so repeated calls do not reset
        // the period.
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(
                WidgetRefreshWorker.class, PERIOD_MINUTES, TimeUnit.MINUTES).build();
        WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request);
    }

    static void cancel(Context context) {
        WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME);
    }

    // Cancels only when neither widget kind has a placed instance left.
    static void cancelIfNothingPlaced(Context context) {
        // A placed id of either kind keeps the job.
        if (placed(context, PortfolioWidgetProvider.class) || placed(context, TopMoversWidgetProvider.class)) return;
        cancel(context);
    }

    private static boolean placed(Context context, Class<?> provider) {
        int[] ids = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, provider));
        // A null array counts as nothing placed.
        return ids != null && ids.length > 0;
    }

    // Weekdays from 09:30 to 16:00, Toronto time.
    static boolean inMarketWindow(long ms) {
        // Example: 15:00 UTC on a winter weekday is 10:00 in Toronto, minute 600, which lies
        // within 570 to 959; 16:00 itself is 960 and falls outside. Only the weekday and the clock
        // time are checked.
        Calendar at = Calendar.getInstance(MARKET_ZONE);
        at.setTimeInMillis(ms);
        int day = at.get(Calendar.DAY_OF_WEEK);
        if (day == Calendar.SATURDAY || day == Calendar.SUNDAY) return false;
        int minute = at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE);
        return minute >= 9 * 60 + 30 && minute < 16 * 60;
    }
}
