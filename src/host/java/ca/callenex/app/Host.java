/*
 * Plays the Android system around the app for AppHost and the tests. The constructor must run
 * first: it sets the clock, routes WorkManager into a local queue, starts the launcher activity
 * and takes the bridge's JavaScript interface, then places one widget of each kind, which the
 * tests address as ids 1 and 2. Every action ends with settle, which idles all loopers so
 * broadcasts and bridge callbacks land before the caller reads anything. Widget texts come from
 * rebuilding the view a launcher would show at the size set by resize, and background work runs
 * only when runDueWork drains the queue.
 */
package ca.callenex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.util.SizeF;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.TextView;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.MessageHandler;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

// The host's part, with Robolectric as Android: starts the launcher activity, so the real Capacitor
// bridge starts with its plugins, places widgets as a home screen does, posts messages to the bridge
// as Capacitor's JS runtime does, and runs the WorkManager work that is due, as the OS would.
final class Host {

    /**
     * The Robolectric application; SharedPreferences, broadcasts and WorkManager all go through
     * it.
     */
    final Application context = RuntimeEnvironment.getApplication();
    /**
     * The shadow creates widget ids and keeps each widget's last RemoteViews, which view reads by
     * reflection.
     */
    final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
    // Placed widget id -> its provider.
    final Map<Integer, Class<? extends AppWidgetProvider>> placed = new LinkedHashMap<>();
    // Placed widget id -> the view shown for it at a fitting size.
    private final Map<Integer, View> shown = new LinkedHashMap<>();
    /**
     * WorkManager's executor only appends here, so no worker runs until runDueWork polls it.
     */
    private final Queue<Runnable> work = new ConcurrentLinkedQueue<>();
    private final WebView webView;
    private final MessageHandler bridge;
    /**
     * Incremented before use, so the first message a Host posts carries callbackId 1.
     */
    private int callbackId;

    Host() throws ReflectiveOperationException {
        // Robolectric's clock, which the app reads, starts at this machine's time.
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
        // The WebView shadow is given a current WebView package, with this name and version,
        // before the activity creates the bridge's WebView.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "130.0.6723.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // Work waits in a queue until runDueWork, so what a tap shows before its refresh can be seen.
        WorkManagerTestInitHelper.initializeTestWorkManager(context,
                new Configuration.Builder().setExecutor(work::add).setTaskExecutor(new SynchronousExecutor()).build(),
                WorkManagerTestInitHelper.ExecutorsMode.PRESERVE_EXECUTORS);
        // The launcher activity is found through the package's launch intent, and asSubclass
        // throws ClassCastException unless it extends BridgeActivity; setup drives it through
        // create, start and resume.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        BridgeActivity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(BridgeActivity.class), launch).setup().get();
        webView = activity.getBridge().getWebView();
        // The object registered under androidBridge is the MessageHandler that post calls
        // directly, without any JavaScript.
        bridge = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        // Robolectric hands a broadcast addressed to one provider to every receiver whose filter
        // matches it too; the widget service addresses each provider alone.
        for (ShadowApplication.Wrapper receiver : shadowOf(context).getRegisteredReceivers()) {
            // An empty filter matches no action, so from here on providers receive only broadcasts
            // addressed to them by component, as send does.
            if (receiver.broadcastReceiver instanceof AppWidgetProvider) receiver.intentFilter = new IntentFilter();
        }
        // Portfolio is placed before movers, and callers depend on this order for the widget ids.
        place(PortfolioWidgetProvider.class);
        place(TopMoversWidgetProvider.class);
    }

    int place(Class<? extends AppWidgetProvider> provider) {
        // The shadow enables only the first widget it ever creates; a home screen, each kind's first.
        ReflectionHelpers.setStaticField(ShadowAppWidgetManager.class, "isWidgetsEnabled", placed.containsValue(provider));
        // The layout given here is only the shadow's initial view; once a size is set, view
        // rebuilds from the provider's RemoteViews instead.
        int id = widgets.createWidget(provider, provider == PortfolioWidgetProvider.class
                ? R.layout.widget_portfolio : R.layout.widget_top_movers);
        placed.put(id, provider);
        settle();
        return id;
    }

    // Posts one message as Capacitor's JS does and returns what the bridge hands back to the web layer.
    String post(String pluginId, String methodName, JSONObject options) throws JSONException {
        // A null options becomes an empty object, so a plugin always receives an object.
        JSONObject message = new JSONObject().put("type", "message").put("callbackId", String.valueOf(++callbackId))
                .put("pluginId", pluginId).put("methodName", methodName)
                .put("options", options == null ? new JSONObject() : options);
        bridge.postMessage(message.toString());
        settle();
        // The bridge answers by evaluating a script call whose single argument is the result JSON;
        // this keeps what lies between the first opening parenthesis and the last character, e.g.
        // f({...}) gives {...}. It relies on the answer being the last script evaluated once
        // settle has run.
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        return js.substring(js.indexOf('(') + 1, js.length() - 1);
    }

