/*
 * Handles the refresh tap: marks the data as updating, redraws, and queues one fetch.
 */
package ca.callenex.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

// The refresh tap of both widgets: shows the spinner at once and refreshes in the background.
public class WidgetRefreshReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Marking and redrawing come before the enqueue, so the spinner is up before the worker
        // runs, and the worker's own redraw later replaces it. Each tap enqueues a separate
        // one-time request.
        WidgetDataState.mark(context.getSharedPreferences(WidgetPlugin.PREFS, Context.MODE_PRIVATE),
                WidgetDataState.S_UPDATING, System.currentTimeMillis());
        WidgetPlugin.broadcastAll(context);
        WorkManager.getInstance(context).enqueue(OneTimeWorkRequest.from(WidgetRefreshWorker.class));
    }
}
