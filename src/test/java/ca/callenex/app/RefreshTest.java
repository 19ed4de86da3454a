/*
 * Drives the refresh end to end against a local ApiServer that serves a temporary holdings file.
 * It covers storing credentials and scheduling, the periodic fetch with language and masking, the
 * failure states, and the tap refresh. Each test gets a fresh server on a free port and a fresh
 * Host whose widgets are sized, so texts come from the sized RemoteViews.
 */
package ca.callenex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import androidx.work.WorkInfo;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;

import api.ApiServer;

// Jobs 5, 9 and 10: credentials, the refresh tap and the background refresh, against the API
// stand-in on a free localhost port.
@RunWith(RobolectricTestRunner.class)
public class RefreshTest {

    /**
     * The ids Host gives its two startup widgets, portfolio placed first.
     */
    private static final int PORTFOLIO = 1, MOVERS = 2;
    /**
     * 15:00 UTC is 10:00 in Toronto in winter, inside the market window.
     */
    private static final long MONDAY_10AM = Instant.parse("2030-01-07T15:00:00Z").toEpochMilli();

    private HttpServer server;
    private String apiBase;
    private Host host;
    private SharedPreferences prefs;

    @Before
    public void start() throws Exception {
        Path holdings = Files.createTempFile("holdings", ".csv");
        Files.write(holdings, List.of("AAA,10,100,110", "BBB,5,200,190"));
        // Port 0 lets the OS pick a free port, which is read back below; secret is the token the
        // server accepts.
        server = ApiServer.start(0, "secret", holdings);
        // Plain http is allowed here only because the host is localhost.
        apiBase = "http://localhost:" + server.getAddress().getPort();
        host = new Host();
        prefs = host.context.getSharedPreferences(WidgetPlugin.PREFS, Context.MODE_PRIVATE);
        // Drains the work queued during start, so later runDueWork calls see only what the test
        // caused.
        host.runDueWork();
        // The sizes set here make view build from sized RemoteViews instead of the shadow's
        // initial view.
        host.resize(PORTFOLIO, 130);
        host.resize(MOVERS, 250);
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void credentialsAreStoredAndScheduledOnlyWithATokenAndAnAllowedBase() throws Exception {
        // The refused pairs are a plain http base off this device and an empty token with a good
        // base; neither is stored, and the job ends cancelled.
        for (String[] refused : new String[][] {{"secret", "http://example.com"}, {"", apiBase}}) {
            host.post("Widget", "setWidgetCredentials", new JSONObject().put("token", refused[0]).put("apiBase", refused[1]));
            assertNull(prefs.getString("widgetToken", null));
            assertNull(prefs.getString("widgetApiBase", null));
            assertEquals(WorkInfo.State.CANCELLED, host.scheduleState());
        }
        host.post("Widget", "setWidgetCredentials", new JSONObject().put("token", "secret").put("apiBase", apiBase));
        assertEquals("secret", prefs.getString("widgetToken", null));
        assertEquals(apiBase, prefs.getString("widgetApiBase", null));
        // Accepted credentials leave the unique job enqueued.
        assertEquals(WorkInfo.State.ENQUEUED, host.scheduleState());
    }

    @Test
    public void dueRefreshStoresTheFetchedPayloadInTheStoredLanguageAndMasking() throws Exception {
        // refreshLang and refreshMasked in a push become the language and masking the worker
        // fetches with.
        host.post("Widget", "updateWidget", new JSONObject().put("totalValue", "$1").put("mover3Label", "OLD")
                .put("refreshLang", "fr").put("refreshMasked", "true"));
        host.post("Widget", "setWidgetCredentials", new JSONObject().put("token", "secret").put("apiBase", apiBase));
        // Fifteen minutes meets the period, and runDueWork then runs the queued fetch.
        host.waitMinutes(15);
        host.runDueWork();
        List<String> portfolio = host.texts(PORTFOLIO);
        // The figures follow from the holdings rows: 10×110 + 5×190 = 2050 against 10×100 + 5×200
        // = 2000 gives +2.50 %, shown in French with the total masked.
        assertEquals(List.of("Portefeuille", "•••••", "+2,50 %", "Aujourd'hui"), portfolio.subList(0, 4));
        assertEquals(List.of("AAA", "+10,00 %", "BBB", "-5,00 %"), host.texts(MOVERS).subList(2, 6));
        // The fetched payload has no mover3Label, so the pushed OLD is removed.
        assertNull(prefs.getString("mover3Label", null));
        assertEquals("fresh", prefs.getString(WidgetDataState.PREF_STATE, null));

        // The next period fetches again.
        prefs.edit().putString("widgetRefreshMasked", "false").apply();
        host.waitMinutes(15);
        host.runDueWork();
        // French formatting separates digit groups with no-break spaces, which are normalised here
        // before comparing.
        assertEquals("2 050,00 $ CA", host.texts(PORTFOLIO).get(1).replace('\u00a0', ' ').replace('\u202f', ' '));
    }

    @Test
    public void refreshMarksAuthOnAWrongTokenAndErrorOnAnyOtherFailure() throws Exception {
        // Set after the Host constructor, which had set the clock to the real time.
        SystemClock.setCurrentTimeMillis(MONDAY_10AM);
        host.post("Widget", "updateWidget", new JSONObject().put("totalValue", "$1").put("pushedAt", "09:59"));
        host.post("Widget", "setWidgetCredentials", new JSONObject().put("token", "wrong").put("apiBase", apiBase));
        // Sixteen minutes passes the period; the wrong token must draw a 401 or 403 for the worker
        // to mark auth.
        host.waitMinutes(16);
        host.runDueWork();
        assertEquals("auth", prefs.getString(WidgetDataState.PREF_STATE, null));
        assertEquals("Sign in again to refresh", last(host.texts(PORTFOLIO)));

        host.post("Widget", "setWidgetCredentials", new JSONObject().put("token", "secret").put("apiBase", apiBase));
        // With the server down the connection fails, which the worker records as error.
        server.stop(0);
        host.waitMinutes(16);
        host.runDueWork();
        assertEquals("error", prefs.getString(WidgetDataState.PREF_STATE, null));
        assertEquals("Offline, last known values", last(host.texts(PORTFOLIO)));
        // The clock goes from 10:32 to 17:32 Toronto time, past the 16:00 close; the fetch still
        // fails, but the hint turns to At close.
        host.waitMinutes(7 * 60);
        host.runDueWork();
        assertEquals("At close", last(host.texts(PORTFOLIO)));
    }

    @Test
    public void refreshTapShowsTheSpinnerThenTheFetchedValues() throws Exception {
        host.post("Widget", "updateWidget", new JSONObject().put("totalValue", "$1").put("pushedAt", "09:59"));
        host.post("Widget", "setWidgetCredentials", new JSONObject().put("token", "secret").put("apiBase", apiBase));
        // Tapping the state row starts the refresh, and the fetch stays queued, so both widgets
        // show the spinner until runDueWork.
        host.tap(PORTFOLIO, "widget_state_row");
        assertEquals(List.of("Portfolio", "$1", "09:59", "(updating)"), host.texts(PORTFOLIO));
        assertEquals("(updating)", last(host.texts(MOVERS)));
        host.runDueWork();
        // English by default and unmasked: 10×110 + 5×190 = 2050.
        assertEquals("$2,050.00", host.texts(PORTFOLIO).get(1));
        assertFalse(host.texts(MOVERS).contains("(updating)"));
    }

    private static String last(List<String> texts) {
        return texts.get(texts.size() - 1);
    }
}
