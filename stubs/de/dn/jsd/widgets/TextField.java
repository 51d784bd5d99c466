// Stand-in of the framework, written from the auth module's calls.
package de.dn.jsd.widgets;

import de.dn.jsd.api.component.Component;
import de.dn.jsd.api.session.Screen;

import java.util.function.Consumer;

/** A labelled one-line input. */
public final class TextField extends Component<TextField> {

    private volatile String label = "";
    private volatile String type = "text";
    private volatile String value = "";
    /** What the browser shows: typing changes it, a value set by the server replaces it. */
    private volatile String typed = "";
    private volatile boolean focused;
    private volatile Consumer<Event> onChange = event -> { };
    private volatile Consumer<Event> onSubmit = event -> { };

    /** Sets the label. */
    public TextField label(String label) {
        this.label = label;
        return this;
    }

    /** Sets the input type; {@code password} masks the text. */
    public TextField type(String type) {
        this.type = type;
        return this;
    }

    /** Hint for the browser's autofill. */
    public TextField autofill(String hint) {
        return style("autofill", hint);
    }

    /** Sets the text, in the browser too. */
    public TextField value(String value) {
        this.value = value;
        this.typed = value;
        return this;
    }

    /** The text as the server holds it. */
    public String value() {
        return value;
    }

    /** Moves the focus here, away from every other field on the desktop. */
    public TextField focus() {
        top().tree().forEach(c -> {
            if (c instanceof TextField field) {
                field.focused = false;
            }
        });
        focused = true;
        return this;
    }

    /** Runs {@code handler} when the user changes the text. */
    public TextField onChange(Consumer<Event> handler) {
        onChange = handler;
        return this;
    }

    /** Runs {@code handler} when the user presses Enter. */
    public TextField onSubmit(Consumer<Event> handler) {
        onSubmit = handler;
        return this;
    }

    @Override
    public void typeText(Screen screen, String text) {
        typed = text;
        onChange.accept(new Event(screen, text, false));
    }

    @Override
    public void pressEnter(Screen screen) {
        onSubmit.accept(new Event(screen, typed, false));
    }

    @Override
    protected String describe() {
        String shown = "password".equals(type) ? "*".repeat(value.length()) : value;
        return "field \"" + label + "\" = \"" + shown + "\"" + (focused ? " (focused)" : "");
    }
}
