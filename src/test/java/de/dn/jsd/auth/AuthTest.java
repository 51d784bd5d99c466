/*
 * Drives the auth gate through simulated page loads: each `open` call makes a new session tagged
 * with a browser's client id and one screen, hands its default desktop to a gate, and the helpers
 * then find widgets by test id and feed typing, Enter and clicks to that screen. Events that
 * `Auth` fires are collected in `events` through a listener registered before each test and
 * removed after it. The same teardown clears any installed second factor, so the static state of
 * `Auth` does not carry into the next test. Translations are loaded once for all tests; the user
 * store is new for each test instance.
 */
package de.dn.jsd.auth;

import de.dn.jsd.api.auth.InMemoryUserStore;
import de.dn.jsd.api.auth.User;
import de.dn.jsd.api.component.Component;
import de.dn.jsd.api.registry.JsdModule;
import de.dn.jsd.api.session.Desktop;
import de.dn.jsd.api.session.Screen;
import de.dn.jsd.api.session.Session;
import de.dn.jsd.auth.Auth.EventType;
import de.dn.jsd.core.i18n.Translations;
import de.dn.jsd.core.resolver.JoinTokens;
import de.dn.jsd.widgets.Label;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Locale;
import java.util.ServiceLoader;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The jobs of the gate, on the stand-in host joined as the console example joins it. */
class AuthTest {

    /**
     * One translation registry for every session the tests open; the static block fills it before
     * any session renders a text.
     */
    private static final Translations HOST = new Translations();

    static {
        // Each `JsdModule` found by `ServiceLoader` registers its texts here; without the auth
        // texts the first test's check for German card texts fails.
        for (JsdModule module : ServiceLoader.load(JsdModule.class)) {
            module.register(HOST);
        }
    }

    private final InMemoryUserStore store = new InMemoryUserStore();
    /**
     * A list that tolerates appends while a test reads it; it holds events in the order they were
     * fired.
     */
    private final List<Auth.Event> events = new CopyOnWriteArrayList<>();
    /**
     * The application the gate shows once a login completes; its `app` label is what
     * `shows(desktop, "app")` checks for.
     */
    private final Consumer<Desktop> app = desktop -> desktop.root().add(new Label("app").testId("app"));
    private Runnable unsubscribe;
    /**
     * Gives session ids s1, s2, … that are unique within one test.
     */
    private int opened;

    @BeforeEach
    void listen() {
        // `Auth.onEvent` returns a `Runnable` that ends the subscription; `reset` runs it.
        unsubscribe = Auth.onEvent(events::add);
    }

    @AfterEach
    void reset() {
        unsubscribe.run();
        // `useSecondFactor` is static, so the factor installed by one test is cleared with null
        // before the next.
        Auth.useSecondFactor(null);
    }

    /** A page load from browser {@code client}, gated on the session's default desktop. */
    private Desktop open(Consumer<Desktop> gate, String client) {
        Session session = new Session("s" + ++opened, HOST, Locale.GERMAN);
        // Remembered logins are keyed by this client id, so opening twice with the same client
        // acts as a reload in the same browser.
        session.attributes().put("jsd.client.id", client);
        // Events report this address as `remoteAddress`, as
        // `listenersGetEventsUntilUnsubscribedAndCannotStopALogin` checks.
        session.screens().add(new Screen("127.0.0.1"));
        // The gate decides what the default desktop shows; it is returned afterwards so the test
        // can inspect the result.
        gate.accept(session.defaultDesktop());
        return session.defaultDesktop();
    }

    private static Component<?> widget(Desktop desktop, String id) {
        // The failure message carries the rendered tree, so a missing id shows what was on the
        // desktop instead.
        return desktop.root().find(id).orElseThrow(() -> new AssertionError("no " + id + " in\n"
                + desktop.root().render()));
    }

    private static Screen screen(Desktop desktop) {
        // Each session opened here has exactly one screen, so index 0 is always the screen that
        // input is sent to.
        return desktop.session().screens().get(0);
    }

    private static void type(Desktop desktop, String id, String text) {
        widget(desktop, id).typeText(screen(desktop), text);
    }

    private static void enter(Desktop desktop, String id) {
        widget(desktop, id).pressEnter(screen(desktop));
    }

    private static void click(Desktop desktop, String id) {
        widget(desktop, id).click(screen(desktop));
    }

    private static String line(Desktop desktop, String id) {
        return widget(desktop, id).render();
    }

