/*
 * Checks `LoginThrottle` against a clock the test moves by hand: `failed(name)` counts a failure,
 * `secondsToWait(name)` returns whole seconds still to wait, and `succeeded(name)` clears the
 * count. The fifth failure brings a 30 s wait, and each further failure doubles it up to a limit
 * of 900 s. Names count as the same after trimming and ignoring case. The count is dropped an hour
 * after the last failure.
 */
package de.dn.jsd.auth;

import org.junit.jupiter.api.Test;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The rules of the brute-force delay, on a clock the test moves. */
class LoginThrottleTest {

    /** A clock that stands still until the test moves it. */
    private static final class MovingClock extends Clock {
        private Instant now = Instant.parse("2026-01-01T00:00:00Z");

        @Override
        public ZoneId getZone() {
            return ZoneOffset.UTC;
        }

        @Override
        public Clock withZone(ZoneId zone) {
            // Returns the same clock, so a changed zone still sees the instant the test moved.
            return this;
        }

        @Override
        public Instant instant() {
            return now;
        }
    }

    private final MovingClock clock = new MovingClock();
    /**
     * The throttle reads the time only through `clock`, so moving `clock.now` moves its time.
     */
    private final LoginThrottle throttle = new LoginThrottle(clock);

    private void fail(String name, int times) {
        for (int i = 0; i < times; i++) {
            throttle.failed(name);
        }
    }

    @Test
    void fiveFreeAttemptsThenThirtySecondsRoundedUp() {
        fail("bob", 4);
        assertEquals(0, throttle.secondsToWait("bob"));
        fail("bob", 1);
        assertEquals(30, throttle.secondsToWait("bob"));
        // 29.001 s after the fifth failure, 0.999 s remain, rounded up to 1; 999 ms later, a full
        // 30 s have passed and the wait is 0.
        clock.now = clock.now.plusMillis(29_001);
        assertEquals(1, throttle.secondsToWait("bob"));
        clock.now = clock.now.plusMillis(999);
        assertEquals(0, throttle.secondsToWait("bob"));
    }

    @Test
    void waitDoublesUpToFifteenMinutes() {
        // The sixth failure gives 60 s and the seventh 120; by the tenth the doubling would reach
        // 960, which is held at 900.
        fail("carol", 6);
        assertEquals(60, throttle.secondsToWait("carol"));
        fail("carol", 1);
        assertEquals(120, throttle.secondsToWait("carol"));
        fail("carol", 3);
        assertEquals(900, throttle.secondsToWait("carol"));
        fail("carol", 20);
        assertEquals(900, throttle.secondsToWait("carol"));
    }

    @Test
    void failuresAreForgottenAnHourAfterTheLastOne() {
        fail("dave", 10);
        clock.now = clock.now.plus(Duration.ofMinutes(59));
        // A failure at 59 minutes starts the hour again, so the count is only gone 1 h 1 ms after
        // it.
        fail("dave", 1);
        assertEquals(900, throttle.secondsToWait("dave"));
        clock.now = clock.now.plus(Duration.ofHours(1)).plusMillis(1);
        assertEquals(0, throttle.secondsToWait("dave"));
        // Counted afresh: one failure is still a free one.
        fail("dave", 1);
        assertEquals(0, throttle.secondsToWait("dave"));
    }

    @Test
    void namesShareACounterUntilASuccessResetsIt() {
        // " Alice" and "ALICE " share one count, 3 + 2 = 5 failures, so "alice" waits 30 s; after
        // a success, four new failures are free again.
        fail(" Alice", 3);
        fail("ALICE ", 2);
        assertEquals(30, throttle.secondsToWait("alice"));
        throttle.succeeded("Alice");
        assertEquals(0, throttle.secondsToWait("alice"));
        fail("alice", 4);
        assertEquals(0, throttle.secondsToWait("alice"));
    }
}
