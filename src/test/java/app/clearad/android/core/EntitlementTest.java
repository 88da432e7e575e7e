/*
 * Unit tests for Entitlement's time accounting, using an in-memory Store and an offset supplier of
 * five hours. They check the refill at local midnight, that setting the clock back restores
 * nothing, the daily ad cap, and that paid time is not charged.
 */
package app.clearad.android.core;

import static app.clearad.android.core.Entitlement.DAY;
import static app.clearad.android.core.Entitlement.MINUTE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

public class EntitlementTest {
    private static final long HOUR = 60 * MINUTE;
    /** 10:00 local time in a zone five hours ahead of UTC. */
    private static final long MORNING = 20_000 * DAY + 5 * HOUR;

    private final Map<String, Object> saved = new HashMap<>();
    /**
     * Longs and strings share one HashMap, and each read casts the stored Object back to its type.
     */
    private final Entitlement ent = new Entitlement(new Entitlement.Store() {
        @Override public long get(String key, long fallback) { return (long) saved.getOrDefault(key, fallback); }
        @Override public void put(String key, long value) { saved.put(key, value); }
        @Override public String getS(String key, String fallback) { return (String) saved.getOrDefault(key, fallback); }
        @Override public void putS(String key, String value) { saved.put(key, value); }
    }, () -> 5 * HOUR);

    @Test public void freeTimeRefillsToFifteenMinutesAtLocalMidnight() {
        assertEquals(Entitlement.State.NEW, ent.state(MORNING));
        ent.startTrialIfNew(MORNING);
        ent.rewardAdWatched(MORNING);
        ent.use(5 * MINUTE, MORNING);
        // Starting the trial, one ad and five used minutes leave 25 minutes, so the balance before
        // the use was 30.
        assertEquals(25 * MINUTE, ent.balanceMs(MORNING));
        // At 10:00 local time, the next local midnight is 14 hours away.
        assertEquals(14 * HOUR, ent.msUntilReset(MORNING));

        // This is exactly local midnight, so the balance refills to 15 minutes and the ad count
        // resets to DAILY_ADS.
        long nextDay = MORNING + 14 * HOUR;
        assertEquals(15 * MINUTE, ent.balanceMs(nextDay));
        assertEquals(Entitlement.DAILY_ADS, ent.adsLeftToday(nextDay));
    }

    @Test public void usedUpTimeStaysUsedWhenTheClockIsSetBack() {
        ent.startTrialIfNew(MORNING);
        ent.use(20 * MINUTE, MORNING);
        assertEquals(Entitlement.State.EXPIRED, ent.state(MORNING));
        // A day earlier than when the use was recorded still counts as used up.
        assertFalse(ent.active(MORNING - DAY));
        assertEquals(0, ent.balanceMs(MORNING - DAY));
    }

    @Test public void adsAddUpToTheDailyCapAndPaidTimeIsNeverCharged() {
        ent.startTrialIfNew(MORNING);
        for (int i = 0; i < Entitlement.DAILY_ADS; i++) assertTrue(ent.rewardAdWatched(MORNING));
        assertFalse(ent.rewardAdWatched(MORNING));
        // Every accepted ad adds time, and the total stops at MAX_BALANCE_MS.
        assertEquals(Entitlement.MAX_BALANCE_MS, ent.balanceMs(MORNING));

        assertTrue(ent.redeem(new License.Grant("D", "DAY", MORNING, 1, "9"), MORNING));
        ent.use(HOUR, MORNING);
        // While a one-day grant is in force, an hour of use leaves the balance at the cap.
        assertEquals(Entitlement.MAX_BALANCE_MS, ent.balanceMs(MORNING));
        // Fourteen hours later is the next local day, but the grant from MORNING is still in
        // force, so no ad is offered.
        assertFalse(ent.canWatchAd(MORNING + 14 * HOUR));
    }
}
