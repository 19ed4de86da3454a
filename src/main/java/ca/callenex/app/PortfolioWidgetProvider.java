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

/**
 * Renders the portfolio widget from the display strings the app pushed into
 * SharedPreferences.
 *
 * <p>Responsive sizing (API 31+): the launcher gets one layout per size
 * region — the compact tile, a boosted compact tile from 95dp, the full
 * layout from 120dp and the large treatment (bigger type, the combined
 * percent and amount change line) from 145dp.
 * Below 31 a single layout is chosen from the option-reported height.
 */
public class PortfolioWidgetProvider extends AppWidgetProvider {

  // Region cut-lines in dp: compact below 120, boosted compact from 95, and
  // the large treatment from 145.
  private static final int COMPACT_MAX_HEIGHT_DP = 120;
  private static final int COMPACT_BOOST_MIN_DP = 95;
  private static final int LARGE_MIN_HEIGHT_DP = 145;

  // The part of a region's height (dp) that does not grow with the font scale.
  private static final int CHROME_DP = 28;

  /**
   * Scales only the part of {@code heightDp} above the fixed chrome by
   * {@code fontScale}, so region thresholds grow with the text but not with
   * the padding around it.
   */
  private static float scaled(int heightDp, float fontScale) {
    // Example: scaled(120, 1.3) = (120 - 28) * 1.3 + 28 = 147.6, and at fontScale 1.0 every
    // threshold stays as written.
    return (heightDp - CHROME_DP) * fontScale + CHROME_DP;
  }

  // Text sizes (sp) for the full and large layouts.
  private static final float CHANGE_SP = 14;
  private static final float CHANGE_SP_LARGE = 18;
  private static final float VALUE_SP = 22;
  private static final float VALUE_SP_LARGE = 34;
  // Text sizes (sp) for the compact layout, plain and boosted.
  private static final float COMPACT_VALUE_SP = 20;
  private static final float COMPACT_VALUE_SP_BOOST = 28;
  private static final float COMPACT_CHANGE_SP = 13;
  private static final float COMPACT_CHANGE_SP_BOOST = 15;
  // Size class carried in the deep link.
  private static final String SIZE_COMPACT = "compact";
  private static final String SIZE_FULL = "full";
  private static final String SIZE_LARGE = "large";

