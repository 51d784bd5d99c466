// Stand-in of the framework, written from the auth module's calls.
package de.dn.jsd.api.session;

import java.util.Optional;

/** A browser window showing a session. */
public final class Screen {

    private final String remoteAddress;
    private volatile String redirectTarget;

    /** A screen of a browser at {@code remoteAddress}. */
    public Screen(String remoteAddress) {
        this.remoteAddress = remoteAddress;
    }

    /** The browser's address. */
    public String remoteAddress() {
        return remoteAddress;
    }

    /** Sends the browser to {@code target}, relative to the current page. */
    public void redirect(String target) {
        redirectTarget = target;
    }

    /** Where the browser was last sent, for the host to follow. */
    public Optional<String> redirectTarget() {
        return Optional.ofNullable(redirectTarget);
    }
}
