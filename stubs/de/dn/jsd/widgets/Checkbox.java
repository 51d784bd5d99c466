// Stand-in of the framework, written from the auth module's calls.
package de.dn.jsd.widgets;

import de.dn.jsd.api.component.Component;
import de.dn.jsd.api.session.Screen;

import java.util.function.Consumer;

/** A labelled checkbox. */
public final class Checkbox extends Component<Checkbox> {

    private final String label;
    private volatile boolean checked;
    private volatile Consumer<Event> onChange = event -> { };

    /** An unchecked box labelled {@code label}. */
    public Checkbox(String label) {
        this.label = label;
    }

    /** Sets the state. */
    public Checkbox checked(boolean checked) {
        this.checked = checked;
        return this;
    }

    /** The state as the server holds it. */
    public boolean isChecked() {
        return checked;
    }

    /** Runs {@code handler} when the user toggles the box. */
    public Checkbox onChange(Consumer<Event> handler) {
        onChange = handler;
        return this;
    }

    @Override
    public void click(Screen screen) {
        // The client toggles; the server's state follows only through the handler.
        onChange.accept(new Event(screen, "", !checked));
    }

    @Override
    protected String describe() {
        return "checkbox [" + (checked ? "x" : " ") + "] \"" + label + "\"";
    }
}
