/*
 * Holds the preference key and the writer for the last-write stamp of widget data.
 */
package ca.callenex.app;

import android.content.SharedPreferences;

// When the widget data was last written: the stamp WidgetDataState.current reads to tell fresh
// data from stale.
final class WidgetRefreshPolicy {

    /**
     * Stored as a long of epoch milliseconds, whatever markDataWritten is given.
     */
    static final String PREF_DATA_WRITTEN_AT = "widgetDataWrittenAt";

    private WidgetRefreshPolicy() {}

    // Writes into the caller's edit so the stamp lands in the same apply as the payload.
    static void markDataWritten(SharedPreferences.Editor edit, long nowMs) {
        edit.putLong(PREF_DATA_WRITTEN_AT, nowMs);
    }
}
