/*
 * Pins the boundaries of four rule methods with fixed inputs: the data-state verdict from a key,
 * two stamps and a flag, the API base filter, the Toronto market window and the movers row order.
 */
package ca.callenex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.time.Instant;

// The rules the widget jobs rest on: the data-state verdict, the allowed API bases, the market
// window and the movers order.
public class RulesTest {

    /**
     * Fixed epoch milliseconds; the cases use only offsets from it, so the real clock never
     * matters.
     */
    private static final long NOW = 10_000_000_000L;
    private static final long MIN = 60_000;

    @Test
    public void dataStateFollowsItsPriorities() {
        // A zero write stamp gives FRESH even with an error key.
        assertEquals(WidgetDataState.FRESH, WidgetDataState.state("error", NOW, 0, true, NOW));
        // A recent "updating" outranks everything; at the TTL, or stamped in the future, it no longer spins.
        assertEquals(WidgetDataState.UPDATING, WidgetDataState.state("updating", NOW - 119_999, NOW - 60 * MIN, false, NOW));
        // At exactly 120,000 ms the updating key lapses and the stale rules apply, giving AT_CLOSE
        // because the fourth argument is false.
        assertEquals(WidgetDataState.AT_CLOSE, WidgetDataState.state("updating", NOW - 120_000, NOW - 60 * MIN, false, NOW));
        assertEquals(WidgetDataState.FRESH, WidgetDataState.state("updating", NOW + 1, NOW - 60 * MIN, true, NOW));
        // Fresh data outranks any key; stale, auth outranks a closed market.
        assertEquals(WidgetDataState.FRESH, WidgetDataState.state("auth", NOW, NOW - 14 * MIN, true, NOW));
        // Data 15 minutes old is stale, while 14 minutes was still fresh, so the auth key now
        // shows.
        assertEquals(WidgetDataState.AUTH, WidgetDataState.state("auth", NOW, NOW - 15 * MIN, false, NOW));
        // With stale data, a false fourth argument gives AT_CLOSE; true gives OFFLINE for an error
        // key and FRESH for any other key.
        assertEquals(WidgetDataState.AT_CLOSE, WidgetDataState.state("fresh", NOW, NOW - 20 * MIN, false, NOW));
        assertEquals(WidgetDataState.OFFLINE, WidgetDataState.state("error", NOW, NOW - 20 * MIN, true, NOW));
        assertEquals(WidgetDataState.FRESH, WidgetDataState.state("fresh", NOW, NOW - 20 * MIN, true, NOW));
    }

    @Test
    public void onlyHttpsOrLocalHttpBasesAreAllowed() {
        // Passes https with a host, or http to localhost; refuses other schemes, a missing or
        // spaced host, and null.
        assertTrue(WidgetRefreshWorker.isAllowedApiBase("https://api.example.com"));
        assertTrue(WidgetRefreshWorker.isAllowedApiBase("http://localhost:8787"));
        assertFalse(WidgetRefreshWorker.isAllowedApiBase("http://example.com"));
        assertFalse(WidgetRefreshWorker.isAllowedApiBase("ftp://example.com"));
        assertFalse(WidgetRefreshWorker.isAllowedApiBase("https:///widget"));
        assertFalse(WidgetRefreshWorker.isAllowedApiBase("https://exa mple.com"));
        assertFalse(WidgetRefreshWorker.isAllowedApiBase(null));
    }

    @Test
    public void marketWindowIsWeekdaysFromNineThirtyToFourInToronto() {
        // Monday 14 December 2026; Toronto is on UTC-5.
        assertFalse(WidgetSchedule.inMarketWindow(at("2026-12-14T14:29:59Z")));
        assertTrue(WidgetSchedule.inMarketWindow(at("2026-12-14T14:30:00Z")));
        assertTrue(WidgetSchedule.inMarketWindow(at("2026-12-14T20:59:59Z")));
        // 16:00 local time is already outside, so the window is half open.
        assertFalse(WidgetSchedule.inMarketWindow(at("2026-12-14T21:00:00Z")));
        // Summer time (UTC-4), and a Saturday.
        assertTrue(WidgetSchedule.inMarketWindow(at("2026-07-06T13:30:00Z")));
        // This Saturday case is 10:00 local time, within the hours, so only the weekday rule
        // rejects it.
        assertFalse(WidgetSchedule.inMarketWindow(at("2026-12-19T15:00:00Z")));
    }

    @Test
    public void worstFirstReversesOnlyTheFilledSlots() {
        // Three filled slots reversed give 2, 1, 0; the empty slots keep their places.
        assertArrayEquals(new int[] {2, 1, 0, 3, 4, 5, 6, 7}, TopMoversWidgetProvider.sourceOrder(8, 3, true));
        assertArrayEquals(new int[] {0, 1, 2, 3, 4, 5, 6, 7}, TopMoversWidgetProvider.sourceOrder(8, 3, false));
        assertArrayEquals(new int[] {0, 1, 2, 3, 4, 5, 6, 7}, TopMoversWidgetProvider.sourceOrder(8, 0, true));
    }

    private static long at(String instant) {
        return Instant.parse(instant).toEpochMilli();
    }
}
