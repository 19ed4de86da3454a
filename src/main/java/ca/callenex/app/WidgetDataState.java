package ca.callenex.app;

import android.content.SharedPreferences;

// Data-state verdict for the widget's state strip, computed from the refresh state key,
// its timestamp and the time data was last written.
final class WidgetDataState {

    static final String PREF_STATE = "widgetRefreshState"; // updating | fresh | auth | error
    static final String PREF_STATE_AT = "widgetRefreshStateAt";

    static final String S_UPDATING = "updating";
    static final String S_FRESH = "fresh";
    static final String S_AUTH = "auth";
    static final String S_ERROR = "error";

    // Past this age an "updating" state no longer shows a spinner.
    static final long SPINNER_TTL_MS = 2 * 60 * 1000;

    // Data older than this is stale.
    private static final long STALE_MS = 15 * 60 * 1000;

    static final int FRESH = 0, UPDATING = 1, OFFLINE = 2, AUTH = 3, AT_CLOSE = 4;

    private WidgetDataState() {}

    // Pure verdict. marketOpen is only consulted on the stale-value path.
    static int state(String stateKey, long stateAtMs, long writtenAtMs, boolean marketOpen, long nowMs) {
        if (writtenAtMs <= 0) return FRESH; // never stamped: nothing to caveat
        // Checks run in priority order. A recent "updating" outranks everything, then fresh data
        // outranks any stored key, then auth, then a closed market.
        if (S_UPDATING.equals(stateKey) && withinTtl(stateAtMs, nowMs)) return UPDATING;
        if (nowMs - writtenAtMs < STALE_MS) return FRESH; // current value wins regardless of key
        if (S_AUTH.equals(stateKey)) return AUTH;
        // For example, data written 20 minutes ago with key "error" reads OFFLINE while the market
        // is open and AT_CLOSE when it is closed. A stale value with any other key, or none, reads
        // FRESH.
        if (!marketOpen) return AT_CLOSE;
        if (S_ERROR.equals(stateKey)) return OFFLINE;
        return FRESH;
    }

    // A stamp in the future fails the TTL.
    private static boolean withinTtl(long stateAtMs, long nowMs) {
        long age = nowMs - stateAtMs;
        // For example, a stamp 119 999 ms old still spins, while one 120 000 ms old does not.
        return age >= 0 && age < SPINNER_TTL_MS;
    }

    static int current(SharedPreferences prefs, long nowMs) {
        // Missing keys read as 0 or null. An unstamped payload is therefore FRESH, and "updating"
        // with no stamp is far past the TTL.
        return state(prefs.getString(PREF_STATE, null),
                prefs.getLong(PREF_STATE_AT, 0),
                prefs.getLong(WidgetRefreshPolicy.PREF_DATA_WRITTEN_AT, 0),
                WidgetSchedule.inMarketWindow(nowMs),
                nowMs);
    }

    static void mark(SharedPreferences prefs, String key, long nowMs) {
        prefs.edit().putString(PREF_STATE, key).putLong(PREF_STATE_AT, nowMs).apply();
    }

    // Writes into the caller's edit so the state lands in the same apply as the payload.
    static void mark(SharedPreferences.Editor edit, String key, long nowMs) {
        edit.putString(PREF_STATE, key).putLong(PREF_STATE_AT, nowMs);
    }
}
