package de.dn.jsd.auth;

import de.dn.jsd.api.auth.User;
import de.dn.jsd.api.auth.UserStore;
import de.dn.jsd.api.session.Desktop;
import de.dn.jsd.api.session.Screen;
import de.dn.jsd.api.session.Session;
import de.dn.jsd.core.resolver.JoinTokens;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * High-level authentication ceremony for consuming applications.
 *
 * <p>Applications that want an additional step after the password plug it in
 * with {@link #useSecondFactor}; without one, a good password signs in directly.
 *
 * <p>Lifecycle events are fired centrally here rather than from each screen.
 * Listeners attach once for the whole server ({@link #onEvent}); the events
 * carry their {@link Session}.
 */
public final class Auth {

    /**
     * An additional authentication step taken after the password.
     *
     * <p>The login is only completed once {@code onDone} runs. The challenge
     * replaces whatever the gate had drawn.
     */
    public interface SecondFactor {

        /**
         * Whether this user has to clear the factor at all. Asked after a good
         * password.
         */
        boolean required(User user);

        /**
         * Clears the factor for {@code user}; run {@code onDone} on success.
         *
         * @param background the login backdrop the gate was configured with
         */
        void challenge(Desktop desktop, User user, String background, Runnable onDone);
    }

    /** What happened. */
    public enum EventType {
        LOGIN,
        LOGIN_FAILED,
        /** A login attempt turned away because of the brute-force delay. */
        LOGIN_THROTTLED,
        /** Password accepted; a second factor may still follow. */
        PASSWORD_OK,
        /** Session restored from a remembered login. */
        REMEMBERED_LOGIN,
        /** A first account was created through the setup screen. */
        ACCOUNT_CREATED,
        /** The session's login and its remembered login are being forgotten. */
        LOGOUT
    }

    /**
     * One lifecycle event.
     *
     * @param username      the account concerned; empty where no user was identified
     * @param remoteAddress best-effort origin, empty where unknown
     * @param detail        optional free text
     * @param session       the session the ceremony ran in, or {@code null}
     */
    public record Event(EventType type, String username, String remoteAddress, String detail,
                        Session session) {}

    /**
     * Copy-on-write lets fire() walk the list while listeners subscribe or unsubscribe from other
     * sessions. The list is static, so it is shared by every gate on the server.
     */
    private static final List<Consumer<Event>> LISTENERS = new CopyOnWriteArrayList<>();
    /**
     * Volatile so a factor set on one thread is seen by gates running on others. Null means a good
     * password signs in directly.
     */
    private static volatile SecondFactor secondFactor;

    private Auth() {
    }

    /**
     * Listens for lifecycle events of every session and user on the server.
     *
     * @return an unsubscriber that removes the listener again
     */
    public static Runnable onEvent(Consumer<Event> listener) {
        LISTENERS.add(listener);
        // Removes one matching entry, so a listener added twice needs both unsubscribers.
        return () -> LISTENERS.remove(listener);
    }

    /**
     * Puts a second factor behind every password sign-in run through
     * {@link #afterPassword}.
     */
    public static void useSecondFactor(SecondFactor factor) {
        secondFactor = factor;
    }

    /** The configured second factor, if any. */
    public static Optional<SecondFactor> secondFactor() {
        return Optional.ofNullable(secondFactor);
    }

    /**
     * Reports an event to all listeners. The origin is read from the first
     * screen of the session that knows its remote address.
     */
    public static void fire(EventType type, String username, Session session, String detail) {
        // Stays empty when the session is null or none of its screens reports a remote address.
        String remote = "";
        try {
            remote = session == null ? ""
                    : session.screens().stream().map(s -> s.remoteAddress()).filter(Objects::nonNull)
                    .findFirst().orElse("");
        } catch (RuntimeException ignored) {
            // The origin is informational only and must never break the login path.
        }
        // Null username and detail become empty strings, so listeners never see null there. The
        // session itself may still be null.
        Event event = new Event(type, username == null ? "" : username, remote,
                detail == null ? "" : detail, session);
        for (Consumer<Event> listener : LISTENERS) {
            try {
                listener.accept(event);
            } catch (RuntimeException ignored) {
                // A broken listener must not lock users out.
            }
        }
    }

    /**
     * Runs everything after a good password: second factor, remembering the
     * login and the caller's continuation -- in that order, so a login is only
     * remembered once the second factor has been cleared.
     */
    public static void afterPassword(UserStore store, Desktop desktop, User user, boolean stay,
                                     String background, Consumer<User> proceed) {
        // Runs only after any second factor has cleared. It remembers the login first, then
        // reports LOGIN, then continues.
        Runnable finish = () -> {
            if (stay) {
                remember(store, desktop.session(), user);
            }
            fire(EventType.LOGIN, user.username(), desktop.session(), stay ? "angemeldet bleiben" : "");
            proceed.accept(user);
        };
        // Reads the field once, so required() and challenge() go to the same factor even if it is
        // replaced meanwhile.
        SecondFactor factor = secondFactor;
        if (factor != null && factor.required(user)) {
            // Clears the login card, because the challenge draws on the same root.
            desktop.root().removeAll();
            factor.challenge(desktop, user, background, finish);
        } else {
            finish.run();
        }
    }

    /** How long a link for joining an existing session stays valid. */
    private static final Duration JOIN_LINK_VALIDITY = Duration.ofSeconds(30);

    /** Neutral login backdrop. */
    public static final String DEFAULT_BACKGROUND = "linear-gradient(135deg, #232a3d, #3b4468)";

    /**
     * Gates a desktop root action with the default login backdrop.
     *
     * @param store           external user repository
     * @param onAuthenticated action for authenticated desktops
     * @return desktop root action that authenticates first
     */
    public static Consumer<Desktop> gate(UserStore store, Consumer<Desktop> onAuthenticated) {
        return gate(store, DEFAULT_BACKGROUND, onAuthenticated);
    }

    /**
     * Gates a desktop root action behind username/password authentication.
     *
     * <p>The action is called only for authenticated sessions. While the store
     * has no accounts yet, a setup screen for the first account is shown
     * instead of the login screen.</p>
     *
     * @param store           external user repository
     * @param background      CSS backdrop for login and setup windows
     * @param onAuthenticated action for authenticated desktops
     * @return desktop root action that authenticates first
     */
    public static Consumer<Desktop> gate(UserStore store, String background,
                                         Consumer<Desktop> onAuthenticated) {
        return gate(store, null, background, onAuthenticated);
    }

    /**
     * Gate variant that offers joining an active session of the authenticated
     * user after a password login. Pass {@code null} tokens to disable the offer.
     *
     * @param store           external user repository
     * @param tokens          resolver for one-time join links, or {@code null}
     * @param background      CSS backdrop for login and setup windows
     * @param onAuthenticated action for authenticated desktops
     * @return desktop root action that authenticates first
     */
    public static Consumer<Desktop> gate(UserStore store, JoinTokens tokens, String background,
                                         Consumer<Desktop> onAuthenticated) {
        Objects.requireNonNull(store, "store");
        Objects.requireNonNull(background, "background");
        Objects.requireNonNull(onAuthenticated, "onAuthenticated");
        /* Active sessions per authenticated user. Closed sessions are purged
         * lazily whenever the owner logs in again. */
        Map<String, List<Session>> activeByUser = new ConcurrentHashMap<>();
        // One tracking map per gate() call. Sessions authenticated through another gate are never
        // offered for joining.
        return desktop -> {
            Session session = desktop.session();
            // Captured before restoring, so REMEMBERED_LOGIN fires only when a remembered login
            // was actually restored. A session that is already signed in does not fire it on every
            // desktop.
            boolean signedInBefore = session.attributes().get("jsd.auth.user.id") != null;
            Optional<User> authenticated = restoreRemembered(store, session);
            if (authenticated.isPresent()) {
                if (!signedInBefore) {
                    fire(EventType.REMEMBERED_LOGIN, authenticated.get().username(), session,
                            "angemeldet geblieben");
                }
                onAuthenticated.accept(desktop);
                return;
            }

            // With null tokens no session is ever registered in the tracking map.
            Consumer<User> proceed = user -> {
                List<Session> others = tokens == null ? List.of()
                        : otherActiveSessions(activeByUser, user.id(), session);
                if (others.isEmpty()) {
                    completeLogin(session, desktop, user, onAuthenticated);
                    return;
                }
                // Offer only the most recent session.
                Session mostRecent = others.get(others.size() - 1);
                SessionChoiceScreen.show(desktop, background,
                        () -> completeLogin(session, desktop, user, onAuthenticated),
                        screen -> joinExisting(tokens, mostRecent, screen));
            };
            // The first account skips afterPassword. It gets no second factor and no remembered
            // login; ACCOUNT_CREATED and LOGIN fire directly.
            if (store.isEmpty()) {
                SetupScreen.show(desktop, store, background, user -> {
                    fire(EventType.ACCOUNT_CREATED, user.username(), session, "erstes Konto");
                    fire(EventType.LOGIN, user.username(), session, "Einrichtung");
                    proceed.accept(user);
                });
            } else {
                LoginScreen.show(desktop, store, background, (user, stay) ->
                        afterPassword(store, desktop, user, stay, background, proceed));
            }
        };
    }

    /** Registers the fresh session and returns the still open sessions tracked before it. */
    private static List<Session> otherActiveSessions(
            Map<String, List<Session>> activeByUser, String userId,
            Session justAuthenticated) {
        // The fresh session is registered even if the user then joins an older one. It stays
        // tracked until it closes and a later login purges it.
        List<Session> tracked = activeByUser.computeIfAbsent(
                userId, id -> new CopyOnWriteArrayList<>());
        tracked.removeIf(Session::isClosed);
        // Copied before the add, so the fresh session is never offered to itself.
        List<Session> others = List.copyOf(tracked);
        tracked.add(justAuthenticated);
        return others;
    }

    /** Lifetime of a remembered login. */
    public static final Duration REMEMBER_FOR = Duration.ofDays(30);

    /**
     * Re-attaches a session to its remembered login.
     *
     * <p>Returns the already signed-in user of the session, or with a valid
     * remembered login the user bound to the client id -- with the user id and
     * the layout owner set, as a fresh login would have set them. Otherwise
     * {@code Optional.empty()}.</p>
     *
     * @param store   external user repository
     * @param session possibly already authenticated session
     * @return restored user
     */
    public static Optional<User> restoreRemembered(UserStore store, Session session) {
        Optional<User> already = authenticatedUser(session, store);
        if (already.isPresent()) {
            return already;
        }
        Object key = session.attributes().get("jsd.client.id");
        // Needs a String client id and a store that supports remembered logins; otherwise yields
        // empty.
        if (key instanceof String clientId && store.supportsRememberedLogins()) {
            // If the remembered user no longer exists, this yields empty and leaves the session
            // attributes untouched.
            Optional<User> user = store.rememberedLogin(clientId)
                    .flatMap(store::findById);
            user.ifPresent(found -> {
                session.attributes().put("jsd.auth.user.id", found.id());
                session.attributes().put("jsd.layout.owner", found.id());
            });
            return user;
        }
        return Optional.empty();
    }

    /**
     * Remembers the login of a user under the session's client id.
     *
     * @param store    external user repository
     * @param session  authenticated session
     * @param user     authenticated user
     */
    public static void remember(UserStore store, Session session, User user) {
        if (store.supportsRememberedLogins()
                && session.attributes().get("jsd.client.id") instanceof String clientId) {
            // Each remembered sign-in renews the expiry to 30 days from now.
            store.rememberLogin(clientId, user.id(), Instant.now().plus(REMEMBER_FOR));
        }
    }

    /**
     * Forgets the remembered login of a session.
     *
     * <p>Without this, the next page load would simply restore the same login
     * again.</p>
     *
     * @param store    external user repository
     * @param session  session being logged out
     */
    public static void forget(UserStore store, Session session) {
        // LOGOUT fires only while the user can still be found. The remembered login is forgotten
        // either way.
        Object userId = session.attributes().get("jsd.auth.user.id");
        if (userId instanceof String id) {
            store.findById(id).ifPresent(
                    user -> fire(EventType.LOGOUT, user.username(), session, ""));
        }
        if (session.attributes().get("jsd.client.id") instanceof String clientId) {
            store.forgetLogin(clientId);
        }
    }

    private static void completeLogin(Session session, Desktop desktop, User user,
                                      Consumer<Desktop> onAuthenticated) {
        // The user id is set before the root action runs, so the action already sees an
        // authenticated session.
        session.attributes().put("jsd.auth.user.id", user.id());
        session.attributes().put("jsd.layout.owner", user.id());
        desktop.root().removeAll();
        onAuthenticated.accept(desktop);
    }

    /** Mints a one-time join link and redirects this screen to it. */
    private static void joinExisting(JoinTokens tokens, Session target, Screen screen) {
        // The token targets the default desktop of the chosen session and expires after 30 s. The
        // redirect is relative to the current page.
        String token = tokens.create(target.id(), target.defaultDesktop().id(), JOIN_LINK_VALIDITY);
        screen.redirect("?join=" + token);
    }

    private static Optional<User> authenticatedUser(Session session, UserStore store) {
        Object userId = session.attributes().get("jsd.auth.user.id");
        // A non-String attribute or an id the store no longer knows both yield empty.
        return userId instanceof String id ? store.findById(id) : Optional.empty();
    }
}
