// Stand-in for Firebase Auth's FirebaseAuth: accounts kept in memory by the stand-in, no server.
// Email accounts sign in only with their password; a verification or password reset "email" is
// recorded and logged (tag FirebaseAuth), and applyActionCode with the logged code verifies the
// address, as following the mailed link would. Google/Facebook credentials are accounts keyed by
// the token's subject ("sub" when the token is a JWT, else the token itself); their email comes
// from the token's claims when it has them. Results are real gms Tasks; auth state listeners are
// called on the main looper. Nothing is persisted across processes.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FirebaseAuth {
    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    private static final String TAG = "FirebaseAuth";
    // Sensitive operations need a sign-in at most this old.
    private static final long RECENT_LOGIN_MS = 5 * 60 * 1000;
    private static final String ALPHANUMERIC = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    static class Account {
        final String uid;
        String email;
        String password;
        String displayName;
        String photoUrl;
        boolean verified;
        String verifyCode;
        int resetMailsSent;
        // Provider id -> the subject that provider signs this account in with.
        final Map<String, String> providers = new LinkedHashMap<>();

        Account(String uid) {
            this.uid = uid;
        }
    }

    private static FirebaseAuth sInstance;

    private final Map<String, Account> _accounts = new LinkedHashMap<>();
    private final List<AuthStateListener> _listeners = new ArrayList<>();
    private final Handler _mainHandler = new Handler(Looper.getMainLooper());
    private final SecureRandom _random = new SecureRandom();
    private FirebaseUser _currentUser;

    private FirebaseAuth() {
    }

    public static synchronized FirebaseAuth getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseAuth();
        }
        return sInstance;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return _currentUser;
    }

    /**
     * The listener is called once soon after with the current state, then on every sign-in and
     * sign-out.
     */
    public synchronized void addAuthStateListener(final AuthStateListener listener) {
        _listeners.add(listener);
        _mainHandler.post(() -> listener.onAuthStateChanged(this));
    }

    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        String address = normalizeEmail(email);
        if (address.length() == 0 || !Patterns.EMAIL_ADDRESS.matcher(address).matches()) {
            return fail("ERROR_INVALID_EMAIL", "The email address is badly formatted.");
        }
        if (password == null || password.length() < 6) {
            return fail("ERROR_WEAK_PASSWORD", "The given password is invalid. [ Password should be at least 6 characters ]");
        }
        if (findByEmail(address) != null) {
            return fail("ERROR_EMAIL_ALREADY_IN_USE", "The email address is already in use by another account.");
        }

        Account account = newAccount();
        account.email = address;
        account.password = password;
        account.providers.put(EmailAuthProvider.PROVIDER_ID, address);
        Log.i(TAG, "Created account " + account.uid + " for " + address);
        return signIn(account);
    }

    public synchronized Task<AuthResult> signInWithCredential(AuthCredential credential) {
        try {
            return signIn(resolve(credential, true));
        } catch (FirebaseAuthException ex) {
            return Tasks.forException(ex);
        }
    }

    public synchronized Task<Void> sendPasswordResetEmail(String email) {
        Account account = findByEmail(normalizeEmail(email));
        if (account == null) {
            return fail("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier. The user may have been deleted.");
        }
        account.resetMailsSent++;
        Log.i(TAG, "Password reset email sent to " + account.email + " (" + account.resetMailsSent + " so far)");
        return Tasks.forResult(null);
    }

    /**
     * Applies the code of a verification email, which marks that address verified. Signed-in
     * users see it after reload(), as with the real service.
     */
    public synchronized Task<Void> applyActionCode(String code) {
        for (Account account : _accounts.values()) {
            if (code != null && code.equals(account.verifyCode)) {
                account.verifyCode = null;
                account.verified = true;
                Log.i(TAG, "Email verified: " + account.email);
                return Tasks.forResult(null);
            }
        }
        return fail("ERROR_INVALID_ACTION_CODE", "The action code is invalid. This can happen if the code is malformed, expired, or has already been used.");
    }

    public synchronized void signOut() {
        _currentUser = null;
        notifyListeners();
    }

    synchronized Task<GetTokenResult> getIdToken(FirebaseUser user, boolean forceRefresh) {
        if (_accounts.get(user.getUid()) == null) {
            return fail("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier. The user may have been deleted.");
        }
        if (forceRefresh || user.idToken == null) {
            // The token is a random 40-character string, not the signed JWT with user claims that
            // the real service issues, so it carries nothing to decode.
            user.idToken = randomString(40);
        }
        return Tasks.forResult(new GetTokenResult(user.idToken));
    }

    synchronized Task<Void> reload(FirebaseUser user) {
        Account account = _accounts.get(user.getUid());
        if (account == null) {
            return fail("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier. The user may have been deleted.");
        }
        user.update(account.email, account.displayName, account.photoUrl, account.verified, account.providers.keySet());
        return Tasks.forResult(null);
    }

    synchronized Task<Void> sendEmailVerification(FirebaseUser user) {
        Account account = _accounts.get(user.getUid());
        if (account == null || account.email == null) {
            return fail("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier. The user may have been deleted.");
        }
        account.verifyCode = randomString(24);
        Log.i(TAG, "Verification email sent to " + account.email + " with code " + account.verifyCode);
        return Tasks.forResult(null);
    }

    synchronized Task<Void> reauthenticate(FirebaseUser user, AuthCredential credential) {
        try {
            Account account = resolve(credential, false);
            if (account == null || !account.uid.equals(user.getUid())) {
                return fail("ERROR_USER_MISMATCH", "The supplied credentials do not correspond to the previously signed in user.");
            }
        } catch (FirebaseAuthException ex) {
            return Tasks.forException(ex);
        }
        user.signInTime = System.currentTimeMillis();
        return Tasks.forResult(null);
    }

    synchronized Task<Void> delete(FirebaseUser user) {
        // The age test uses only the sign-in time held on this FirebaseUser object, which
        // reauthenticate refreshes, while the real service makes this decision on its side.
        if (System.currentTimeMillis() - user.signInTime > RECENT_LOGIN_MS) {
            return Tasks.forException(new FirebaseAuthRecentLoginRequiredException("ERROR_REQUIRES_RECENT_LOGIN",
                    "This operation is sensitive and requires recent authentication. Log in again before retrying this request."));
        }
        if (_accounts.remove(user.getUid()) == null) {
            return fail("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier. The user may have been deleted.");
        }
        Log.i(TAG, "Deleted account " + user.getUid());
        if (_currentUser != null && _currentUser.getUid().equals(user.getUid())) {
            signOut();
        }
        return Tasks.forResult(null);
    }

    /**
     * The account a credential signs in. Email credentials need the right password; a provider
     * credential for a new subject creates an account (or joins the account with the same email)
     * when create is true, and gives null otherwise.
     */
    private Account resolve(AuthCredential credential, boolean create) throws FirebaseAuthException {
        if (credential == null) {
            throw new FirebaseAuthException("ERROR_INVALID_CREDENTIAL", "The supplied auth credential is malformed or has expired.");
        }

        if (EmailAuthProvider.PROVIDER_ID.equals(credential.provider)) {
            Account account = findByEmail(normalizeEmail(credential.email));
            if (account == null) {
                throw new FirebaseAuthException("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier. The user may have been deleted.");
            }
            if (account.password == null || !account.password.equals(credential.password)) {
                throw new FirebaseAuthException("ERROR_WRONG_PASSWORD", "The password is invalid or the user does not have a password.");
            }
            return account;
        }

        // Any non-empty token is taken here, while the real service checks the token with its
        // provider and rejects expired or unknown ones.
        if (credential.token == null || credential.token.length() == 0) {
            throw new FirebaseAuthException("ERROR_INVALID_CREDENTIAL", "The supplied auth credential is malformed or has expired.");
        }
        // The payload is read without checking signature, issuer, audience or expiry, unlike the
        // real service, which verifies a Google ID token before accepting it.
        JSONObject claims = tokenClaims(credential.token);
        String subject = claims != null ? claims.optString("sub", credential.token) : credential.token;
        for (Account account : _accounts.values()) {
            if (subject.equals(account.providers.get(credential.provider))) {
                return account;
            }
        }
        if (!create) {
            return null;
        }

        String email = claims != null ? normalizeEmail(claims.optString("email", "")) : "";
        Account account = email.length() > 0 ? findByEmail(email) : null;
        if (account == null) {
            account = newAccount();
            account.email = email.length() > 0 ? email : null;
            // The provider vouches for the address it gives.
            account.verified = account.email != null;
            account.displayName = claims != null ? claims.optString("name", null) : null;
            account.photoUrl = claims != null ? claims.optString("picture", null) : null;
        }
        account.providers.put(credential.provider, subject);
        return account;
    }

    private Task<AuthResult> signIn(Account account) {
        final FirebaseUser user = new FirebaseUser(this, account.uid);
        user.update(account.email, account.displayName, account.photoUrl, account.verified, account.providers.keySet());
        user.signInTime = System.currentTimeMillis();
        _currentUser = user;
        notifyListeners();
        // The returned task is already complete, whereas the real calls complete later, after the
        // service replies.
        return Tasks.forResult(() -> user);
    }

    private void notifyListeners() {
        for (final AuthStateListener listener : new ArrayList<>(_listeners)) {
            _mainHandler.post(() -> listener.onAuthStateChanged(this));
        }
    }

    private Account newAccount() {
        Account account = new Account(randomString(28));
        _accounts.put(account.uid, account);
        return account;
    }

    private Account findByEmail(String email) {
        for (Account account : _accounts.values()) {
            if (email.length() > 0 && email.equals(account.email)) {
                return account;
            }
        }
        return null;
    }

    private String randomString(int length) {
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            builder.append(ALPHANUMERIC.charAt(_random.nextInt(ALPHANUMERIC.length())));
        }
        return builder.toString();
    }

    private static String normalizeEmail(String email) {
        return email == null ? "" : email.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * The payload of a JWT (header.payload.signature), or null when the token is not one.
     */
    private static JSONObject tokenClaims(String token) {
        String[] parts = token.split("\\.");
        if (parts.length != 3) {
            return null;
        }
        try {
            byte[] payload = Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            return new JSONObject(new String(payload, StandardCharsets.UTF_8));
        } catch (Exception ex) {
            return null;
        }
    }

    private static <T> Task<T> fail(String code, String message) {
        return Tasks.forException(new FirebaseAuthException(code, message));
    }
}
