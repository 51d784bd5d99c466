// Stand-in of the framework, written from the auth module's calls.
package de.dn.jsd.widgets;

import de.dn.jsd.api.component.Component;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A container that lays its children out. */
public final class Box extends Component<Box> {

    private final List<Component<?>> children = new CopyOnWriteArrayList<>();

    private Box() {
    }

    /** A box stacking {@code children} from top to bottom. */
    public static Box vertical(Component<?>... children) {
        return new Box().with(children);
    }

    /** Appends {@code more} children. */
    public Box with(Component<?>... more) {
        for (Component<?> child : more) {
            add(child);
        }
        return this;
    }

    /** Appends one child. */
    public Box add(Component<?> child) {
        adopt(child);
        children.add(child);
        return this;
    }

    /** Removes every child. */
    public Box removeAll() {
        children.clear();
        return this;
    }

    @Override
    public List<Component<?>> children() {
        return List.copyOf(children);
    }

    /** Space between the children, in pixels. */
    public Box gap(int pixels) {
        return style("gap", pixels);
    }

    /** Space inside the border, in pixels. */
    public Box padding(int pixels) {
        return style("padding", pixels);
    }

    /** Width in pixels. */
    public Box width(int pixels) {
        return style("width", pixels);
    }

    /** Whether the box is drawn as a raised card. */
    public Box surface(boolean surface) {
        return style("surface", surface);
    }

    /** Covers the whole desktop. */
    public Box fullscreen() {
        return style("fullscreen", true);
    }

    /** Cross-axis alignment of the children. */
    public Box align(String align) {
        return style("align", align);
    }

    /** Main-axis alignment of the children. */
    public Box justify(String justify) {
        return style("justify", justify);
    }

    /** CSS background. */
    public Box background(String background) {
        return style("background", background);
    }

    @Override
    protected String describe() {
        return "box";
    }
}