    private static boolean shows(Desktop desktop, String id) {
        return desktop.root().find(id).isPresent();
    }

    /**
     * The remember checkbox is left untouched, so it keeps its default state, which is checked.
     */
    private static void signIn(Desktop desktop, String name, String password) {
        type(desktop, "auth-login-username", name);
        type(desktop, "auth-login-password", password);
        click(desktop, "auth-login-submit");
    }

    private User account(String name) {
        // Every account gets the password "geheim", the one the tests sign in with.
        return store.create(name, "geheim".toCharArray());
    }

    private List<EventType> types() {
        return events.stream().map(Auth.Event::type).toList();
    }

    @Test
    void everyCardTakesItsTextsFromTheRegisteredBundle() {
        // The gate that takes `JoinTokens` is the one used here, since the choice card appears on
        // that path.
        Consumer<Desktop> gate = Auth.gate(store, new JoinTokens(), Auth.DEFAULT_BACKGROUND, app);
        // The store is still empty, so this first page load shows the setup card.
        String setup = open(gate, "i18n-1").root().render();
        account("i18n");
        // Leaves a signed-in session of "i18n", so signing in again on the third page load leads
        // to the choice card.
        signIn(open(gate, "i18n-2"), "i18n", "geheim");
        Desktop second = open(gate, "i18n-3");
        String login = second.root().render();
        signIn(second, "i18n", "geheim");
        String choice = widget(second, "auth-choice-card").render();
        for (String card : List.of(setup, login, choice)) {
            // No card may show a raw "jsd.auth." key in place of its text.
            assertFalse(card.contains("jsd.auth."), card);
        }
        assertTrue(setup.contains("Passwort wiederholen"), setup);
        assertTrue(login.contains("Angemeldet bleiben"), login);
        assertTrue(choice.contains("Sitzung beitreten"), choice);
    }

    @Test
    void firstAccountIsCreatedOnTheSetupCard() {
        Desktop desktop = open(Auth.gate(store, app), "setup");
        type(desktop, "auth-setup-username", "erika");
        // Enter in the username field moves the focus on, which the rendered line marks with
        // "(focused)".
        enter(desktop, "auth-setup-username");
        assertTrue(line(desktop, "auth-setup-password").contains("(focused)"));
        type(desktop, "auth-setup-password", "pw 1");
        enter(desktop, "auth-setup-password");
        assertTrue(line(desktop, "auth-setup-confirm").contains("(focused)"));
        type(desktop, "auth-setup-confirm", "pw 1");
        // Enter in the confirm field submits the card, with no click on the submit button.
        enter(desktop, "auth-setup-confirm");

        User created = store.findByUsername("erika").orElseThrow();
        assertTrue(store.verifyPassword(created, "pw 1".toCharArray()));
        assertEquals(List.of(EventType.ACCOUNT_CREATED, EventType.LOGIN), types());
        assertTrue(shows(desktop, "app"));
        assertFalse(shows(desktop, "auth-setup-card"));
    }

    @Test
    void setupCardRefusesEmptyMismatchedAndTakenInput() {
        Consumer<Desktop> gate = Auth.gate(store, app);
        // Both page loads come while the store is empty, so both show the setup card; `other`
        // later takes the name "max" first.
        Desktop desktop = open(gate, "setup-a");
        Desktop other = open(gate, "setup-b");
        click(desktop, "auth-setup-submit");
        assertTrue(line(desktop, "auth-setup-error").contains("nicht leer"));

        type(desktop, "auth-setup-username", "max");
        type(desktop, "auth-setup-password", "eins");
        type(desktop, "auth-setup-confirm", "zwei");
        click(desktop, "auth-setup-submit");
        assertTrue(line(desktop, "auth-setup-error").contains("stimmen nicht"));
        // After a mismatch the password field keeps its four characters ("eins" renders as "****")
        // and only the confirm field is cleared.
        assertTrue(line(desktop, "auth-setup-password").contains("\"****\""));
        assertTrue(line(desktop, "auth-setup-confirm").contains("\"\""));

        type(other, "auth-setup-username", "max");
        type(other, "auth-setup-password", "drei");
        type(other, "auth-setup-confirm", "drei");
        click(other, "auth-setup-submit");
        // `desktop` still holds "max" and "eins", so refilling the confirm field makes the input
        // valid; "max" is taken meanwhile, so the card reports that.
        type(desktop, "auth-setup-confirm", "eins");
        click(desktop, "auth-setup-submit");
        assertTrue(line(desktop, "auth-setup-error").contains("vergeben"));
        assertFalse(shows(desktop, "app"));
    }

