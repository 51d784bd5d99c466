// Stand-in of the framework, written from the auth module's calls.
package de.dn.jsd.api.session;

import de.dn.jsd.widgets.Box;

/** A desktop of a session, drawn on its root box. */
public final class Desktop {

    private final String id;
    private final Session session;
    private final Box root = Box.vertical();

    /** Creates the desktop {@code id} of {@code session}. */
    public Desktop(String id, Session session) {
        this.id = id;
        this.session = session;
    }

    /** The desktop's id. */
    public String id() {
        return id;
    }

    /** The session the desktop belongs to. */
    public Session session() {
        return session;
    }

    /** The box everything on the desktop is drawn in. */
    public Box root() {
        return root;
    }
}
