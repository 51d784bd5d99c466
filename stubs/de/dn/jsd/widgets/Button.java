// Stand-in of the framework, written from the auth module's calls.
package de.dn.jsd.widgets;

import de.dn.jsd.api.component.Component;
import de.dn.jsd.api.session.Screen;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/** A push button. */
public final class Button extends Component<Button> {

    private final String text;
    private final AtomicBoolean running = new AtomicBoolean();
    private volatile Consumer<Event> onClick = event -> { };

    /** A button labelled {@code text}. */
    public Button(String text) {
        this.text = text;
    }

    /** Look of the button, such as {@code primary}. */
    public Button variant(String variant) {
        return style("variant", variant);
    }

    /** Runs {@code handler} on a click, dropping clicks that come while it still runs. */
    public Button onClickOnce(Consumer<Event> handler) {
        onClick = handler;
        return this;
    }

    @Override
    public void click(Screen screen) {
        if (running.compareAndSet(false, true)) {
            try {
                onClick.accept(new Event(screen, "", false));
            } finally {
                running.set(false);
            }
        }
    }

    @Override
    protected String describe() {
        return "button \"" + text + "\"";
    }
}
