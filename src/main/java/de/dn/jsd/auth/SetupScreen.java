/*
 * Draws a first-account form over a fullscreen backdrop on the desktop root, checks the entries on
 * submit, asks the store to create the account and passes the created user to the continuation.
 * The three text fields copy client edits into their server-side values, and Enter in a field
 * either focuses the next empty field or runs the shared attempt. The attempt sits in a
 * one-element array so the handlers can be wired before it is defined.
 */
package de.dn.jsd.auth;

import de.dn.jsd.api.JsdException;
import de.dn.jsd.api.auth.User;
import de.dn.jsd.api.auth.UserStore;
import de.dn.jsd.api.i18n.Translator;
import de.dn.jsd.api.session.Desktop;
import de.dn.jsd.api.session.Session;
import de.dn.jsd.widgets.Box;
import de.dn.jsd.widgets.Button;
import de.dn.jsd.widgets.Label;
import de.dn.jsd.widgets.TextField;

import java.util.Locale;
import java.util.function.Consumer;

/**
 * First-start dialogue for bootstrapping authentication.
 *
 * <p>Shown instead of the login dialogue as long as the {@link UserStore} has
 * no accounts yet; it creates the first account and hands it to the
 * continuation.</p>
 */
final class SetupScreen {

    private SetupScreen() {
    }

    /** Draws the dialogue for the first account and calls the continuation on a valid setup. */
    static void show(Desktop desktop, UserStore store, String background,
                     Consumer<User> onSuccess) {
        Session session = desktop.session();
        Translator t = session.translator();
        Locale locale = session.locale();

        Label intro = new Label(t.translate(locale, "jsd.auth.setup.intro"))
                .variant("muted");
        TextField username = new TextField()
                .label(t.translate(locale, "jsd.auth.setup.username"))
                .testId("auth-setup-username");
        TextField password = new TextField()
                .label(t.translate(locale, "jsd.auth.setup.password"))
                .type("password")
                .testId("auth-setup-password");
        TextField confirm = new TextField()
                .label(t.translate(locale, "jsd.auth.setup.confirm"))
                .type("password")
                .testId("auth-setup-confirm");
        Label error = new Label()
                .variant("muted")
                .testId("auth-setup-error");
        Button submit = new Button(t.translate(locale, "jsd.auth.setup.submit"))
                .variant("primary")
                .testId("auth-setup-submit");

        Box card = Box.vertical(
                        new Label(t.translate(locale, "jsd.auth.setup.title"))
                                .variant("heading"),
                        intro,
                        username,
                        password,
                        confirm,
                        error,
                        submit)
                .gap(12)
                .padding(28)
                .width(340)
                .surface(true)
                .testId("auth-setup-card");
        Box backdrop = Box.vertical(card)
                .fullscreen()
                .align("center")
                .justify("center")
                .background(background)
                .testId("auth-setup-window");

        // Each change event copies the typed text into the server-side field, so value() in the
        // attempt reads what the client currently shows.
        username.onChange(event -> username.value(event.value()));
        password.onChange(event -> password.value(event.value()));
        confirm.onChange(event -> confirm.value(event.value()));

        // The slot is filled below, before the backdrop is added to the root, so it is set by the
        // time a click or Enter can reach these handlers.
        Runnable[] attempt = new Runnable[1];
        submit.onClick(event -> attempt[0].run());
        // Enter on the username fills gaps in order: with the password empty it focuses the
        // password, otherwise with the confirmation empty it focuses that, and only with both
        // filled it submits.
        username.onSubmit(event -> {
            username.value(event.value());
            if (password.value().isEmpty()) {
                password.focus();
            } else if (confirm.value().isEmpty()) {
                confirm.focus();
            } else {
                attempt[0].run();
            }
        });
        password.onSubmit(event -> {
            password.value(event.value());
            if (confirm.value().isEmpty()) {
                confirm.focus();
            } else {
                attempt[0].run();
            }
        });
        confirm.onSubmit(event -> {
            confirm.value(event.value());
            attempt[0].run();
        });

        attempt[0] = () -> {
            // Only the username is trimmed; the password is kept exactly as typed, so " admin "
            // becomes "admin" while spaces in a password count.
            String name = username.value().trim();
            String typed = password.value();
            if (name.isEmpty() || typed.isEmpty()) {
                error.text(t.translate(locale, "jsd.auth.setup.error.empty"));
                return;
            }
            // On a mismatch only the confirmation is cleared, keeping the first password so the
            // user retypes just one field.
            if (!typed.equals(confirm.value())) {
                error.text(t.translate(locale, "jsd.auth.setup.error.mismatch"));
                confirm.value("");
                return;
            }
            final User created;
            try {
                // Any JsdException from create, whatever its cause, shows the taken-name message
                // and leaves the form open for another try.
                created = store.create(name, typed.toCharArray());
            } catch (JsdException ex) {
                // The store refused the account, e.g. because the name is taken.
                error.text(t.translate(locale, "jsd.auth.setup.error.taken"));
                return;
            }
            // Reached only with a created account; Auth.gate's continuation fires ACCOUNT_CREATED
            // and LOGIN before completing the login.
            onSuccess.accept(created);
        };

        // The backdrop is appended without clearing the root first.
        desktop.root().add(backdrop);
    }
}
