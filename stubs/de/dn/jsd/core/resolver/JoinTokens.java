// Stand-in of the framework, written from the auth module's calls.
package de.dn.jsd.core.resolver;

import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.time.InstantSource;
import java.util.Base64;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/** Single-use tokens that let another browser join a session's desktop for a short time. */
public final class JoinTokens {

    /** What a token opens. */
    public record Target(String sessionId, String desktopId) {
    }

    /** A token's target and the instant it ends. */
    private record Entry(Target target, Instant expires) {
    }

    private final SecureRandom random = new SecureRandom();
    private final Map<String, Entry> tokens = new ConcurrentHashMap<>();
    private final InstantSource clock;

    /** Tokens that expire by the system clock. */
    public JoinTokens() {
        this(InstantSource.system());
    }

    /** Tokens that expire by {@code clock}. */
    public JoinTokens(InstantSource clock) {
        this.clock = clock;
    }

    /** Mints an unguessable token for the desktop of the session, valid for {@code validity}. */
    public String create(String sessionId, String desktopId, Duration validity) {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        tokens.put(token, new Entry(new Target(sessionId, desktopId), clock.instant().plus(validity)));
        return token;
    }

    /** The target of a token not yet redeemed nor expired; the token is used up either way. */
    public Optional<Target> redeem(String token) {
        Entry entry = tokens.remove(token);
        return entry == null || !clock.instant().isBefore(entry.expires())
                ? Optional.empty() : Optional.of(entry.target());
    }
}