  @Override
  public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
    for (int id : appWidgetIds) {
      renderOne(context, appWidgetManager, id);
    }
  }

  @Override
  public void onEnabled(Context context) {
    super.onEnabled(context);
    // Record the placement and make sure the periodic refresh is scheduled.
    WidgetPlugin.markEnabled(context, "portfolioEnabled");
    WidgetSchedule.ensureScheduled(context);
  }

  @Override
  public void onDisabled(Context context) {
    super.onDisabled(context);
    // The last widget of this kind is gone; stop the periodic refresh unless
    // another widget still needs it.
    WidgetSchedule.cancelIfNothingPlaced(context);
  }

  @Override
  public void onAppWidgetOptionsChanged(
    Context context,
    AppWidgetManager appWidgetManager,
    int appWidgetId,
    Bundle newOptions
  ) {
    super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
    // Ignore ids that are not bound to this provider.
    if (!ownsWidget(context, appWidgetId)) return;
    renderOne(context, appWidgetManager, appWidgetId);
  }

  /** Whether {@code appWidgetId} is bound to this provider. */
  static boolean ownsWidget(Context context, int appWidgetId) {
    if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) return false;
    int[] mine =
      AppWidgetManager.getInstance(context).getAppWidgetIds(
        new ComponentName(context, PortfolioWidgetProvider.class)
      );
    if (mine == null) return false;
    for (int id : mine) {
      if (id == appWidgetId) return true;
    }
    return false;
  }

  /** Renders one widget — the single path onUpdate and resize share. */
  private void renderOne(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
    // The floor of 0.5 stops a tiny font scale from shrinking the thresholds; scaled(80, 0.5) is
    // 54.
    float fontScale = Math.max(0.5f, context.getResources().getConfiguration().fontScale);
    RemoteViews views;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      Map<SizeF, RemoteViews> sized = new HashMap<>();
      // Only the height differs, with width fixed at 180. The launcher picks the largest entry
      // that fits and falls back to the smallest. scaled rises with height, so the four keys never
      // collide in the map.
      sized.put(new SizeF(180, scaled(80, fontScale)), build(context, R.layout.widget_portfolio_compact, false, false, SIZE_COMPACT, false, false));
      sized.put(new SizeF(180, scaled(COMPACT_BOOST_MIN_DP, fontScale)), build(context, R.layout.widget_portfolio_compact, false, false, SIZE_COMPACT, false, true));
      sized.put(new SizeF(180, scaled(COMPACT_MAX_HEIGHT_DP, fontScale)), build(context, R.layout.widget_portfolio, true, true, SIZE_FULL, false, false));
      sized.put(new SizeF(180, scaled(LARGE_MIN_HEIGHT_DP, fontScale)), build(context, R.layout.widget_portfolio, true, true, SIZE_LARGE, true, false));
      views = new RemoteViews(sized);
    } else {
      Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
      // With no options the height is 0. That is treated as unknown and gives the full layout, not
      // compact.
      int minHeight = options == null ? 0 : options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 0);
      boolean compact = minHeight > 0 && minHeight < scaled(COMPACT_MAX_HEIGHT_DP, fontScale);
      // large and boost are worked out for every height, but large is used only outside compact
      // and boost only inside it.
      boolean large = minHeight >= scaled(LARGE_MIN_HEIGHT_DP, fontScale);
      boolean boost = minHeight >= scaled(COMPACT_BOOST_MIN_DP, fontScale);
      if (compact) {
        views = build(context, R.layout.widget_portfolio_compact, false, false, SIZE_COMPACT, false, boost);
      } else {
        views = build(context, R.layout.widget_portfolio, true, true, large ? SIZE_LARGE : SIZE_FULL, large, false);
      }
    }
    appWidgetManager.updateAppWidget(appWidgetId, views);
  }

  private static int colorFor(Context context, String dir) {
    if ("up".equals(dir)) {
      return context.getColor(R.color.widget_up);
    }
    if ("down".equals(dir)) {
      return context.getColor(R.color.widget_down);
    }
    return context.getColor(R.color.widget_text_secondary);
  }

  /**
   * @param showStamp whether the pushed-at stamp and the refresh button may
   *                  show, and whether the state row may report staleness.
   * @param showMark whether the title, the mark and the change label show.
   * @param sizeTag the size class carried in the deep link.
   * @param large hero type (VALUE_SP_LARGE) and the combined percent and
   *              amount change line.
   * @param compactBoost the larger type of the boosted compact region.
   */
  private static RemoteViews build(
    Context context,
    int layoutId,
    boolean showStamp,
    boolean showMark,
    String sizeTag,
    boolean large,
    boolean compactBoost
  ) {
    // Read again on each build, so on API 31+ the preferences are read four times per render.
    SharedPreferences p = context.getSharedPreferences(WidgetPlugin.PREFS, Context.MODE_PRIVATE);
    String total = p.getString("totalValue", null);
    String change = p.getString("dailyChange", null);
    String changeAmount = p.getString("dailyChangeAmount", null);
    String changeDir = p.getString("dailyChangeDir", null);
    String pushedAt = p.getString("pushedAt", null);
    // The pushed title; when absent the layout's own title stays.
    String name = p.getString("titlePortfolio", null);
    String changeLabel = p.getString("changeLabel", null);
    boolean signedOut = p.getBoolean(WidgetPlugin.PREF_SIGNED_OUT, false);
    // Resources in the pushed render locale, for the texts shown without a value.
    Context localized = WidgetStateView.localized(context, p);

    RemoteViews views = new RemoteViews(context.getPackageName(), layoutId);
    // Every layout except the compact one gets the full or large type.
    if (layoutId != R.layout.widget_portfolio_compact) {
      views.setTextViewTextSize(R.id.widget_total_value, TypedValue.COMPLEX_UNIT_SP, large ? VALUE_SP_LARGE : VALUE_SP);
      views.setTextViewTextSize(R.id.widget_daily_change, TypedValue.COMPLEX_UNIT_SP, large ? CHANGE_SP_LARGE : CHANGE_SP);
    } else {
      views.setTextViewTextSize(R.id.widget_total_value, TypedValue.COMPLEX_UNIT_SP, compactBoost ? COMPACT_VALUE_SP_BOOST : COMPACT_VALUE_SP);
      views.setTextViewTextSize(R.id.widget_daily_change, TypedValue.COMPLEX_UNIT_SP, compactBoost ? COMPACT_CHANGE_SP_BOOST : COMPACT_CHANGE_SP);
    }
    // The large layout shows the change and its amount on one line.
    if (large && change != null && !change.isEmpty() && changeAmount != null && !changeAmount.isEmpty()) {
      // The change is replaced here, so the combined text is what renders below. Example: "+1.2%"
      // and "+340.00" give "+1.2%   +340.00".
      change = change + "   " + changeAmount;
    }
    // A pushed title wins. Signed out with no title, the localized default is set. Otherwise the
    // fresh layout's own title stays.
    if (name != null && !name.isEmpty()) {
      views.setTextViewText(R.id.widget_title, name);
    } else if (signedOut) {
      views.setTextViewText(R.id.widget_title, localized.getString(R.string.widget_title_portfolio));
    }
    views.setViewVisibility(R.id.widget_title, showMark ? View.VISIBLE : View.GONE);
    views.setViewVisibility(R.id.widget_mark, showMark ? View.VISIBLE : View.GONE);
    // The stamp shows only when a value renders and the push carried its time.
    boolean hasStamp = total != null && showStamp && pushedAt != null && !pushedAt.isEmpty();
    if (total == null) {
      // No value cached: show the invitation, or the signed-out text.
      views.setTextViewText(
        R.id.widget_total_value,
        localized.getString(signedOut ? R.string.widget_signed_out : R.string.widget_invitation)
      );
      views.setViewVisibility(R.id.widget_daily_change, View.GONE);
      views.setViewVisibility(R.id.widget_change_label, View.GONE);
      views.setViewVisibility(R.id.widget_pushed_at, View.GONE);
    } else {
      views.setTextViewText(R.id.widget_total_value, total);
      if (change != null && !change.isEmpty()) {
        views.setViewVisibility(R.id.widget_daily_change, View.VISIBLE);
        views.setTextViewText(R.id.widget_daily_change, change);
        views.setTextColor(R.id.widget_daily_change, colorFor(context, changeDir));
        // The label shows only in layouts with the mark, and only next to a visible change.
        boolean showLabel =
          showMark && changeLabel != null && !changeLabel.isEmpty();
        if (showLabel) {
          views.setTextViewText(R.id.widget_change_label, changeLabel);
        }
        views.setViewVisibility(R.id.widget_change_label, showLabel ? View.VISIBLE : View.GONE);
      } else {
        views.setViewVisibility(R.id.widget_daily_change, View.GONE);
        views.setViewVisibility(R.id.widget_change_label, View.GONE);
      }
      views.setViewVisibility(R.id.widget_pushed_at, hasStamp ? View.VISIBLE : View.GONE);
      if (hasStamp) {
        views.setTextViewText(R.id.widget_pushed_at, pushedAt);
      }
    }

    // The shared state row (spinner, stale icon and hint).
    WidgetStateView.render(
      context, views, p, System.currentTimeMillis(), showStamp && !signedOut,
      R.id.widget_state_spinner, R.id.widget_state_icon, R.id.widget_state_hint);
    // The refresh button only shows next to a stamp.
    views.setViewVisibility(R.id.widget_refresh, View.GONE);
    // The refresh button is hidden first so every built layout sets its visibility explicitly.
    if (hasStamp) {
      views.setViewVisibility(R.id.widget_refresh, View.VISIBLE);
      views.setInt(R.id.widget_refresh, "setColorFilter", context.getColor(R.color.widget_text_secondary));
      Intent refresh = new Intent(context, WidgetRefreshReceiver.class);
      refresh.setAction("ca.callenex.app.action.REFRESH_WIDGET");
      // FLAG_IMMUTABLE is required from API 31. With FLAG_UPDATE_CURRENT and the fixed request
      // code, all instances share this one broadcast.
      views.setOnClickPendingIntent(
        // The whole state row is the tap target, not only the icon.
        R.id.widget_state_row,
        PendingIntent.getBroadcast(
          context,
          2,
          refresh,
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        )
      );
    }

    // Tapping the widget opens the app through a deep link carrying the size class.
    Intent open = new Intent(context, MainActivity.class);
    open.setAction(Intent.ACTION_VIEW);
    open.setData(
      Uri.parse(
        "ca.callenex.app://widget?source=widget&size="
          + sizeTag
      )
    );
    // The size in the data URI makes the intents differ, so each size class keeps its own
    // PendingIntent under the shared request code 0.
    PendingIntent launch = PendingIntent.getActivity(
      context,
      0,
      open,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );
    views.setOnClickPendingIntent(R.id.widget_root, launch);
    return views;
  }
}
