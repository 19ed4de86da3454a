/*
 * Drives the app from a script of JSON lines, one step per line, under Robolectric. main hands the
 * input path to the test runner as a system property. start builds one Host, which starts the app
 * and places both widgets, then feeds each line to handle and prints the answer and every widget's
 * texts. After each line it drains the work WorkManager queued, and prints again only when some
 * ran, so the output shows a widget before and after its background refresh.
 */
package ca.callenex.app;

import android.appwidget.AppWidgetProvider;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

// The start (start.sh): runs the app under Robolectric and reads one JSON object a line, from the
// file named as the first argument or from standard input. A bridge message
// {"pluginId", "methodName", "options"} is posted through the bridge. A host line does what a home
// screen or the clock would: {"host":"place","widget":"portfolio|movers"}, {"host":"delete","id":N},
// {"host":"resize","id":N,"height":DP}, {"host":"tap","id":N,"view":"movers_order"},
// {"host":"wait","minutes":M}. After each line it prints the answer and the texts each widget shows,
// and again after the WorkManager work that was due.
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    public static void main(String[] args) {
        // The path travels as a system property because JUnitCore creates the test class itself
        // and passes it no arguments; without one, start reads standard input.
        if (args.length > 0) System.setProperty("app.input", args[0]);
        Result result = new JUnitCore().run(AppHost.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        // The exit code is 0 only when start finished without throwing; a malformed line or a
        // missing key ends the run with 1.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        String file = System.getProperty("app.input");
        Host host = new Host();
        PrintStream out = System.out;
        // This first print shows the two widgets the Host constructor placed, before any line is
        // read.
        print(host, out);
        try (BufferedReader in = file == null
                ? new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))
                : Files.newBufferedReader(Paths.get(file))) {
            for (String line; (line = in.readLine()) != null; ) {
                if (line.isBlank()) continue;
                out.println("> " + line);
                // handle throws JSONException on a line that is not JSON or lacks a required key,
                // and that ends the whole run.
                out.println("< " + handle(host, new JSONObject(line)));
                print(host, out);
                if (host.runDueWork()) {
                    out.println("< (work ran)");
                    print(host, out);
                }
            }
        }
    }

    static String handle(Host host, JSONObject line) throws JSONException {
        // A line without a host key is a bridge message: pluginId and methodName are required,
        // while options may be absent and then becomes an empty object in Host.post.
        if (!line.has("host")) {
            return host.post(line.getString("pluginId"), line.getString("methodName"), line.optJSONObject("options"));
        }
        switch (line.getString("host")) {
            case "place":
                // Any widget value other than movers, including a misspelt one, places a portfolio
                // widget.
                Class<? extends AppWidgetProvider> provider = "movers".equals(line.getString("widget"))
                        ? TopMoversWidgetProvider.class : PortfolioWidgetProvider.class;
                return "placed " + host.place(provider);
            case "delete":
                host.delete(line.getInt("id"));
                break;
            case "resize":
                host.resize(line.getInt("id"), line.getInt("height"));
                break;
            case "tap":
                host.tap(line.getInt("id"), line.getString("view"));
                break;
            case "wait":
                host.waitMinutes(line.getLong("minutes"));
                break;
            default:
                return "unknown host line";
        }
        // Every host action except place and an unknown kind answers done.
        return "done";
    }

    private static void print(Host host, PrintStream out) {
        // placed keeps insertion order, so widgets print in the order placed, e.g. widget 1
        // PortfolioWidgetProvider: Portfolio | $1 | 09:59 | (updating).
        for (Map.Entry<Integer, Class<? extends AppWidgetProvider>> widget : host.placed.entrySet()) {
            out.println("  widget " + widget.getKey() + " " + widget.getValue().getSimpleName() + ": "
                    + String.join(" | ", host.texts(widget.getKey())));
        }
    }
}
