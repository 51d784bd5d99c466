// Stand-in of the framework, written from the auth module's calls.
package de.dn.jsd.api.component;

import de.dn.jsd.api.session.Screen;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

/**
 * A widget on a desktop. The host hands it the user's input and renders it as text.
 *
 * @param <C> the widget's own type, which the fluent setters return
 */
public abstract class Component<C extends Component<C>> {

    /**
     * A user's input as a handler gets it.
     *
     * @param screen  the screen the input came from
     * @param value   a field's text, empty elsewhere
     * @param checked a checkbox's state, false elsewhere
     */
    public record Event(Screen screen, String value, boolean checked) {
    }

    private final Map<String, Object> styles = new ConcurrentHashMap<>();
    private volatile String testId = "";
    private volatile Component<?> parent;

    /** Sets the id that tests and the host find the widget by. */
    public C testId(String id) {
        testId = id;
        return self();
    }

    /** The widget's children; none but in containers. */
    public List<Component<?>> children() {
        return List.of();
    }

    /** The widget and everything below it. */
    public Stream<Component<?>> tree() {
        return Stream.concat(Stream.of(this), children().stream().flatMap(Component::tree));
    }

    /** The widget below this one, or this one, with {@code id}. */
    public Optional<Component<?>> find(String id) {
        return tree().filter(c -> c.testId.equals(id)).findFirst();
    }

    /** The user typed {@code text} into the widget; only fields take it. */
    public void typeText(Screen screen, String text) {
    }

    /** The user pressed Enter in the widget; only fields take it. */
    public void pressEnter(Screen screen) {
    }

    /** The user clicked the widget; only buttons and checkboxes take it. */
    public void click(Screen screen) {
    }

    /** The widget and its children as text, one line a widget. */
    public String render() {
        StringBuilder out = new StringBuilder();
        render(out, "");
        return out.toString();
    }

    /** The widget's own line, without its test id. */
    protected abstract String describe();

    /** Keeps a style setting; the stand-in draws none. */
    protected C style(String name, Object value) {
        styles.put(name, value);
        return self();
    }

    /** Makes this widget the parent of {@code child}. */
    protected void adopt(Component<?> child) {
        child.parent = this;
    }

    /** The topmost widget above this one. */
    protected Component<?> top() {
        Component<?> top = this;
        while (top.parent != null) {
            top = top.parent;
        }
        return top;
    }

    @SuppressWarnings("unchecked")
    private C self() {
        return (C) this;
    }

    private void render(StringBuilder out, String indent) {
        out.append(indent).append(describe()).append(testId.isEmpty() ? "" : "  #" + testId).append('\n');
        children().forEach(child -> child.render(out, indent + "  "));
    }
}
