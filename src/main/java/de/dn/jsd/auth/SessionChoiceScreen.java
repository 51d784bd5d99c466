package de.dn.jsd.auth;

import de.dn.jsd.api.i18n.Translator;
import de.dn.jsd.api.session.Desktop;
import de.dn.jsd.api.session.Screen;
import de.dn.jsd.api.session.Session;
import de.dn.jsd.widgets.Box;
import de.dn.jsd.widgets.Button;
import de.dn.jsd.widgets.Label;

import java.util.Locale;
import java.util.function.Consumer;

/**
 * Offered instead of a fresh desktop when the authenticated user already has
 * an active session: join that session or start a new one.
 */
final class SessionChoiceScreen {

    private SessionChoiceScreen() {
    }

    /**
     * @param onStartFresh continue with a freshly authenticated desktop
     * @param onJoin       redirect the clicking screen to an existing session
     */
    static void show(Desktop desktop, String background, Runnable onStartFresh,
                     Consumer<Screen> onJoin) {
        // Texts follow the session's translator and locale.
        Session session = desktop.session();
        Translator t = session.translator();
        Locale locale = session.locale();

        Label message = new Label(t.translate(locale, "jsd.auth.choice.message"))
                .variant("muted");
        Button join = new Button(t.translate(locale, "jsd.auth.choice.join"))
                .variant("primary")
                .testId("auth-choice-join");
        Button fresh = new Button(t.translate(locale, "jsd.auth.choice.fresh"))
                .testId("auth-choice-fresh");
        Box card = Box.vertical(
                        new Label(t.translate(locale, "jsd.auth.choice.title"))
                                .variant("heading"),
                        message,
                        join,
                        fresh)
                .gap(12)
                .padding(28)
                .width(340)
                .surface(true)
                .testId("auth-choice-card");
        Box backdrop = Box.vertical(card)
                .fullscreen()
                .align("center")
                .justify("center")
                .background(background)
                .testId("auth-choice-window");

        // Redirects the screen the click came from, not a fixed one.
        join.onClickOnce(event -> onJoin.accept(event.screen()));
        // completeLogin clears the root before running the desktop action, which removes this
        // card.
        fresh.onClickOnce(event -> onStartFresh.run());
        desktop.root().add(backdrop);
    }
}
