/*
 * Decides whether protection may run, based on a paid-until time from redeemed codes or otherwise
 * a daily free balance that resets at local midnight and can be topped up by rewarded ads. All
 * state lives in a Store under fixed keys. Every public method is synchronized and passes the
 * caller's clock through effective(), which keeps the highest time ever seen, so turning the clock
 * back cannot reopen a day or lengthen paid time. Balance and ad counts only exist once a trial
 * has started, and roll() refreshes them on day change before they are read.
 */
package app.clearad.android.core;

import java.util.function.LongSupplier;

/**
 * The access-and-trial system.
 */
public final class Entitlement {
    public static final long MINUTE = 60_000L;
    /**
     * 86,400,000 ms.
     */
    public static final long DAY = 24 * 60 * MINUTE;
    public static final long DAILY_FREE_MS = 15 * MINUTE;
    /**
     * 15 daily minutes plus 20 ads of 15 minutes each gives 315.
     */
    public static final long MAX_BALANCE_MS = 315 * MINUTE;
    public static final int DAILY_ADS = 20;
    public static final long REWARD_MS = 15 * MINUTE;

    /** App access state. PAID outranks everything; NEW = never started a trial. */
    public enum State {NEW, FREE, PAID, EXPIRED}

    /**
     * Persisted key names; renaming one loses the stored value.
     */
    private static final String PAID = "paidUntil";
    private static final String STARTED = "trialAt";
    private static final String DAY_KEY = "dayKey";
    private static final String BAL = "balanceMs";
    private static final String ADS_N = "adsToday";
    private static final String SEEN = "highestSeen";
    private static final String USED = "usedCodes";

    public interface Store {
        long get(String key, long fallback);

        void put(String key, long value);

        String getS(String key, String fallback);

        void putS(String key, String value);
    }

    private final Store store;
    private final LongSupplier tzOffset;

    public Entitlement(Store store, LongSupplier tzOffset) {
        this.store = store;
        this.tzOffset = tzOffset;
    }

    /** Monotonic time guard: a clock set backwards is never trusted. */
    private long effective(long now) {
        // For example, with 1000 stored and now 900 this returns 1000, and the store is written
        // only when now is larger.
        long seen = Math.max(store.get(SEEN, 0), now);
        if (seen != store.get(SEEN, 0)) store.put(SEEN, seen);
        return seen;
    }

    private long dayOf(long ms) {
        // floorDiv keeps days correct for negative sums. With a +5 h offset, local time is ms +
        // 18,000,000 before dividing by DAY.
        return Math.floorDiv(ms + tzOffset.getAsLong(), DAY);
    }

    /** On day change, refill to exactly 15 min (never carries the unused part over). */
    private void roll(long now) {
        if (store.get(STARTED, 0) == 0) return;
        long day = dayOf(effective(now));
        // Long.MIN_VALUE never equals a real day, so the first roll always refills.
        if (store.get(DAY_KEY, Long.MIN_VALUE) != day) {
            store.put(DAY_KEY, day);
            store.put(BAL, DAILY_FREE_MS);
            store.put(ADS_N, 0);
        }
    }

    public synchronized State state(long now) {
        long e = effective(now);
        // Paid is checked before the trial, so a code redeemed before any trial still gives PAID.
        if (store.get(PAID, 0) > e) return State.PAID;
        if (store.get(STARTED, 0) == 0) return State.NEW;
        roll(now);
        return store.get(BAL, 0) > 0 ? State.FREE : State.EXPIRED;
    }

    public synchronized boolean active(long now) {
        State s = state(now);
        // NEW counts as active, so protection runs before the trial is started.
        return s == State.PAID || s == State.FREE || s == State.NEW;
    }

    /** Start the trial if it has not been started yet. */
    public synchronized boolean startTrialIfNew(long now) {
        if (store.get(STARTED, 0) != 0) return false;
        long e = effective(now);
        // At least 1, because 0 means "not started" everywhere else.
        store.put(STARTED, Math.max(1, e));
        store.put(DAY_KEY, dayOf(e));
        store.put(BAL, DAILY_FREE_MS);
        store.put(ADS_N, 0);
        return true;
    }

    public synchronized long balanceMs(long now) {
        roll(now);
        return store.get(BAL, 0);
    }

    public synchronized long paidUntil(long now) {
        long paid = store.get(PAID, 0);
        return paid > effective(now) ? paid : 0;
    }

    /** Milliseconds until the local day rolls over (the daily free minutes reset). */
    public synchronized long msUntilReset(long now) {
        long e = effective(now);
        // With offset 0 and e at 1.5 days, dayOf is 1, the next start is 2 × DAY and the result is
        // half a day.
        long nextDayStart = (dayOf(e) + 1) * DAY - tzOffset.getAsLong();
        return nextDayStart - e;
    }

    public synchronized void use(long ms, long now) {
        // Paid time never drains the free balance. state() has already rolled, and the second roll
        // is a no-op.
        if (ms <= 0 || state(now) == State.PAID) return;
        roll(now);
        store.put(BAL, Math.max(0, store.get(BAL, 0) - ms));
    }

    public synchronized int adsLeftToday(long now) {
        roll(now);
        return Math.max(0, DAILY_ADS - (int) store.get(ADS_N, 0));
    }

    public synchronized boolean canWatchAd(long now) {
        return state(now) != State.PAID && adsLeftToday(now) > 0;
    }

    public synchronized boolean rewardAdWatched(long now) {
        if (!canWatchAd(now)) return false;
        store.put(ADS_N, store.get(ADS_N, 0) + 1);
        // For example, 310 minutes plus 15 is capped at 315.
        store.put(BAL, Math.min(MAX_BALANCE_MS, store.get(BAL, 0) + REWARD_MS));
        return true;
    }

    /** Redeem a verified grant. Replay-proof: each code id can be redeemed once. */
    public synchronized boolean redeem(License.Grant grant, long now) {
        String used = store.getS(USED, "");
        String marker = "," + grant.id + ",";
        // Both sides are wrapped in commas so only whole ids match: with "A1,B2" stored, id "B" is
        // not found in ",A1,B2,".
        String wrapped = "," + used + ",";
        if (wrapped.contains(marker)) return false;
        // New days are added after any remaining paid time rather than from now.
        long start = Math.max(effective(now), store.get(PAID, 0));
        store.put(PAID, start + grant.days * DAY);
        store.putS(USED, used.isEmpty() ? grant.id : used + "," + grant.id);
        // Starting the trial here lets the free balance take over once paid time ends.
        if (store.get(STARTED, 0) == 0) startTrialIfNew(now);
        return true;
    }
}
