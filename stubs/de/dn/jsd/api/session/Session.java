// Stand-in of the framework, written from the auth module's calls.
package de.dn.jsd.api.session;

import de.dn.jsd.api.i18n.Translator;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** One page load of a browser: its attributes, its screens and its default desktop. */
public final class Session {

    private final String id;
    private final Translator translator;
    private final Locale locale;
    private final Map<String, Object> attributes = new ConcurrentHashMap<>();
    private final List<Screen> screens = new CopyOnWriteArrayList<>();
    private final Desktop defaultDesktop;
    private volatile boolean closed;

    /** Opens a session whose texts come from {@code translator} in {@code locale}. */
    public Session(String id, Translator translator, Locale locale) {
        this.id = id;
        this.translator = translator;
        this.locale = locale;
        this.defaultDesktop = new Desktop(id + "-desktop", this);
    }

    /** The session's id. */
    public String id() {
        return id;
    }

    /** The session's attributes, changed in place. */
    public Map<String, Object> attributes() {
        return attributes;
    }

    /** The translator of the session's texts. */
    public Translator translator() {
        return translator;
    }

    /** The locale of the session's texts. */
    public Locale locale() {
        return locale;
    }

    /** The screens showing the session, changed in place by the host. */
    public List<Screen> screens() {
        return screens;
    }

    /** The desktop a page load shows first. */
    public Desktop defaultDesktop() {
        return defaultDesktop;
    }

    /** Whether the session has ended. */
    public boolean isClosed() {
        return closed;
    }

    /** Ends the session. */
    public void close() {
        closed = true;
    }
}