    @Test
    void passwordLoginFailsOnAWrongPasswordAndSignsInOnTheRightOne() {
        User user = account("login-user");
        Desktop desktop = open(Auth.gate(store, app), "login");
        signIn(desktop, "login-user", "falsch");
        assertTrue(line(desktop, "auth-login-error").contains("falsch"));
        // A wrong password empties the password field.
        assertTrue(line(desktop, "auth-login-password").contains("\"\""));
        // An unknown name also counts as LOGIN_FAILED, with its own detail text.
        signIn(desktop, "nobody-here", "geheim");
        assertEquals(List.of(EventType.LOGIN_FAILED, EventType.LOGIN_FAILED), types());
        assertEquals("unbekannter Benutzer", events.get(1).detail());

        type(desktop, "auth-login-username", "login-user");
        enter(desktop, "auth-login-username");
        assertTrue(line(desktop, "auth-login-password").contains("(focused)"));
        type(desktop, "auth-login-password", "geheim");
        enter(desktop, "auth-login-password");
        // After the two failures, a good login fires PASSWORD_OK and then LOGIN, at indexes 2 and
        // 3.
        assertEquals(List.of(EventType.PASSWORD_OK, EventType.LOGIN), types().subList(2, 4));
        assertTrue(shows(desktop, "app"));
        // The session keeps the signed-in user's store id under "jsd.auth.user.id".
        assertEquals(user.id(), desktop.session().attributes().get("jsd.auth.user.id"));
    }

    @Test
    void fiveWrongPasswordsThrottleTheNextAttempt() {
        account("throttled");
        Desktop desktop = open(Auth.gate(store, app), "throttle");
        // Five wrong passwords in a row.
        for (int i = 0; i < 5; i++) {
            signIn(desktop, "throttled", "falsch");
        }
        // Leading space and capital still reach the same counter, so even the right password is
        // refused with a 30 s wait; events 0 to 4 are the failures, 5 is the throttle.
        signIn(desktop, " Throttled", "geheim");
        assertTrue(line(desktop, "auth-login-error").contains("in 30 s"));
        assertEquals(EventType.LOGIN_THROTTLED, types().get(5));
        assertFalse(shows(desktop, "app"));
    }

    @Test
    void stayingSignedInRestoresTheNextPageLoadOnlyWhenChecked() {
        account("stay");
        Consumer<Desktop> gate = Auth.gate(store, app);
        // Signs in with the checkbox at its default, checked, so the next load of "stay-yes" is
        // restored.
        signIn(open(gate, "stay-yes"), "stay", "geheim");
        Desktop restored = open(gate, "stay-yes");
        assertTrue(shows(restored, "app"));
        assertFalse(shows(restored, "auth-login-card"));
        assertEquals(EventType.REMEMBERED_LOGIN, types().get(types().size() - 1));

        Desktop unchecked = open(gate, "stay-no");
        // Clicking the checkbox unchecks it, so this login is not remembered.
        click(unchecked, "auth-login-remember");
        signIn(unchecked, "stay", "geheim");
        assertTrue(shows(unchecked, "app"));
        assertTrue(shows(open(gate, "stay-no"), "auth-login-card"));
    }

    @Test
    void forgetLogsOutAndEndsTheRememberedLogin() {
        account("leaving");
        Consumer<Desktop> gate = Auth.gate(store, app);
        Desktop desktop = open(gate, "logout");
        signIn(desktop, "leaving", "geheim");
        // `forget` fires LOGOUT and drops the remembered login, so the next load of "logout" shows
        // the login card again.
        Auth.forget(store, desktop.session());
        assertEquals(EventType.LOGOUT, types().get(types().size() - 1));
        assertTrue(shows(open(gate, "logout"), "auth-login-card"));
    }

