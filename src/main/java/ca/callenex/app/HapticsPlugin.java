package ca.callenex.app;

import android.os.Build;
import android.view.HapticFeedbackConstants;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Plays haptic feedback through the bridge WebView.
 *
 * <p>Each abstract verb maps to a {@code HapticFeedbackConstants} value. Where
 * the preferred constant needs a newer API level, the verb falls back to an
 * older constant, or to nothing, based on {@code Build.VERSION.SDK_INT}.
 */
@CapacitorPlugin(name = "Haptics")
public class HapticsPlugin extends Plugin {

  /**
   * Plays one verb and resolves with the effect used and whether the WebView
   * reported it as dispatched.
   *
   * <ul>
   *   <li><b>verb</b> — one of confirm | reject | settle | tick | hold | lift |
   *       step | step-frequent | toggle-on | toggle-off | commit | uncommit.
   *       Unknown verbs, and verbs with no constant on this API level,
   *       resolve {@code effect:"none", dispatched:false}.
   *   <li><b>effect</b> (resolve) — the name of the feedback constant used:
   *       CONFIRM, REJECT, GESTURE_END, CLOCK_TICK, LONG_PRESS, CONTEXT_CLICK,
   *       TOGGLE_ON, TOGGLE_OFF, GESTURE_THRESHOLD_ACTIVATE,
   *       GESTURE_THRESHOLD_DEACTIVATE, DRAG_START, SEGMENT_TICK,
   *       SEGMENT_FREQUENT_TICK, UNKNOWN or none.
   *   <li><b>dispatched</b> (resolve) — the result of
   *       {@code performHapticFeedback}; false if the call threw.
   * </ul>
   */
  @PluginMethod
  public void perform(PluginCall call) {
    // A missing verb becomes the empty string, which falls to the default case and resolves as
    // none.
    String verb = call.getString("verb", "");
    int constant = constantFor(verb);
    // -1 marks no usable constant; the call resolves at once without touching the UI thread, and
    // it never rejects.
    if (constant < 0) {
      call.resolve(result("none", false));
      return;
    }
    // performHapticFeedback is a View method, so it runs on the UI thread and the call resolves
    // later from there.
    getActivity().runOnUiThread(
      () -> {
        boolean dispatched = false;
        try {
          dispatched = getBridge().getWebView().performHapticFeedback(constant);
        } catch (RuntimeException ignored) {
          // A refused haptic is reported as not dispatched.
        }
        // The call always resolves, even when the feedback threw, with the name of the constant
        // that was tried.
        call.resolve(result(nameOf(constant), dispatched));
      }
    );
  }

  private static JSObject result(String effect, boolean dispatched) {
    JSObject data = new JSObject();
    data.put("effect", effect);
    data.put("dispatched", dispatched);
    return data;
  }

  /** Verb → WebView feedback constant for this API level; -1 when there is none. */
  private static int constantFor(String verb) {
    // Read on every call; CONFIRM, REJECT and GESTURE_END need API 30, and the other newer
    // constants need API 34.
    int sdk = Build.VERSION.SDK_INT;
    switch (verb) {
      case "confirm":
        return sdk >= Build.VERSION_CODES.R ? HapticFeedbackConstants.CONFIRM : HapticFeedbackConstants.CONTEXT_CLICK;
      case "reject":
        return sdk >= Build.VERSION_CODES.R ? HapticFeedbackConstants.REJECT : HapticFeedbackConstants.LONG_PRESS;
      case "settle":
        return sdk >= Build.VERSION_CODES.R ? HapticFeedbackConstants.GESTURE_END : HapticFeedbackConstants.CONTEXT_CLICK;
      case "tick":
        return HapticFeedbackConstants.CONTEXT_CLICK;
      case "hold":
        return HapticFeedbackConstants.LONG_PRESS;
      case "lift":
        return sdk >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE ? HapticFeedbackConstants.DRAG_START : HapticFeedbackConstants.LONG_PRESS;
      case "step":
        return sdk >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE ? HapticFeedbackConstants.SEGMENT_TICK : HapticFeedbackConstants.CLOCK_TICK;
      case "step-frequent":
        // No fallback below API 34.
        return sdk >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE ? HapticFeedbackConstants.SEGMENT_FREQUENT_TICK : -1;
      case "toggle-on":
        return sdk >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE ? HapticFeedbackConstants.TOGGLE_ON : HapticFeedbackConstants.CONTEXT_CLICK;
      case "toggle-off":
        return sdk >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE ? HapticFeedbackConstants.TOGGLE_OFF : HapticFeedbackConstants.CONTEXT_CLICK;
      case "commit":
        return sdk >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
          ? HapticFeedbackConstants.GESTURE_THRESHOLD_ACTIVATE
          : HapticFeedbackConstants.CONTEXT_CLICK;
      case "uncommit":
        // Unlike commit, this has no fallback below API 34, so older devices resolve none.
        return sdk >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE ? HapticFeedbackConstants.GESTURE_THRESHOLD_DEACTIVATE : -1;
      default:
        return -1;
    }
  }

  /** Constant → symbolic name; newer constants are only named on the API level that defines them. */
  private static String nameOf(int constant) {
    // The constants every supported level defines are matched first.
    if (constant == HapticFeedbackConstants.CONTEXT_CLICK) return "CONTEXT_CLICK";
    if (constant == HapticFeedbackConstants.LONG_PRESS) return "LONG_PRESS";
    if (constant == HapticFeedbackConstants.CLOCK_TICK) return "CLOCK_TICK";
    // The newer constants are compared only on levels where constantFor can return them; any other
    // value falls through to UNKNOWN.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      if (constant == HapticFeedbackConstants.CONFIRM) return "CONFIRM";
      if (constant == HapticFeedbackConstants.REJECT) return "REJECT";
      if (constant == HapticFeedbackConstants.GESTURE_END) return "GESTURE_END";
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      if (constant == HapticFeedbackConstants.TOGGLE_ON) return "TOGGLE_ON";
      if (constant == HapticFeedbackConstants.TOGGLE_OFF) return "TOGGLE_OFF";
      if (constant == HapticFeedbackConstants.GESTURE_THRESHOLD_ACTIVATE) {
        return "GESTURE_THRESHOLD_ACTIVATE";
      }
      if (constant == HapticFeedbackConstants.GESTURE_THRESHOLD_DEACTIVATE) {
        return "GESTURE_THRESHOLD_DEACTIVATE";
      }
      if (constant == HapticFeedbackConstants.DRAG_START) return "DRAG_START";
      if (constant == HapticFeedbackConstants.SEGMENT_TICK) return "SEGMENT_TICK";
      if (constant == HapticFeedbackConstants.SEGMENT_FREQUENT_TICK) return "SEGMENT_FREQUENT_TICK";
    }
    return "UNKNOWN";
  }
}
