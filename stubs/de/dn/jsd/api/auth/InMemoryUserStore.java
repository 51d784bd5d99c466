// Stand-in of the framework, written from the auth module's calls: a user store kept in memory.
package de.dn.jsd.api.auth;

import de.dn.jsd.api.JsdException;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * {@link UserStore} held in memory of the current process. Passwords are kept only as salted
 * PBKDF2 hashes.
 */
public final class InMemoryUserStore implements UserStore {

    /** An account with the salt and hash of its password. */
    private record Account(User user, byte[] salt, byte[] hash) {
    }

    /** A remembered login and the instant it ends. */
    private record Remembered(String userId, Instant expires) {
    }

    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final Map<String, Remembered> remembered = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    @Override
    public boolean isEmpty() {
        return accounts.isEmpty();
    }

    @Override
    public synchronized User create(String username, char[] password) {
        if (findByUsername(username).isPresent()) {
            throw new JsdException("username taken: " + username);
        }
        byte[] salt = new byte[16];
        random.nextBytes(salt);
        User user = new User(UUID.randomUUID().toString(), username);
        accounts.put(user.id(), new Account(user, salt, hash(password, salt)));
        return user;
    }

    @Override
    public Optional<User> findByUsername(String username) {
        return accounts.values().stream().map(Account::user)
                .filter(user -> user.username().equals(username)).findFirst();
    }

    @Override
    public Optional<User> findById(String id) {
        return Optional.ofNullable(accounts.get(id)).map(Account::user);
    }

    @Override
    public boolean verifyPassword(User user, char[] password) {
        Account account = accounts.get(user.id());
        // Compared in constant time, so the answer's timing tells nothing of the hash.
        return account != null && MessageDigest.isEqual(account.hash(), hash(password, account.salt()));
    }

    @Override
    public boolean supportsRememberedLogins() {
        return true;
    }

    @Override
    public void rememberLogin(String clientId, String userId, Instant expires) {
        remembered.put(clientId, new Remembered(userId, expires));
    }

    @Override
    public Optional<String> rememberedLogin(String clientId) {
        Remembered entry = remembered.get(clientId);
        return entry == null || !Instant.now().isBefore(entry.expires())
                ? Optional.empty() : Optional.of(entry.userId());
    }

    @Override
    public void forgetLogin(String clientId) {
        remembered.remove(clientId);
    }

    private static byte[] hash(char[] password, byte[] salt) {
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                    .generateSecret(new PBEKeySpec(password, salt, 10_000, 256)).getEncoded();
        } catch (GeneralSecurityException ex) {
            throw new IllegalStateException("PBKDF2 is not available", ex);
        }
    }
}
