package ca.callenex.app;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "Widget")
public class WidgetPlugin extends Plugin {

    /**
     * Shared by both widget providers and this plugin.
     */
    static final String PREFS = "PortfolioWidgetPrefs";

    private static final String[] SCALAR_KEYS = {
            "totalValue", "dailyChange", "dailyChangeAmount", "dailyChangeDir",
            "pushedAt", "titlePortfolio", "titleMovers", "changeLabel", "schemaVersion"
    };

    /**
     * Must match the eight row ids in TopMoversWidgetProvider.
     */
    static final int MOVER_ROWS = 8;
    /**
     * Must be declared before PAYLOAD_KEYS. Static fields initialize in order, and payloadKeys
     * copies both arrays.
     */
    private static final String[] MOVER_KEYS = moverKeys();

    // Every key a push can write: the scalar keys followed by the mover keys.
    static final String[] PAYLOAD_KEYS = payloadKeys();

    static final String PREF_SIGNED_OUT = "widgetSignedOut"; // set on sign-out

    // Flags set when a widget is placed; read and cleared by consumePendingEvents.
    private static final String[] ENABLED_KEYS = {"portfolioEnabled", "moversEnabled"};
    static void markEnabled(Context context, String key) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putBoolean(key, true).apply();
    }

    @PluginMethod
    public void updateWidget(PluginCall call) {
        Context ctx = getContext();
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Once signed out, a push that declares itself signed out is ignored.
        if ("false".equals(call.getString("refreshSignedIn", null))
                && prefs.getBoolean(PREF_SIGNED_OUT, false)) {
            // The call still resolves, so the caller sees no error for the skipped push.
            call.resolve();
            return;
        }
        // Every write below goes into this one edit and is applied once, so payload, stamps and
        // state change together.
        SharedPreferences.Editor edit = prefs.edit();
        long now = System.currentTimeMillis();
        // Stamps when the app last wrote fresh data.
        WidgetRefreshPolicy.markDataWritten(edit, now);
        // A push clears the signed-out flag and marks the state fresh.
        edit.remove(PREF_SIGNED_OUT);
        WidgetDataState.mark(edit, WidgetDataState.S_FRESH, now);
        // Locale and masking for background refreshes.
        String rLang = call.getString("refreshLang", null);
        // Only "en" or "fr", and only "true" or "false" for masking, are stored. Any other value
        // keeps the previous one.
        if ("en".equals(rLang) || "fr".equals(rLang)) edit.putString("widgetRefreshLang", rLang);
        String rMask = call.getString("refreshMasked", null);
        if ("true".equals(rMask) || "false".equals(rMask)) edit.putString("widgetRefreshMasked", rMask);
        for (String key : SCALAR_KEYS) putIfPresent(edit, call, key);
        for (String key : MOVER_KEYS) putIfPresent(edit, call, key);
        // A push carrying totalValue is a full push: scalar keys it omits are removed.
        boolean fullPush = call.getString("totalValue", null) != null;
        if (fullPush) {
            for (String key : SCALAR_KEYS) {
                if (call.getString(key, null) == null) edit.remove(key);
            }
        }
        // A full push with no mover rows clears every mover key.
        if (fullPush && call.getString("mover1Label", null) == null) {
            for (String key : MOVER_KEYS) edit.remove(key);
        }
        // A push that seats row 1 but not row 4 clears the labels and changes of rows 4 and up.
        if (call.getString("mover1Label", null) != null && call.getString("mover4Label", null) == null) {
            // Dir keys for these rows stay, but with no label the rows are hidden. For example, a
            // push seating rows 1 to 3 empties the labels and changes of rows 4 to 8.
            for (int seat = 4; seat <= MOVER_ROWS; seat++) {
                edit.remove("mover" + seat + "Label");
                edit.remove("mover" + seat + "Change");
            }
        }
        edit.apply();
        // Broadcasts after apply so the providers repaint from the new in-memory values.
        broadcastAll(ctx);
        call.resolve();
    }

    @PluginMethod
    public void consumePendingEvents(PluginCall call) {
        SharedPreferences prefs = getContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        JSObject result = new JSObject();
        // Each flag is reported once and then cleared; an absent flag reads false.
        for (String key : ENABLED_KEYS) {
            result.put(key, prefs.getBoolean(key, false));
            edit.remove(key);
        }
        edit.apply();
        call.resolve(result);
    }

    private static String[] payloadKeys() {
        // 9 scalar keys plus 24 mover keys make 33.
        String[] keys = new String[SCALAR_KEYS.length + MOVER_KEYS.length];
        System.arraycopy(SCALAR_KEYS, 0, keys, 0, SCALAR_KEYS.length);
        System.arraycopy(MOVER_KEYS, 0, keys, SCALAR_KEYS.length, MOVER_KEYS.length);
        return keys;
    }

    private static String[] moverKeys() {
        String[] keys = new String[MOVER_ROWS * 3];
        for (int slot = 0; slot < MOVER_ROWS; slot++) {
            // Three keys per slot: index 4 is "mover2Change" and index 23 is "mover8Dir".
            keys[slot * 3] = "mover" + (slot + 1) + "Label";
            keys[slot * 3 + 1] = "mover" + (slot + 1) + "Change";
            keys[slot * 3 + 2] = "mover" + (slot + 1) + "Dir";
        }
        return keys;
    }

    // Asks both widget providers to repaint every placed instance.
    static void broadcastAll(Context context) {
        broadcastUpdate(context, PortfolioWidgetProvider.class);
        broadcastUpdate(context, TopMoversWidgetProvider.class);
    }

    private static void broadcastUpdate(Context context, Class<?> providerClass) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        int[] ids = mgr.getAppWidgetIds(new ComponentName(context, providerClass));
        // The update intent names the provider explicitly and carries all of its placed ids.
        Intent intent = new Intent(context, providerClass);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        context.sendBroadcast(intent);
    }

    // Stores the token and API base for background refreshes when the base is allowed and
    // starts the schedule; otherwise clears them and cancels the schedule.
    @PluginMethod
    public void setWidgetCredentials(PluginCall call) {
        String token = call.getString("token", null);
        String apiBase = call.getString("apiBase", null);
        Context ctx = getContext();
        SharedPreferences.Editor edit = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        // An empty token or a disallowed base clears both values and cancels the schedule. The
        // signed-out flag and the payload are left untouched.
        if (token != null && !token.isEmpty() && WidgetRefreshWorker.isAllowedApiBase(apiBase)) {
            edit.putString("widgetToken", token).putString("widgetApiBase", apiBase).apply();
            WidgetSchedule.ensureScheduled(ctx);
        } else {
            edit.remove("widgetToken").remove("widgetApiBase").apply();
            WidgetSchedule.cancel(ctx);
        }
        call.resolve();
    }

    // Clears the credentials, wipes the payload, marks signed out, stops the schedule and
    // repaints both widgets.
    @PluginMethod
    public void clearWidgetCredentials(PluginCall call) {
        Context ctx = getContext();
        SharedPreferences.Editor edit = ctx
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .remove("widgetToken").remove("widgetApiBase");
        markSignedOut(edit);
        edit.apply();
        WidgetSchedule.cancel(ctx);
        // Sent after apply, so the widgets repaint already in the signed-out state.
        broadcastAll(ctx);
        call.resolve();
    }

    // Removes every payload key and sets the signed-out flag in the caller's edit.
    static void markSignedOut(SharedPreferences.Editor edit) {
        // Removing totalValue makes the movers widget treat itself as never pushed.
        for (String key : PAYLOAD_KEYS) edit.remove(key);
        edit.putBoolean(PREF_SIGNED_OUT, true);
    }

    private static void putIfPresent(SharedPreferences.Editor edit, PluginCall call, String key) {
        String value = call.getString(key, null);
        // An absent key leaves the stored value unchanged.
        if (value != null) edit.putString(key, value);
    }
}
