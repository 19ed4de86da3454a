package ca.callenex.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.SizeF;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import java.util.HashMap;
import java.util.Map;

public class TopMoversWidgetProvider extends AppWidgetProvider {

    /**
     * Line cap for a solo row shown as a caption, meaning a pushed label with no change value.
     */
    static final int CAPTION_MAX_LINES = 3;
    /**
     * Upper bound on the solo text size; the largest bucket's soloSp is equal to it.
     */
    private static final float SOLO_SP_CAP = 34f;

    // The order-toggle tap; the PendingIntent that carries it names this provider explicitly.
    static final String ACTION_TOGGLE_ORDER = "ca.callenex.app.action.TOGGLE_MOVER_ORDER";

    // Per-instance order flag in the shared widget prefs, namespaced to its appWidgetId.
    static String orderPrefKey(int appWidgetId) {
        // For example, appWidgetId 42 gives "moversWorstFirst_42". onDeleted removes the key, so
        // the flag lives only as long as its instance.
        return "moversWorstFirst_" + appWidgetId;
    }

    // True only when the id belongs to a placed instance of this provider.
    static boolean ownsWidget(Context context, int appWidgetId) {
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) return false;
        int[] placed = AppWidgetManager.getInstance(context)
                .getAppWidgetIds(new ComponentName(context, TopMoversWidgetProvider.class));
        if (placed == null) return false;
        for (int id : placed) if (id == appWidgetId) return true;
        return false;
    }

    /**
     * An instance that was never toggled reads false and renders best-first.
     */
    static boolean isWorstFirst(Context context, int appWidgetId) {
        return context.getSharedPreferences(WidgetPlugin.PREFS, Context.MODE_PRIVATE)
                .getBoolean(orderPrefKey(appWidgetId), false);
    }

    // One size bucket: the height it needs (chrome plus font-scaled text), how many rows it
    // seats, its text sizes, and whether the header shows.
    private static final class Variant {
        final float chromeDp;
        final float textDp;
        final int rows;
        final float labelSp;
        final float changeSp;
        final float soloSp;
        final boolean header;
        Variant(float chromeDp, float textDp, int rows, float labelSp, float changeSp, float soloSp, boolean header) {
            this.chromeDp = chromeDp; this.textDp = textDp; this.rows = rows;
            this.labelSp = labelSp; this.changeSp = changeSp; this.soloSp = soloSp; this.header = header;
        }
        /**
         * Only the text part scales with font size. For example, the three-row bucket at fontScale
         * 1.3 needs 37 + 90 × 1.3 = 154 dp.
         */
        float minHeightDp(float fontScaleFactor) {
            return chromeDp + textDp * fontScaleFactor;
        }
    }

    // Size buckets, smallest to largest.
    private static final Variant[] VARIANTS = {
            new Variant(28f, 42f,  1, 15f, 15f, 15f, false),
            new Variant(37f, 72f,  2, 15f, 15f, 22f, true),
            new Variant(37f, 90f,  3, 15f, 15f, 22f, true),
            new Variant(37f, 132f, 5, 16f, 16f, 28f, true),
            new Variant(37f, 190f, 8, 16f, 16f, 34f, true)
    };

    /**
     * These three arrays are parallel and indexed by row. Their length of 8 bounds every bucket's
     * row count and matches WidgetPlugin.MOVER_ROWS.
     */
    private static final int[] ROW_IDS = {
            R.id.movers_row1, R.id.movers_row2, R.id.movers_row3, R.id.movers_row4,
            R.id.movers_row5, R.id.movers_row6, R.id.movers_row7, R.id.movers_row8
    };
    private static final int[] LABEL_IDS = {
            R.id.movers_label1, R.id.movers_label2, R.id.movers_label3, R.id.movers_label4,
            R.id.movers_label5, R.id.movers_label6, R.id.movers_label7, R.id.movers_label8
    };
    private static final int[] CHANGE_IDS = {
            R.id.movers_change1, R.id.movers_change2, R.id.movers_change3, R.id.movers_change4,
            R.id.movers_change5, R.id.movers_change6, R.id.movers_change7, R.id.movers_change8
    };

    @Override
    public void onReceive(Context context, Intent intent) {
        // Calling super first lets the standard widget broadcasts reach their callbacks. Only the
        // toggle action continues past the check below.
        super.onReceive(context, intent);
        if (intent == null || !ACTION_TOGGLE_ORDER.equals(intent.getAction())) return;
        int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) return;
        // Defense in depth against a spoofed broadcast naming a foreign id.
        if (!ownsWidget(context, appWidgetId)) return;
        SharedPreferences prefs = context.getSharedPreferences(WidgetPlugin.PREFS, Context.MODE_PRIVATE);
        String key = orderPrefKey(appWidgetId);
        // apply writes to disk later but updates the in-memory value at once, so renderOne below
        // already reads the flipped order.
        prefs.edit().putBoolean(key, !prefs.getBoolean(key, false)).apply();
        // Only the tapped instance repaints; every other instance keeps its own order.
        renderOne(context, AppWidgetManager.getInstance(context), appWidgetId);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        SharedPreferences.Editor edit = context
                .getSharedPreferences(WidgetPlugin.PREFS, Context.MODE_PRIVATE).edit();
        // Removes each deleted instance's order flag so flags do not pile up for instances that no
        // longer exist.
        for (int appWidgetId : appWidgetIds) edit.remove(orderPrefKey(appWidgetId));
        edit.apply();
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            renderOne(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager,
                                          int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        if (!ownsWidget(context, appWidgetId)) return;
        renderOne(context, appWidgetManager, appWidgetId);
    }

    private void renderOne(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // The 0.5 floor keeps bucket heights from shrinking toward the chrome alone. A reported
        // scale of 0.3 is treated as 0.5.
        float fontScale = Math.max(0.5f, context.getResources().getConfiguration().fontScale);
        boolean worstFirst = isWorstFirst(context, appWidgetId);
        RemoteViews views;
        // On API 31+ the launcher picks among all five layouts by the widget's current size. Every
        // entry shares the 180 dp width, so height alone selects the bucket.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Map<SizeF, RemoteViews> sizes = new HashMap<>();
            for (Variant variant : VARIANTS) {
                sizes.put(new SizeF(180f, variant.minHeightDp(fontScale)), build(context, variant, appWidgetId, worstFirst));
            }
            views = new RemoteViews(sizes);
        } else {
            // Older launchers get a single layout chosen from the reported minimum height. Missing
            // options, or a missing key, give 0.
            Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
            int minHeight = options != null
                    ? options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 0)
                    : 0;
            views = build(context, variantFor(minHeight, fontScale), appWidgetId, worstFirst);
        }
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    // Pre-API-31 fallback: the largest bucket whose effective size still fits the reported
    // OPTION_APPWIDGET_MIN_HEIGHT.
    private static Variant variantFor(int minHeightDp, float fontScale) {
        if (minHeightDp <= 0) return VARIANTS[1]; // no size reported: two-row bucket
        Variant chosen = VARIANTS[0];
        // VARIANTS must stay in ascending height order because the last bucket that fits wins. At
        // fontScale 1 the thresholds are 70, 109, 127, 169 and 227 dp, so 130 dp picks the
        // three-row bucket and anything under 70 dp the one-row bucket.
        for (Variant variant : VARIANTS) {
            if (minHeightDp >= variant.minHeightDp(fontScale)) chosen = variant;
        }
        return chosen;
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        // WidgetPlugin.consumePendingEvents reads and clears this flag once.
        WidgetPlugin.markEnabled(context, "moversEnabled");
        WidgetSchedule.ensureScheduled(context);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        WidgetSchedule.cancelIfNothingPlaced(context);
    }

    private static RemoteViews build(Context context, Variant variant, int appWidgetId, boolean worstFirst) {
        SharedPreferences prefs = context.getSharedPreferences(WidgetPlugin.PREFS, Context.MODE_PRIVATE);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_top_movers);

        // totalValue marks a past push. markSignedOut removes it, so after sign-out the widget
        // falls back to the pre-push rows.
        boolean everPushed = prefs.getString("totalValue", null) != null;
        String pushedAt = everPushed ? prefs.getString("pushedAt", null) : null;

        String titleMovers = prefs.getString("titleMovers", null);
        if (titleMovers != null && !titleMovers.isEmpty()) {
            views.setTextViewText(R.id.movers_title, titleMovers);
        } else if (prefs.getBoolean(WidgetPlugin.PREF_SIGNED_OUT, false)) {
            views.setTextViewText(R.id.movers_title,
                    WidgetStateView.localized(context, prefs).getString(R.string.widget_title_movers));
        } // otherwise the layout's default title stands
        views.setViewVisibility(R.id.movers_title, variant.header ? View.VISIBLE : View.GONE);
        views.setViewVisibility(R.id.movers_mark, variant.header ? View.VISIBLE : View.GONE);

        // Count the filled mover slots; worst-first reverses which slot feeds each row.
        int moverCount = 0;
        // Counts every slot with a non-empty label, not only the rows this bucket shows.
        // sourceOrder treats the first moverCount slots as the filled ones.
        if (everPushed) {
            for (int slot = 0; slot < ROW_IDS.length; slot++) {
                String slotLabel = prefs.getString("mover" + (slot + 1) + "Label", null);
                if (slotLabel != null && !slotLabel.isEmpty()) moverCount++;
            }
        }
        // For example, with 5 filled slots in worst-first, rows 1 and 2 read mover5 and mover4.
        int[] source = sourceOrder(ROW_IDS.length, moverCount, worstFirst);

        // Before any push, row 1 carries the invitation or the signed-out text.
        boolean signedOut = prefs.getBoolean(WidgetPlugin.PREF_SIGNED_OUT, false);
        Context strings = WidgetStateView.localized(context, prefs);
        String invitation = signedOut ? strings.getString(R.string.widget_signed_out)
                : strings.getString(R.string.widget_invitation);

        int shown = 0;
        int soloSlot = -1;
        for (int row = 0; row < ROW_IDS.length; row++) {
            // Rows beyond the bucket's count are hidden outright.
            if (row >= variant.rows) {
                views.setViewVisibility(ROW_IDS[row], View.GONE);
                continue;
            }
            int slot = source[row];
            // Before any push only row 1 gets text. The other rows receive a null label, and row()
            // hides them.
            String label = everPushed ? prefs.getString("mover" + (slot + 1) + "Label", null)
                    : (row == 0 ? invitation : null);
            String change = everPushed ? prefs.getString("mover" + (slot + 1) + "Change", null) : null;
            String dir = everPushed ? prefs.getString("mover" + (slot + 1) + "Dir", null) : null;
            // Resets the label color, which a caption render leaves secondary on a reapplied view.
            views.setTextColor(LABEL_IDS[row], context.getColor(R.color.widget_text_primary));
            if (row(views, ROW_IDS[row], LABEL_IDS[row], CHANGE_IDS[row], label, change,
                    variant.labelSp, variant.changeSp, colorFor(context, dir))) {
                // soloSlot ends as the last rendered row, which is the only one when shown is 1.
                shown++;
                soloSlot = row;
            }
        }
        // A single rendered row: without a change value it becomes a caption of up to three
        // lines in the secondary color; otherwise label and change grow to the solo size.
        if (shown == 1 && soloSlot >= 0) {
            // Maps the rendered row back to its slot, so worst-first reads the matching change
            // value.
            String soloChange = everPushed ? prefs.getString("mover" + (source[soloSlot] + 1) + "Change", null) : null;
            // Same test as captionRow. Before any push, the invitation or signed-out text takes
            // the else branch and shows at solo size.
            if (everPushed && (soloChange == null || soloChange.isEmpty())) {
                views.setTextViewTextSize(LABEL_IDS[soloSlot], TypedValue.COMPLEX_UNIT_SP,
                        variant.labelSp);
                views.setInt(LABEL_IDS[soloSlot], "setMaxLines", CAPTION_MAX_LINES);
                views.setTextColor(LABEL_IDS[soloSlot],
                        context.getColor(R.color.widget_text_secondary));
            } else {
                // The cap keeps the solo row from growing too large on the tallest buckets.
                float soloSp = Math.min(variant.soloSp, SOLO_SP_CAP);
                views.setTextViewTextSize(LABEL_IDS[soloSlot], TypedValue.COMPLEX_UNIT_SP, soloSp);
                // The change grows with the label but keeps the direction color set in row().
                views.setTextViewTextSize(CHANGE_IDS[soloSlot], TypedValue.COMPLEX_UNIT_SP, soloSp);
                views.setTextColor(LABEL_IDS[soloSlot],
                        context.getColor(R.color.widget_text_primary));
            }
        }

        // The stamp and the refresh tap show only with a header and a pushed time.
        boolean stamped = variant.header && pushedAt != null && !pushedAt.isEmpty();
        views.setViewVisibility(R.id.movers_stamp, stamped ? View.VISIBLE : View.GONE);
        if (stamped) views.setTextViewText(R.id.movers_stamp, pushedAt);
        // Hidden first, so a view reapplied after a stamped render loses the refresh button too.
        views.setViewVisibility(R.id.movers_refresh, View.GONE);
        if (stamped) {
            // Request code 2 is shared by every instance, since the refresh intent carries no
            // per-instance data. The tap target is the whole state row, not just the icon.
            Intent refresh = new Intent(context, WidgetRefreshReceiver.class);
            refresh.setAction("ca.callenex.app.action.REFRESH_WIDGET");
            views.setViewVisibility(R.id.movers_refresh, View.VISIBLE);
            views.setInt(R.id.movers_refresh, "setColorFilter",
                    context.getColor(R.color.widget_text_secondary));
            // FLAG_IMMUTABLE matters because API 31+ requires every PendingIntent to declare its
            // mutability.
            views.setOnClickPendingIntent(R.id.movers_state_row, PendingIntent.getBroadcast(context, 2, refresh,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        WidgetStateView.render(context, views, prefs, System.currentTimeMillis(),
                variant.header && !signedOut,
                R.id.movers_state_spinner, R.id.movers_state_icon, R.id.movers_state_hint);

        // Order toggle: only when the header shows, with more than one filled row, and while
        // signed in.
        boolean showOrder = variant.header && moverCount > 1 && !signedOut;
        views.setViewVisibility(R.id.movers_order, showOrder ? View.VISIBLE : View.GONE);
        if (showOrder) {
            views.setTextViewText(R.id.movers_order, WidgetStateView.localized(context, prefs)
                    .getString(worstFirst ? R.string.widget_order_worst_first : R.string.widget_order_best_first));
            Intent toggle = new Intent(context, TopMoversWidgetProvider.class);
            toggle.setAction(ACTION_TOGGLE_ORDER);
            toggle.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId); // per-instance key
            // appWidgetId as the request code keeps one PendingIntent per instance. Extras do not
            // make PendingIntents distinct, so with a shared code FLAG_UPDATE_CURRENT would
            // overwrite the id every instance's toggle carries.
            PendingIntent tap = PendingIntent.getBroadcast(context, appWidgetId, toggle,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.movers_order, tap);
        }

        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("ca.callenex.app://widget?source=widget_movers&size=standard"));
        // Request code 1 is shared by all instances; the deep link names this widget as the
        // source.
        PendingIntent pending = PendingIntent.getActivity(context, 1, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.movers_root, pending);
        return views;
    }

    private static int colorFor(Context context, String dir) {
        // Any other value, including null, falls back to the primary text color.
        if ("up".equals(dir)) return context.getColor(R.color.widget_up);
        if ("down".equals(dir)) return context.getColor(R.color.widget_down);
        return context.getColor(R.color.widget_text_primary);
    }

    // Row-index to mover-slot mapping: identity in best-first, reversed over the filled
    // slots in worst-first. Empty trailing slots stay on their own rows.
    static int[] sourceOrder(int slots, int filled, boolean worstFirst) {
        int[] source = new int[slots];
        for (int row = 0; row < slots; row++) {
            // For example, slots 8, filled 3 and worst-first give [2, 1, 0, 3, 4, 5, 6, 7]. A
            // filled count of 0 gives the identity.
            source[row] = worstFirst && filled > 0 && row < filled ? filled - 1 - row : row;
        }
        return source;
    }

    // True when a pushed row has no change value, so its label is shown as a caption.
    static boolean captionRow(boolean everPushed, String change) {
        return everPushed && (change == null || change.isEmpty());
    }

    // Fills one row, or hides it and returns false when there is no label.
    private static boolean row(RemoteViews views, int rowId, int labelId, int changeId,
                               String label, String change,
                               float labelSp, float changeSp, int changeColor) {
        // Null and empty labels both hide the row.
        if (label == null || label.isEmpty()) { views.setViewVisibility(rowId, View.GONE); return false; }
        views.setViewVisibility(rowId, View.VISIBLE);
        // Reset sizes and the one-line lock that a solo or caption render may change.
        views.setTextViewTextSize(labelId, TypedValue.COMPLEX_UNIT_SP, labelSp);
        views.setTextViewTextSize(changeId, TypedValue.COMPLEX_UNIT_SP, changeSp);
        views.setInt(labelId, "setMaxLines", 1);
        views.setTextViewText(labelId, label);
        if (change == null || change.isEmpty()) {
            // Label still renders (caller may upgrade to a caption via setMaxLines + color).
            views.setViewVisibility(changeId, View.GONE);
        } else {
            views.setViewVisibility(changeId, View.VISIBLE);
            views.setTextViewText(changeId, change);
            // The direction color applies only when there is a change value.
            views.setTextColor(changeId, changeColor);
        }
        return true;
    }

}