    @Test
    void secondFactorMustClearBeforeTheLoginCompletes() {
        account("two-factor");
        account("one-factor");
        // A one-element array, so the anonymous class can hand the callback back to the test.
        Runnable[] done = new Runnable[1];
        Auth.useSecondFactor(new Auth.SecondFactor() {
            @Override
            public boolean required(User user) {
                return user.username().equals("two-factor");
            }

            @Override
            public void challenge(Desktop desktop, User user, String background, Runnable onDone) {
                done[0] = onDone;
            }
        });
        Consumer<Desktop> gate = Auth.gate(store, app);
        Desktop desktop = open(gate, "factor");
        signIn(desktop, "two-factor", "geheim");
        assertNotNull(done[0]);
        // While the factor is pending, the login card is gone, no LOGIN has fired and nothing is
        // remembered.
        assertFalse(shows(desktop, "auth-login-card"));
        assertFalse(types().contains(EventType.LOGIN));
        assertTrue(store.rememberedLogin("factor").isEmpty());

        done[0].run();
        assertTrue(types().contains(EventType.LOGIN));
        assertTrue(shows(desktop, "app"));
        assertTrue(store.rememberedLogin("factor").isPresent());

        // "one-factor" is not required to pass the factor, so `challenge` is never called and
        // `done[0]` stays null.
        done[0] = null;
        Desktop declined = open(gate, "no-factor");
        signIn(declined, "one-factor", "geheim");
        assertNull(done[0]);
        assertTrue(shows(declined, "app"));
    }

    @Test
    void listenersGetEventsUntilUnsubscribedAndCannotStopALogin() {
        // A listener that throws; the login below still completes.
        Runnable thrower = Auth.onEvent(event -> {
            throw new IllegalStateException("broken listener");
        });
        account("heard");
        Desktop desktop = open(Auth.gate(store, app), "events");
        signIn(desktop, "heard", "falsch");
        Auth.Event failed = events.get(0);
        assertEquals("heard", failed.username());
        assertEquals("127.0.0.1", failed.remoteAddress());
        assertEquals("falsches Passwort", failed.detail());
        assertEquals(desktop.session(), failed.session());

        signIn(desktop, "heard", "geheim");
        thrower.run();
        assertTrue(shows(desktop, "app"));
        unsubscribe.run();
        // After unsubscribing, this event is not recorded: the three kept are LOGIN_FAILED,
        // PASSWORD_OK and LOGIN.
        Auth.fire(EventType.LOGOUT, "heard", desktop.session(), "");
        assertEquals(3, events.size());
    }

    @Test
    void secondSessionOfAUserMayJoinTheFirstOrStartFresh() {
        Instant[] now = {Instant.parse("2026-01-01T00:00:00Z")};
        // Tokens read the time from `now[0]`, which the test moves forward.
        JoinTokens tokens = new JoinTokens(() -> now[0]);
        account("joiner");
        Consumer<Desktop> gate = Auth.gate(store, tokens, Auth.DEFAULT_BACKGROUND, app);
        Desktop first = open(gate, "join-1");
        signIn(first, "joiner", "geheim");
        assertTrue(shows(first, "app"));

        Desktop second = open(gate, "join-2");
        signIn(second, "joiner", "geheim");
        // Joining redirects the screen to "?join=" followed by a token.
        click(second, "auth-choice-join");
        String target = screen(second).redirectTarget().orElseThrow();
        assertTrue(target.startsWith("?join="), target);
        String token = target.substring("?join=".length());
        // Redeemed 29 s after issue, the token yields the first session and its desktop; a second
        // redemption gets nothing, so a token works once.
        now[0] = now[0].plus(Duration.ofSeconds(29));
        assertEquals(new JoinTokens.Target(first.session().id(), first.id()),
                tokens.redeem(token).orElseThrow());
        assertTrue(tokens.redeem(token).isEmpty());

        Desktop third = open(gate, "join-3");
        signIn(third, "joiner", "geheim");
        click(third, "auth-choice-join");
        // Thirty seconds after issue, a token can no longer be redeemed.
        now[0] = now[0].plus(Duration.ofSeconds(30));
        assertTrue(tokens.redeem(screen(third).redirectTarget().orElseThrow()
                .substring("?join=".length())).isEmpty());

        // `second` still shows its choice card; "fresh" starts the application there instead of
        // joining.
        click(second, "auth-choice-fresh");
        assertTrue(shows(second, "app"));
        assertFalse(shows(second, "auth-choice-card"));
    }

    @Test
    void rememberedLoginOfAVanishedUserShowsTheLoginCard() {
        // Keeps the store non-empty, so the fallback is the login card, not the setup card.
        account("still-here");
        // A remembered login that points at an id no account has: the gate sets no user id and
        // fires no event.
        store.rememberLogin("vanished", "no-such-id", Instant.now().plus(Duration.ofDays(1)));
        Desktop desktop = open(Auth.gate(store, app), "vanished");
        assertTrue(shows(desktop, "auth-login-card"));
        assertNull(desktop.session().attributes().get("jsd.auth.user.id"));
        assertTrue(events.isEmpty());
    }
}
