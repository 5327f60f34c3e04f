// Stand-in for Firebase Authentication's FirebaseAuth: email/password accounts kept in memory, no real security.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private static final String ALNUM = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();
    /** Accounts by lower-cased email. */
    private final Map<String, FirebaseUser> accounts = new HashMap<>();
    private final Map<String, String> passwords = new HashMap<>();
    /**
     * Kept only in memory, so unlike the real SDK, no sign-in survives a restart.
     */
    private FirebaseUser currentUser;

    private FirebaseAuth() {}
    public static FirebaseAuth getInstance() { return INSTANCE; }
    public synchronized FirebaseUser getCurrentUser() { return currentUser; }
    public synchronized String getUid() { return currentUser == null ? null : currentUser.getUid(); }
    public synchronized void signOut() { currentUser = null; }

    /** Creates an account and signs it in; fails on a bad email, a short password or an email already in use. */
    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        String problem = check(email, password);
        if (problem == null && password.length() < 6) problem = "The given password is invalid. [ Password should be at least 6 characters ]";
        if (problem == null && accounts.containsKey(key(email))) problem = "The email address is already in use by another account.";
        // Fails with a plain Exception, where the SDK uses FirebaseAuthException subclasses such
        // as FirebaseAuthUserCollisionException.
        if (problem != null) return Tasks.forException(new Exception(problem));
        FirebaseUser user = new FirebaseUser(newUid(), email.trim());
        accounts.put(key(email), user);
        passwords.put(key(email), password);
        return signedIn(user);
    }

    /** Signs in; fails when the email is unknown or the password is wrong. */
    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        String problem = check(email, password);
        if (problem == null && !accounts.containsKey(key(email))) problem = "There is no user record corresponding to this identifier. The user may have been deleted.";
        if (problem == null && !password.equals(passwords.get(key(email)))) problem = "The password is invalid or the user does not have a password.";
        if (problem != null) return Tasks.forException(new Exception(problem));
        return signedIn(accounts.get(key(email)));
    }

    synchronized void delete(FirebaseUser user) {
        accounts.values().remove(user);
        passwords.remove(key(user.getEmail()));
        if (currentUser == user) currentUser = null;
    }

    private Task<AuthResult> signedIn(FirebaseUser user) {
        currentUser = user;
        // The task is already finished when returned, where the SDK's completes after a server
        // reply.
        return Tasks.forResult(() -> user);
    }

    private static String check(String email, String password) {
        // Empty or null input gives a failed task here, where the SDK throws
        // IllegalArgumentException at once.
        if (email == null || email.trim().isEmpty() || password == null || password.isEmpty()) return "Given String is empty or null";
        if (!email.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return "The email address is badly formatted.";
        return null;
    }

    private static String key(String email) { return email.trim().toLowerCase(Locale.ROOT); }

    private static String newUid() {
        StringBuilder sb = new StringBuilder(28);
        for (int i = 0; i < 28; i++) sb.append(ALNUM.charAt(RANDOM.nextInt(ALNUM.length())));
        return sb.toString();
    }
}
