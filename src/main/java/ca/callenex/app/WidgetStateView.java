/*
 * Shared by both widget providers. render sets the spinner, the stale icon and the hint of the
 * state strip from the stored data state, and localized supplies string resources in the language
 * the app stored.
 */
package ca.callenex.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Locale;

// The data-state strip both widgets share (spinner, stale icon and hint), and the resources of
// the language the app pushed for them.
final class WidgetStateView {

    private WidgetStateView() {}

    // Resources in the stored widgetRefreshLang (en or fr); any other value keeps the context's own.
    static Context localized(Context context, SharedPreferences prefs) {
        String lang = prefs.getString("widgetRefreshLang", null);
        // A null or unsupported language returns the same context untouched.
        if (!"en".equals(lang) && !"fr".equals(lang)) return context;
        // The configuration is copied so the context's own resources keep their locale.
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(new Locale(lang));
        return context.createConfigurationContext(config);
    }

    // Updating shows the spinner; offline, auth and at-close show the stale icon and their hint;
    // fresh shows none. A layout that may not report staleness keeps all three hidden.
    static void render(Context context, RemoteViews views, SharedPreferences prefs, long nowMs,
                       boolean mayReport, int spinnerId, int iconId, int hintId) {
        // When mayReport is false, the state is forced to FRESH, which hides all three views.
        int state = mayReport ? WidgetDataState.current(prefs, nowMs) : WidgetDataState.FRESH;
        int hint = 0;
        if (state == WidgetDataState.OFFLINE) hint = R.string.widget_state_offline;
        if (state == WidgetDataState.AUTH) hint = R.string.widget_state_auth;
        if (state == WidgetDataState.AT_CLOSE) hint = R.string.widget_state_at_close;
        // At most one hint applies, since the states compared are distinct; UPDATING shows the
        // spinner with no icon or hint.
        views.setViewVisibility(spinnerId, state == WidgetDataState.UPDATING ? View.VISIBLE : View.GONE);
        views.setViewVisibility(iconId, hint != 0 ? View.VISIBLE : View.GONE);
        views.setViewVisibility(hintId, hint != 0 ? View.VISIBLE : View.GONE);
        // The hint text is written only when it is shown, and through the localized context, so it
        // follows widgetRefreshLang rather than the device locale.
        if (hint != 0) views.setTextViewText(hintId, localized(context, prefs).getString(hint));
    }
}
