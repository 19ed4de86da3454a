/*
 * Drives both widget providers under Robolectric through a Host helper in which a portfolio widget
 * and a movers widget are already placed. Plugin calls push JSON into shared preferences, and the
 * tests then read the texts, text sizes, colours and visibility of the views each instance shows.
 * Steps inside a test depend on the stored state that the earlier steps left.
 */
package ca.callenex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import androidx.work.WorkInfo;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

// Jobs 3, 4, 6, 7, 8 and 11: what the widgets show after pushes, placements, resizes, taps and deletions.
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    /**
     * A full push: it carries totalValue, a daily change pointing down and three movers already
     * ordered best first, all stamped 10:42.
     */
    private static final String PUSH = "{\"totalValue\":\"$12,345.67\",\"dailyChange\":\"-1.2%\","
            + "\"dailyChangeAmount\":\"-$146.00\",\"dailyChangeDir\":\"down\",\"pushedAt\":\"10:42\","
            + "\"changeLabel\":\"Today\",\"mover1Label\":\"SHOP\",\"mover1Change\":\"+5.1%\",\"mover1Dir\":\"up\","
            + "\"mover2Label\":\"RY\",\"mover2Change\":\"+0.8%\",\"mover2Dir\":\"up\","
            + "\"mover3Label\":\"TD\",\"mover3Change\":\"-1.4%\",\"mover3Dir\":\"down\"}";
    /**
     * Ids of the portfolio and movers widgets the Host starts with.
     */
    private static final int PORTFOLIO = 1, MOVERS = 2;

    private Host host;
    private SharedPreferences prefs;

    @Before
    public void start() throws Exception {
        host = new Host();
        prefs = host.context.getSharedPreferences(WidgetPlugin.PREFS, Context.MODE_PRIVATE);
    }

    @Test
    public void pushRepaintsBothWidgetsAndAFullPushWithoutMoversEmptiesThem() throws Exception {
        // At 200 and 250 both widgets show every part, so the whole payload is visible.
        host.resize(PORTFOLIO, 200);
        host.resize(MOVERS, 250);
        host.post("Widget", "updateWidget", new JSONObject(PUSH));
        assertEquals(List.of("Portfolio", "$12,345.67", "-1.2%   -$146.00", "Today", "10:42"), host.texts(PORTFOLIO));
        assertEquals(List.of("Top movers", "Best first", "SHOP", "+5.1%", "RY", "+0.8%", "TD", "-1.4%", "10:42"),
                host.texts(MOVERS));
        assertTrue(prefs.getLong("widgetDataWrittenAt", 0) > 0);
        assertEquals("fresh", prefs.getString(WidgetDataState.PREF_STATE, null));

        // Carrying totalValue makes this a full push, so the movers and the other scalar keys it
        // omits are removed, and both widgets drop back to their titles and the value.
        host.post("Widget", "updateWidget", new JSONObject().put("totalValue", "$1.00"));
        assertEquals(List.of("Portfolio", "$1.00"), host.texts(PORTFOLIO));
        assertEquals(List.of("Top movers"), host.texts(MOVERS));
    }

    @Test
    public void pushRulesKeepMergeOrClearKeys() throws Exception {
        host.post("Widget", "updateWidget", new JSONObject(PUSH).put("mover5Label", "CP").put("mover5Change", "0%"));
        // A push without totalValue only sets what it carries.
        host.post("Widget", "updateWidget", new JSONObject().put("pushedAt", "10:45").put("refreshLang", "de"));
        assertEquals("$12,345.67", prefs.getString("totalValue", null));
        assertEquals("10:45", prefs.getString("pushedAt", null));
        assertNull(prefs.getString("widgetRefreshLang", null));
        // Seating row 1 but not row 4 empties the labels and changes of rows 4 to 8; their dirs stay.
        host.post("Widget", "updateWidget", new JSONObject().put("mover1Label", "SU").put("mover4Dir", "up"));
        assertNull(prefs.getString("mover5Label", null));
        assertEquals("up", prefs.getString("mover4Dir", null));
        assertEquals("RY", prefs.getString("mover2Label", null));
        // A full push removes the scalar keys it omits.
        host.post("Widget", "updateWidget", new JSONObject().put("totalValue", "$2.00").put("mover1Label", "SU"));
        assertNull(prefs.getString("changeLabel", null));
        assertEquals("SU", prefs.getString("mover1Label", null));
    }

    @Test
    public void placementEventsAreReportedOnce() throws Exception {
        // Each call answers with a JSON envelope whose data holds one flag per widget kind; the
        // first call reports the two placements made at start.
        JSONObject first = new JSONObject(host.post("Widget", "consumePendingEvents", null)).getJSONObject("data");
        assertTrue(first.getBoolean("portfolioEnabled") && first.getBoolean("moversEnabled"));
        // Reading consumes the events, so a second call reports neither kind.
        JSONObject again = new JSONObject(host.post("Widget", "consumePendingEvents", null)).getJSONObject("data");
        assertFalse(again.getBoolean("portfolioEnabled") || again.getBoolean("moversEnabled"));
    }

    @Test
    public void signOutShowsTheSignedOutTextAndIgnoresSignedOutPushes() throws Exception {
        // The French refreshLang stored here sets the language of the signed-out text and of the
        // movers title later on, since no later push sets a language.
        host.post("Widget", "updateWidget", new JSONObject(PUSH).put("refreshLang", "fr"));
        host.post("Widget", "clearWidgetCredentials", null);
        // After sign-out, a push flagged as signed out leaves the signed-out text in place instead
        // of showing its data.
        host.post("Widget", "updateWidget", new JSONObject(PUSH).put("refreshSignedIn", "false"));
        assertEquals(List.of("Connectez-vous pour afficher votre portefeuille"), host.texts(PORTFOLIO));
        assertEquals(List.of("Connectez-vous pour afficher votre portefeuille"), host.texts(MOVERS));
        host.resize(MOVERS, 250);
        assertEquals(List.of("Plus fortes variations", "Connectez-vous pour afficher votre portefeuille"), host.texts(MOVERS));
        // A push that does not declare itself signed out signs back in.
        host.post("Widget", "updateWidget", new JSONObject(PUSH));
        // Index 2 skips the title and the order label, so the first mover row is back.
        assertEquals("SHOP", host.texts(MOVERS).get(2));
        // The refresh tap shows only next to a stamp, also on the view the launcher already shows.
        assertEquals(View.VISIBLE, host.view(MOVERS).findViewById(R.id.movers_refresh).getVisibility());
        host.post("Widget", "clearWidgetCredentials", null);
        assertEquals(View.GONE, host.view(MOVERS).findViewById(R.id.movers_refresh).getVisibility());
    }

    @Test
    public void portfolioRendersEachSizeClassAndOpensTheApp() throws Exception {
        assertEquals(List.of("Open the app to show your portfolio"), host.texts(PORTFOLIO));
        host.post("Widget", "updateWidget", new JSONObject(PUSH));
        assertEquals(List.of("$12,345.67", "-1.2%"), host.texts(PORTFOLIO));
        // Resizing steps through the size classes: with no resize the value shows at 20 sp; 100
        // grows it to 28 sp; 130 adds the title, label and stamp; 150 joins the amount to the
        // percentage and grows the value to 34 sp.
        assertEquals(20f, textSp(PORTFOLIO, R.id.widget_total_value), 0.01);
        host.resize(PORTFOLIO, 100);
        assertEquals(28f, textSp(PORTFOLIO, R.id.widget_total_value), 0.01);
        host.resize(PORTFOLIO, 130);
        assertEquals(List.of("Portfolio", "$12,345.67", "-1.2%", "Today", "10:42"), host.texts(PORTFOLIO));
        TextView change = host.view(PORTFOLIO).findViewById(R.id.widget_daily_change);
        assertEquals(host.context.getColor(R.color.widget_down), change.getCurrentTextColor());
        host.resize(PORTFOLIO, 150);
        assertEquals("-1.2%   -$146.00", host.texts(PORTFOLIO).get(2));
        assertEquals(34f, textSp(PORTFOLIO, R.id.widget_total_value), 0.01);

        // At 150 the tap opens MainActivity with a deep link that names the large size class.
        host.tap(PORTFOLIO, "widget_root");
        Intent open = shadowOf(host.context).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("ca.callenex.app://widget?source=widget&size=large", open.getDataString());

        // A resize the provider gets for a foreign id renders nothing into it.
        new PortfolioWidgetProvider().onAppWidgetOptionsChanged(host.context,
                AppWidgetManager.getInstance(host.context), MOVERS, new android.os.Bundle());
        assertEquals(R.layout.widget_top_movers, host.widgets.getViewFor(MOVERS).getSourceLayoutResId());
    }

    @Test
    public void removingTheLastWidgetOfBothKindsCancelsTheSchedule() throws Exception {
        // The schedule stays enqueued while a widget of either kind remains, through each step of
        // deleting, placing and deleting again.
        host.delete(PORTFOLIO);
        assertEquals(WorkInfo.State.ENQUEUED, host.scheduleState());
        host.place(PortfolioWidgetProvider.class);
        host.delete(MOVERS);
        assertEquals(WorkInfo.State.ENQUEUED, host.scheduleState());
        // Id 3 is expected to be the portfolio placed above and the last widget left, so only its
        // removal cancels the work.
        host.delete(3);
        assertEquals(WorkInfo.State.CANCELLED, host.scheduleState());
    }

    @Test
    public void moversRenderTheirBucketsAndEachInstanceKeepsItsOrder() throws Exception {
        assertEquals(List.of("Open the app to show your portfolio"), host.texts(MOVERS));
        host.post("Widget", "updateWidget", new JSONObject(PUSH));
        // The one-row bucket: the solo row at its solo size, no header.
        assertEquals(List.of("SHOP", "+5.1%"), host.texts(MOVERS));
        // At 120 the header and the order label appear but only two rows fit, so TD drops out.
        host.resize(MOVERS, 120);
        assertEquals(List.of("Top movers", "Best first", "SHOP", "+5.1%", "RY", "+0.8%", "10:42"), host.texts(MOVERS));
        int other = host.place(TopMoversWidgetProvider.class);
        host.resize(other, 250);
        // The tap flips only this instance to worst first, which reverses the three filled slots
        // to TD, RY, SHOP, of which two rows fit; the other instance keeps best first.
        host.tap(MOVERS, "movers_order");
        assertEquals(List.of("Top movers", "Worst first", "TD", "-1.4%", "RY", "+0.8%", "10:42"), host.texts(MOVERS));
        assertEquals("SHOP", host.texts(other).get(2));
        host.delete(MOVERS);
        // Deleting an instance removes its per-id order key from the shared preferences.
        assertFalse(prefs.contains(TopMoversWidgetProvider.orderPrefKey(MOVERS)));

        // A lone label without a change becomes a caption in the secondary colour.
        host.post("Widget", "updateWidget", new JSONObject().put("totalValue", "$1"));
        // The totalValue-only push above cleared all movers, so this partial push leaves a single
        // label with no change beside it.
        host.post("Widget", "updateWidget", new JSONObject().put("mover1Label", "Markets closed"));
        TextView caption = host.view(other).findViewById(R.id.movers_label1);
        assertEquals(List.of("Top movers", "Markets closed"), host.texts(other));
        assertEquals(TopMoversWidgetProvider.CAPTION_MAX_LINES, caption.getMaxLines());
        assertEquals(host.context.getColor(R.color.widget_text_secondary), caption.getCurrentTextColor());
        // Rows pushed after it are in the primary colour again.
        host.post("Widget", "updateWidget", new JSONObject(PUSH));
        // Read again from the displayed view: the secondary colour set for the caption must not
        // carry over into the next render.
        TextView first = host.view(other).findViewById(R.id.movers_label1);
        assertEquals(host.context.getColor(R.color.widget_text_primary), first.getCurrentTextColor());
    }

    @Test
    public void stateStripShowsSpinnerOrStaleHintInTheStoredLanguage() {
        // 10:00 in Toronto on a Monday, inside the market window, with data written 20 minutes
        // earlier so that it counts as stale.
        long monday10am = java.time.Instant.parse("2030-01-07T15:00:00Z").toEpochMilli();
        prefs.edit().putLong("widgetDataWrittenAt", monday10am - 20 * 60_000).apply();
        assertEquals(List.of(), strip(monday10am, true));
        WidgetDataState.mark(prefs, "error", monday10am);
        assertEquals(List.of("icon", "Offline, last known values"), strip(monday10am, true));
        // Seven hours later is 17:00 local time, after the close, so the same error reads as at
        // close.
        assertEquals(List.of("icon", "At close"), strip(monday10am + 7 * 3_600_000, true));
        prefs.edit().putString("widgetRefreshLang", "fr").apply();
        WidgetDataState.mark(prefs, "auth", monday10am);
        assertEquals(List.of("icon", "Reconnectez-vous pour actualiser"), strip(monday10am, true));
        // With mayReport false the hint stays hidden even for an auth state, and the spinner does
        // too.
        assertEquals(List.of(), strip(monday10am, false));
        WidgetDataState.mark(prefs, "updating", monday10am);
        assertEquals(List.of("spinner"), strip(monday10am, true));
        assertEquals(List.of(), strip(monday10am, false));
    }

    // The visible parts of the portfolio layout's state row after render.
    private List<String> strip(long nowMs, boolean mayReport) {
        // A new RemoteViews of the portfolio layout, so only what render sets is seen.
        RemoteViews views = new RemoteViews(host.context.getPackageName(), R.layout.widget_portfolio);
        WidgetStateView.render(host.context, views, prefs, nowMs, mayReport,
                R.id.widget_state_spinner, R.id.widget_state_icon, R.id.widget_state_hint);
        // Applying with no parent inflates the layout and runs the recorded actions, giving real
        // views whose visibility can be read.
        View row = views.apply(host.context, null);
        List<String> shown = new java.util.ArrayList<>();
        if (row.findViewById(R.id.widget_state_spinner).getVisibility() == View.VISIBLE) shown.add("spinner");
        if (row.findViewById(R.id.widget_state_icon).getVisibility() == View.VISIBLE) shown.add("icon");
        TextView hint = row.findViewById(R.id.widget_state_hint);
        if (hint.getVisibility() == View.VISIBLE) shown.add(hint.getText().toString());
        return shown;
    }

    private float textSp(int id, int viewId) {
        TextView view = host.view(id).findViewById(viewId);
        // getTextSize is in pixels; dividing by scaledDensity gives back sp, which is why the
        // asserts compare against 20, 28 or 34.
        return view.getTextSize() / view.getResources().getDisplayMetrics().scaledDensity;
    }
}
