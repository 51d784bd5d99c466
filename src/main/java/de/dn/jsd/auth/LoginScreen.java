package de.dn.jsd.auth;

import de.dn.jsd.api.auth.User;
import de.dn.jsd.api.auth.UserStore;
import de.dn.jsd.api.component.Component;
import de.dn.jsd.api.i18n.Translator;
import de.dn.jsd.api.session.Desktop;
import de.dn.jsd.api.session.Session;
import de.dn.jsd.widgets.Box;
import de.dn.jsd.widgets.Button;
import de.dn.jsd.widgets.Checkbox;
import de.dn.jsd.widgets.Label;
import de.dn.jsd.widgets.TextField;

import java.util.Locale;
import java.util.Optional;
import java.util.function.BiConsumer;

/**
 * Login screen gating the desktop behind password authentication.
 *
 * <p>It draws a login card over a fullscreen backdrop on the desktop root and
 * calls the success continuation once a password matches -- subject to
 * {@link LoginThrottle}, so repeated wrong attempts on one account lengthen
 * the wait before the next one. Successful, failed and throttled attempts are
 * reported as events.</p>
 */
final class LoginScreen {

    private LoginScreen() {
    }

    /**
     * Draws the login dialog and reports sign-ins through the continuation.
     *
     * <p>When the store supports remembered logins, a pre-checked checkbox
     * lets the user choose to stay signed in; its state is handed to the
     * continuation.</p>
     *
     * @param desktop    default desktop of the session
     * @param store      external user repository
     * @param background CSS backdrop for the login window
     * @param onSuccess  continuation for authenticated logins
     */
    static void show(Desktop desktop, UserStore store, String background,
                     BiConsumer<User, Boolean> onSuccess) {
        Session session = desktop.session();
        Translator t = session.translator();
        Locale locale = session.locale();

        TextField username = new TextField()
                .label(t.translate(locale, "jsd.auth.login.username"))
                .autofill("username")
                .testId("auth-login-username");
        TextField password = new TextField()
                .label(t.translate(locale, "jsd.auth.login.password"))
                .type("password")
                .autofill("current-password")
                .testId("auth-login-password");
        Label error = new Label()
                .variant("muted")
                .testId("auth-login-error");
        // Pre-checked, so staying signed in is opt-out. The box is only shown when the store
        // supports remembered logins. Otherwise it stays true, and remember() then does nothing.
        Checkbox stay = new Checkbox(t.translate(locale, "jsd.auth.login.remember"))
                .checked(true)
                .testId("auth-login-remember");
        // Keep the server-side state in sync with the client's checkbox.
        stay.onChange(event -> stay.checked(event.checked()));
        Button submit = new Button(t.translate(locale, "jsd.auth.login.submit"))
                .variant("primary")
                .testId("auth-login-submit");

        Box card = Box.vertical(
                        new Label(t.translate(locale, "jsd.auth.login.title"))
                                .variant("heading"),
                        username,
                        password,
                        error)
                .with(store.supportsRememberedLogins()
                        ? new Component[]{stay, submit}
                        : new Component[]{submit})
                .gap(12)
                .padding(28)
                .width(320)
                .surface(true)
                .testId("auth-login-card");
        Box backdrop = Box.vertical(card)
                .fullscreen()
                .align("center")
                .justify("center")
                .background(background)
                .testId("auth-login-window");

        // Mirror the client's text server-side, because attempt reads value().
        username.onChange(event -> username.value(event.value()));
        password.onChange(event -> password.value(event.value()));

        Runnable attempt = () -> {
            String name = username.value();
            // Checked before the lookup, so a throttled attempt neither touches the store nor
            // counts as another failure.
            long wait = LoginThrottle.SHARED.secondsToWait(name);
            if (wait > 0) {
                error.text(t.translate(locale, "jsd.auth.login.throttled")
                        .replace("{0}", Long.toString(wait)));
                password.value("");
                Auth.fire(Auth.EventType.LOGIN_THROTTLED, name, session,
                        "noch " + wait + " s gesperrt");
                return;
            }
            Optional<User> found = store.findByUsername(name);
            // The store verifies against a char array.
            char[] typed = password.value().toCharArray();
            if (found.isPresent() && store.verifyPassword(found.get(), typed)) {
                // The counter resets on the password alone, before any second factor is cleared.
                LoginThrottle.SHARED.succeeded(name);
                // The password is accepted, but a second factor may still be
                // required before anyone counts as logged in.
                Auth.fire(Auth.EventType.PASSWORD_OK, name, session, "");
                onSuccess.accept(found.get(), stay.isChecked());
            } else {
                // Unknown usernames are counted too, under the same normalised key.
                LoginThrottle.SHARED.failed(name);
                Auth.fire(Auth.EventType.LOGIN_FAILED, name, session,
                        found.isPresent() ? "falsches Passwort" : "unbekannter Benutzer");
                error.text(t.translate(locale, "jsd.auth.login.error"));
                password.value("");
                password.focus();
            }
        };

        submit.onClick(event -> attempt.run());
        // Enter in the username field moves on to the password while that is still empty.
        username.onSubmit(event -> {
            username.value(event.value());
            if (password.value().isEmpty()) {
                password.focus();
            } else {
                attempt.run();
            }
        });
        password.onSubmit(event -> {
            // Takes the value carried by the submit event, so the attempt sees what was just
            // typed.
            password.value(event.value());
            attempt.run();
        });

        desktop.root().add(backdrop);
    }
}
