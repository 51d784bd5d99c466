// Stand-in of the framework, written from the auth module's calls.
package de.dn.jsd.api;

/** Unchecked failure of a framework call, such as a user store refusing an account. */
public final class JsdException extends RuntimeException {

    /** Creates the exception with its message. */
    public JsdException(String message) {
        super(message);
    }
}
