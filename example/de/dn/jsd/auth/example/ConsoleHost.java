package de.dn.jsd.auth.example;

import de.dn.jsd.api.auth.InMemoryUserStore;
import de.dn.jsd.api.auth.UserStore;
import de.dn.jsd.api.component.Component;
import de.dn.jsd.api.registry.JsdModule;
import de.dn.jsd.api.session.Desktop;
import de.dn.jsd.api.session.Screen;
import de.dn.jsd.api.session.Session;
import de.dn.jsd.auth.Auth;
import de.dn.jsd.core.i18n.Translations;
import de.dn.jsd.core.resolver.JoinTokens;
import de.dn.jsd.widgets.Box;
import de.dn.jsd.widgets.Button;
import de.dn.jsd.widgets.Label;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.ServiceLoader;
import java.util.function.Consumer;

/**
 * Console host of the auth module: it does the framework host's part on the stand-in framework
 * and reads a browser's page loads, typing and clicks from standard input, one command a line.
 *
 * <pre>
 * open CLIENT      a page load from browser CLIENT
 * type ID TEXT     typed text in the widget with test id ID
 * enter ID         Enter in that widget
 * click ID         a click on that widget
 * quit             ends the program, as the end of input does
 * </pre>
 */
public final class ConsoleHost {

    private final Translations translations = new Translations();
    private final UserStore store = new InMemoryUserStore();
    private final JoinTokens tokens = new JoinTokens();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Consumer<Desktop> gate;
    private int opened;
    private Screen screen;
    private Desktop desktop;

    private ConsoleHost() {
        for (JsdModule module : ServiceLoader.load(JsdModule.class)) {
            module.register(translations);
        }
        Auth.onEvent(event -> System.out.println(String.join(" ", "event", event.type().name(),
                event.username(), event.remoteAddress(), event.detail())));
        gate = Auth.gate(store, tokens, Auth.DEFAULT_BACKGROUND, this::showApplication);
    }

    /** Reads commands until {@code quit} or the end of input. */
    public static void main(String[] args) throws IOException {
        ConsoleHost host = new ConsoleHost();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && !line.trim().equals("quit"); line = in.readLine()) {
            if (!line.isBlank()) {
                // Not stripped, since the text typed into a field may end in spaces.
                host.run(line);
                host.print();
            }
        }
    }

    /** The application's desktop: a greeting and a logout button. */
    private void showApplication(Desktop target) {
        Session session = target.session();
        String name = store.findById((String) session.attributes().get("jsd.auth.user.id"))
                .map(user -> user.username()).orElse("?");
        target.root().add(Box.vertical(
                new Label("Hallo, " + name + "!").testId("greeting"),
                new Button("Abmelden").testId("logout").onClickOnce(event -> {
                    Auth.forget(store, session);
                    session.close();
                })));
    }

    /** Carries out one command on the current screen and follows a redirect it caused. */
    private void run(String line) {
        String[] words = line.split(" ", 3);
        if (words[0].equals("open") && words.length > 1) {
            open(words[1]);
            return;
        }
        if (desktop == null || words.length < 2
                || !List.of("type", "enter", "click").contains(words[0])) {
            System.out.println("commands: open CLIENT | type ID TEXT | enter ID | click ID | quit"
                    + (desktop == null ? " (open a page first)" : ""));
            return;
        }
        Optional<Component<?>> widget = desktop.root().find(words[1]);
        if (widget.isEmpty()) {
            System.out.println("no widget " + words[1] + " on this desktop");
            return;
        }
        switch (words[0]) {
            case "type" -> widget.get().typeText(screen, words.length > 2 ? words[2] : "");
            case "enter" -> widget.get().pressEnter(screen);
            default -> widget.get().click(screen);
        }
        screen.redirectTarget().ifPresent(this::follow);
    }

    /** A page load: a new session of the client, gated on its default desktop. */
    private void open(String client) {
        Session session = new Session("s" + ++opened, translations, Locale.GERMAN);
        session.attributes().put("jsd.client.id", client);
        sessions.put(session.id(), session);
        System.out.println("session " + session.id());
        show(session);
        gate.accept(desktop);
    }

    /** Follows a redirect of the current screen to a join link. */
    private void follow(String target) {
        Optional<JoinTokens.Target> joined = target.startsWith("?join=")
                ? tokens.redeem(target.substring("?join=".length())) : Optional.empty();
        Session session = joined.map(found -> sessions.get(found.sessionId())).orElse(null);
        if (session == null || session.isClosed()
                || !session.defaultDesktop().id().equals(joined.get().desktopId())) {
            System.out.println("the link " + target + " is no longer valid");
            return;
        }
        desktop.session().screens().remove(screen);
        System.out.println("joined session " + session.id());
        show(session);
    }

    /** Makes a new screen of the session, showing its default desktop, the current one. */
    private void show(Session session) {
        screen = new Screen("127.0.0.1");
        session.screens().add(screen);
        desktop = session.defaultDesktop();
    }

    /** Prints the current desktop, one line a widget. */
    private void print() {
        if (desktop != null) {
            System.out.print(desktop.session().isClosed() ? "(session closed)\n" : desktop.root().render());
        }
    }
}
