// Stand-in of the framework, written from the auth module's calls.
package de.dn.jsd.widgets;

import de.dn.jsd.api.component.Component;
import de.dn.jsd.api.session.Screen;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/** A push button. */
public final class Button extends Component<Button> {

    private final String text;
    private final AtomicBoolean fired = new AtomicBoolean();
    private volatile boolean once;
    private volatile Consumer<Event> onClick = event -> { };

    /** A button labelled {@code text}. */
    public Button(String text) {
        this.text = text;
    }

    /** Look of the button, such as {@code primary}. */
    public Button variant(String variant) {
        return style("variant", variant);
    }

    /** Runs {@code handler} on every click. */
    public Button onClick(Consumer<Event> handler) {
        onClick = handler;
        once = false;
        return this;
    }

    /** Runs {@code handler} on the first click only; later clicks do nothing. */
    public Button onClickOnce(Consumer<Event> handler) {
        onClick = handler;
        once = true;
        return this;
    }

    @Override
    public void click(Screen screen) {
        if (!once || fired.compareAndSet(false, true)) {
            onClick.accept(new Event(screen, "", false));
        }
    }

    @Override
    protected String describe() {
        return "button \"" + text + "\"";
    }
}