    // Removes a placed widget as the home screen and the widget service do.
    void delete(int id) {
        // The widget is forgotten here first, so the check below sees whether any of its kind
        // remain.
        Class<? extends AppWidgetProvider> provider = placed.remove(id);
        // Removing the entry from the shadow's private map means the shadow no longer knows the id
        // by the time the provider's broadcasts are delivered.
        ReflectionHelpers.<Map<Integer, ?>>getField(widgets, "widgetInfos").remove(id);
        send(provider, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        // DISABLED goes out only after the last widget of a kind is removed; e.g. deleting id 1
        // while a second portfolio widget stays sends only DELETED.
        if (!placed.containsValue(provider)) send(provider, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
    }

    void resize(int id, int heightDp) {
        Bundle options = new Bundle();
        // Width is fixed at 180 dp, the same width view asks for. Min equal to max gives one exact
        // size, so the sized RemoteViews chosen in view match this height.
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 180);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 180);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, heightDp);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, heightDp);
        // The options change reaches the app as a broadcast, and settle applies whatever views the
        // provider pushes in response before this returns.
        AppWidgetManager.getInstance(context).updateAppWidgetOptions(id, options);
        settle();
    }

    // The shadow applies the smallest entry of sized RemoteViews; a launcher, the one that fits the
    // widget's size options, onto the view it already shows when that has the same layout.
    View view(int id) {
        // A height of 0 means resize was never called for this id, so the shadow's own view is
        // used.
        int height = AppWidgetManager.getInstance(context).getAppWidgetOptions(id).getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
        if (height == 0) return widgets.getViewFor(id);
        // Reads the provider's last RemoteViews from the shadow's private state and lets
        // RemoteViews pick the entry for 180 dp by this height.
        RemoteViews views = ReflectionHelpers.<RemoteViews>getField(
                ReflectionHelpers.<Map<Integer, Object>>getField(widgets, "widgetInfos").get(id), "lastRemoteViews")
                .getRemoteViewsToApply(context, new SizeF(180, height));
        View old = shown.get(id);
        // Reapplying onto the view already shown keeps its identity, so a view found before an
        // update is still the one on screen. A different layout is inflated anew into a fresh
        // parent and remembered.
        if (old != null && views.canRecycleView(old)) {
            views.reapply(context, old);
            return old;
        }
        shown.put(id, views.apply(context, new FrameLayout(context)));
        return shown.get(id);
    }

    // Taps a view of a placed widget, by its id name.
    void tap(int id, String viewName) {
        // An unknown name resolves to id 0, so findViewById returns null and the click throws; a
        // view without a click handler does nothing.
        view(id).findViewById(context.getResources().getIdentifier(viewName, "id", context.getPackageName()))
                .performClick();
        settle();
    }

    // Lets time pass; past a period, the periodic refresh is due again.
    void waitMinutes(long minutes) {
        // The clock moves first, so anything settle runs sees the new time.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(minutes));
        // Below 15 minutes only the clock moves; 15 minutes or more counts as one full period,
        // however many periods have passed.
        if (minutes < 15) return;
        for (WorkInfo info : scheduledWork()) {
            if (info.getState() == WorkInfo.State.ENQUEUED) {
                // The test driver then hands the periodic work to the executor, which puts it in
                // the queue; it runs only at runDueWork.
                WorkManagerTestInitHelper.getTestDriver(context).setPeriodDelayMet(info.getId());
            }
        }
        settle();
    }

    // The state of the periodic refresh, once the work that is due has run.
    WorkInfo.State scheduleState() {
        // Due work runs first so the state reflects it; get(0) throws when no unique work of that
        // name was ever enqueued.
        runDueWork();
        return scheduledWork().get(0).getState();
    }

    private List<WorkInfo> scheduledWork() {
        try {
            // Any failure of the future becomes an unchecked exception.
            return WorkManager.getInstance(context).getWorkInfosForUniqueWork(WidgetSchedule.WORK_NAME).get();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // Runs the work that is due; false when there was none.
    boolean runDueWork() {
        boolean ran = false;
        // ran is set in the update clause, so it is true exactly when the body ran at least once.
        // Work queued while a worker runs is picked up by the same loop.
        for (Runnable next; (next = work.poll()) != null; ran = true) {
            next.run();
            // settle runs after each worker, so its broadcasts and widget updates are applied
            // before the next one runs.
            settle();
        }
        return ran;
    }

    // The texts a widget shows, in layout order; a visible spinner reads "(updating)".
    List<String> texts(int id) {
        List<String> texts = new ArrayList<>();
        collect(view(id), texts);
        return texts;
    }

    /**
     * Walks depth first in child order; a view that is not VISIBLE hides its whole subtree, and an
     * empty TextView adds nothing.
     */
    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof ProgressBar) texts.add("(updating)");
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    private void send(Class<?> provider, Intent intent) {
        // The broadcast is addressed by component, since the constructor emptied the providers'
        // filters.
        context.sendBroadcast(intent.setComponent(new ComponentName(context, provider)));
        settle();
    }

    // Runs what every looper has been handed, three rounds: a plugin call hops from the plugin
    // thread to the main thread, and its result on to the WebView there.
    void settle() {
        // With fewer rounds, post could read a stale last script before the answer reaches the
        // WebView.
        for (int round = 0; round < 3; round++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
        }
    }
}
