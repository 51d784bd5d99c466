// Stand-in of the framework, written from the auth module's calls.
package de.dn.jsd.api.auth;

import java.time.Instant;
import java.util.Optional;

/** Repository of accounts and of remembered logins, handed to the auth gate by the application. */
public interface UserStore {

    /** Whether the store holds no account yet. */
    boolean isEmpty();

    /**
     * Creates an account.
     *
     * @throws de.dn.jsd.api.JsdException when the store refuses it, e.g. because the name is taken
     */
    User create(String username, char[] password);

    /** The account with this username, if any. */
    Optional<User> findByUsername(String username);

    /** The account with this id, if any. */
    Optional<User> findById(String id);

    /** Whether {@code password} is the account's password. */
    boolean verifyPassword(User user, char[] password);

    /** Whether {@link #rememberLogin} and {@link #rememberedLogin} are supported. */
    boolean supportsRememberedLogins();

    /** Remembers that the browser {@code clientId} is signed in as {@code userId} until {@code expires}. */
    void rememberLogin(String clientId, String userId, Instant expires);

    /** The user id remembered for the browser, while it has not expired. */
    Optional<String> rememberedLogin(String clientId);

    /** Forgets the remembered login of the browser. */
    void forgetLogin(String clientId);
}
