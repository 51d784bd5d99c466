package de.dn.jsd.auth;

import java.time.Clock;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-username brute-force delay for the login screen.
 *
 * <p>The first {@link #FREE_ATTEMPTS} wrong attempts on a username go through
 * instantly; after that the wait grows exponentially (30 s, 60 s, 120 s, ...
 * capped at 15 min) and further attempts are rejected until the time has
 * elapsed. The counter resets on a successful login and is dropped an hour
 * after the last failed attempt.</p>
 *
 * <p>This is a soft barrier kept in memory of the current server process;
 * nothing survives a restart. The clock is injectable for tests.</p>
 */
public final class LoginThrottle {

    /** Throttle shared by all login screens. */
    public static final LoginThrottle SHARED = new LoginThrottle(Clock.systemUTC());

    /** Grace attempts before the first actual wait takes effect. */
    static final int FREE_ATTEMPTS = 5;

    /** Wait time at the first block. */
    private static final long FIRST_WAIT_MILLIS = 30_000;

    /** Upper limit of any wait. */
    private static final long MAX_WAIT_MILLIS = 15 * 60_000;

    /** Failed attempts more than an hour ago no longer count. */
    private static final long FORGET_AFTER_MILLIS = 60 * 60_000;

    /** Upper limit for tracked usernames, against unbounded memory growth. */
    private static final int MAX_TRACKED = 10_000;

    /**
     * Number of failures and the clock millis of the latest one.
     */
    private record Misses(int count, long last) {
    }

    private final Clock clock;
    private final Map<String, Misses> misses = new ConcurrentHashMap<>();

    LoginThrottle(Clock clock) {
        this.clock = clock;
    }

    /**
     * Remaining waiting time, rounded up to full seconds.
     *
     * @param username the username entered
     * @return {@code 0} if one may try; otherwise the number of seconds that
     *         still need to elapse before the next attempt.
     */
    public long secondsToWait(String username) {
        Misses entry = misses.get(key(username));
        if (entry == null) {
            return 0;
        }
        long now = clock.millis();
        // Expired entries are dropped on read, not only by the size check in failed().
        if (now - entry.last() > FORGET_AFTER_MILLIS) {
            misses.remove(key(username));
            return 0;
        }
        if (entry.count() < FREE_ATTEMPTS) {
            return 0;
        }
        // The shift is capped at 10 to keep it in range; the 15 min cap applies anyway. Counts 5,
        // 6, 7 give 30, 60, 120 s, and count 10 gives 960 s, capped to 900 s. The wait runs from
        // the last failure.
        long wait = Math.min(MAX_WAIT_MILLIS,
                FIRST_WAIT_MILLIS << Math.min(10, entry.count() - FREE_ATTEMPTS));
        long left = entry.last() + wait - now;
        // Rounds up, so 1 ms left reports 1 s and never 0 while still blocked.
        return left <= 0 ? 0 : (left + 999) / 1000;
    }

    /** Records a wrong password for the username. */
    public void failed(String username) {
        long now = clock.millis();
        // Blocking counters are never evicted, so the map may stay above MAX_TRACKED.
        if (misses.size() > MAX_TRACKED) {
            // Too many tracked usernames: drop expired counters first, then
            // those that do not impose a wait yet; blocking counters stay.
            misses.values().removeIf(entry -> now - entry.last() > FORGET_AFTER_MILLIS);
            if (misses.size() > MAX_TRACKED) {
                misses.values().removeIf(entry -> entry.count() < FREE_ATTEMPTS);
            }
        }
        // Every failure moves the window start to now.
        misses.merge(key(username), new Misses(1, now),
                (old, ignored) -> new Misses(old.count() + 1, now));
    }

    /** Resets the counter after a successful login. */
    public void succeeded(String username) {
        misses.remove(key(username));
    }

    private static String key(String username) {
        // Trimmed and lower-cased with Locale.ROOT, so " Alice" and "alice" share one counter;
        // null maps to the empty key.
        return username == null ? "" : username.trim().toLowerCase(Locale.ROOT);
    }
}
