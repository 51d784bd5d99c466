// Stand-in of the framework, written from the auth module's calls.
package de.dn.jsd.api.auth;

/**
 * An account of a {@link UserStore}.
 *
 * @param id       the store's stable id of the account
 * @param username the name the user signs in with
 */
public record User(String id, String username) {
}
