/*
 * Runs one background fetch for both widgets, from the periodic schedule or a refresh tap. It
 * reads the token, API base, language and masking from the widget preferences. It skips when
 * credentials are missing or the base is refused, and otherwise GETs the widget endpoint. A 200
 * body replaces the stored payload and marks it fresh; auth and other failures mark the state
 * instead, and either way both widgets are redrawn.
 */
package ca.callenex.app;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

// Fetches the widget payload with the stored token and stores it as a full push would.
public class WidgetRefreshWorker extends Worker {

    /**
     * Applies to connecting and to each read separately.
     */
    private static final int TIMEOUT_MS = 15_000;

    public WidgetRefreshWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    // An https URL with a host, or plain http to a server on this device.
    static boolean isAllowedApiBase(String apiBase) {
        if (apiBase == null) return false;
        try {
            URI uri = new URI(apiBase);
            String host = uri.getHost();
            if (host == null || host.isEmpty()) return false;
            return "https".equals(uri.getScheme()) || ("http".equals(uri.getScheme()) && "localhost".equals(host));
        } catch (URISyntaxException e) {
            return false;
        }
    }

    @NonNull
    @Override
    public Result doWork() {
        Context ctx = getApplicationContext();
        SharedPreferences prefs = ctx.getSharedPreferences(WidgetPlugin.PREFS, Context.MODE_PRIVATE);
        String token = prefs.getString("widgetToken", null);
        String apiBase = prefs.getString("widgetApiBase", null);
        // Signed out, or never signed in: nothing to fetch.
        if (token == null || token.isEmpty() || !isAllowedApiBase(apiBase)) return Result.success();
        // The stored values, or the defaults en and false, go into the query string as they are.
        String lang = prefs.getString("widgetRefreshLang", "en");
        String masked = prefs.getString("widgetRefreshMasked", "false");
        String state;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(
                    apiBase + "/widget?lang=" + lang + "&masked=" + masked).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestProperty("Authorization", "Bearer " + token);
            int code = conn.getResponseCode();
            // Redirects and every other non-200 code count as error, not auth.
            if (code == 401 || code == 403) {
                state = WidgetDataState.S_AUTH;
            } else if (code != 200) {
                state = WidgetDataState.S_ERROR;
            } else {
                store(prefs, new JSONObject(read(conn.getInputStream())));
                // null marks success, because store has already stamped the data fresh in its own
                // edit.
                state = null;
            }
            conn.disconnect();
        } catch (IOException | JSONException e) {
            state = WidgetDataState.S_ERROR;
        }
        if (state != null) WidgetDataState.mark(prefs, state, System.currentTimeMillis());
        // Redraws on success and failure alike, so the spinner set by a tap is always replaced.
        WidgetPlugin.broadcastAll(ctx);
        return state == null ? Result.success() : Result.failure();
    }

    // As a full push: keys the payload holds are set, the others removed; stamped and fresh.
    private static void store(SharedPreferences prefs, JSONObject payload) throws JSONException {
        SharedPreferences.Editor edit = prefs.edit();
        for (String key : WidgetPlugin.PAYLOAD_KEYS) {
            // isNull is true for a missing key as well as for JSON null, so keys the fetch omits
            // are cleared rather than kept from an older push; other values are stored via
            // getString.
            if (payload.isNull(key)) edit.remove(key);
            else edit.putString(key, payload.getString(key));
        }
        long now = System.currentTimeMillis();
        WidgetRefreshPolicy.markDataWritten(edit, now);
        WidgetDataState.mark(edit, WidgetDataState.S_FRESH, now);
        // A single apply, so the payload, the stamp and the fresh state become visible together.
        edit.apply();
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream body = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            // Reads 8 KB at a time until the end of the stream; the bytes are decoded as UTF-8
            // whatever the response declares.
            for (int n; (n = body.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toString("UTF-8");
        }
    }
}
