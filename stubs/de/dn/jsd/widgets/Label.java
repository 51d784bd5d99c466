// Stand-in of the framework, written from the auth module's calls.
package de.dn.jsd.widgets;

import de.dn.jsd.api.component.Component;

/** A line of text. */
public final class Label extends Component<Label> {

    private volatile String text;

    /** An empty label. */
    public Label() {
        this("");
    }

    /** A label showing {@code text}. */
    public Label(String text) {
        this.text = text;
    }

    /** Replaces the text. */
    public Label text(String text) {
        this.text = text;
        return this;
    }

    /** Look of the label, such as {@code heading} or {@code muted}. */
    public Label variant(String variant) {
        return style("variant", variant);
    }

    @Override
    protected String describe() {
        return "label \"" + text + "\"";
    }
}
