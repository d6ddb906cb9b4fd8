/*
 * Signs users in and out of Firebase Authentication with email and password, Google or Facebook,
 * and tracks the signed-in user's ID token and a role bitmask read from the Realtime Database.
 * Callers get the singleton, call init() to build the provider clients, call login() and pass
 * activity results to onActivityResult. Provider tokens become Firebase credentials, which go
 * through loginFirebase. Successful sign-ins and auth state changes both reach setupUser, which
 * rejects anonymous or email-less users, caches the token, sets a "logged_in" flag in
 * PodcastSettings, watches users/<uid>/roles and notifies LoginListeners on the main thread.
 * logoutIfNeeded checks and clears that flag, so a logout is reported only when a login was
 * recorded first.
 */
package com.zenvira.playapod.lib.firebase;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import com.google.android.gms.common.GoogleApiAvailability;

import com.google.android.gms.auth.api.Auth;

import com.google.android.gms.auth.api.signin.GoogleSignInResult;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.auth.UserInfo;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.zenvira.playapod.PodcastManager;
import com.zenvira.playapod.R;
import com.zenvira.playapod.lib.Log;
import com.zenvira.playapod.lib.settings.JsonStore;
import com.zenvira.playapod.model.PodcastSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.facebook.login.LoginResult;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

/**
 * Also acts as a Firebase AuthStateListener once silentLogin registers it, so sign-ins and
 * sign-outs from any source run through onAuthStateChanged.
 */
public class LoginManager implements FirebaseAuth.AuthStateListener {
    /**
     * Every callback is posted to the main looper, so implementations run on the UI thread, after
     * the method that triggered them has returned.
     */
    public interface LoginListener {
        void onUserLoginStarted();

        void onUserLoggedIn();

        void onUserLoggedOut();

        /**
         * info is null for most errors; Google failures carry "result" and "type", and some
         * Facebook failures carry an "error" message.
         */
        void onLoginException(Exception ex, Map<String,Object> info);

        void onUserRefreshed();
    }

    /**
     * Receives null when the account was deleted, or the failure from the Firebase delete call.
     */
    public interface LoginDeleteListener {
        void onDeleteCompleted(Exception ex);
    }

    /**
     * Dispatch values for login(); LOGIN_TYPE_GOOGLE is also the request code for the Google
     * sign-in activity, which onActivityResult matches on.
     */
    public static final int LOGIN_TYPE_EMAIL = 2000;
    public static final int LOGIN_TYPE_GOOGLE = 2001;
    public static final int LOGIN_TYPE_FACEBOOK = 2003;
    public static final int LOGIN_TYPE_TWITTER = 2004;

    public static final String TAG = "LoginManager";
    /**
     * Bundle keys read by login() and loginEmail(); EXTRAS_REAUTH makes loginFirebase
     * reauthenticate the current user instead of signing in.
     */
    public static final String EXTRAS_REAUTH = "extra.reauth";
    public static final String EXTRAS_USERNAME = "extra.user";
    public static final String EXTRAS_PASSWORD = "extra.password";
    public static final String EXTRAS_REGISTRATION = "extra.registration";

    private static LoginManager _sharedInstance;

    private Context _context;
    private ArrayList<LoginListener> _listeners;

    /**
     * Cached Firebase ID token, filled in asynchronously by refreshUserToken; it stays empty until
     * the first successful fetch.
     */
    private String _userToken = "";
    /**
     * Bitmask from users/<uid>/roles, set by the roles listener and reset to 0 by logOut or on a
     * user id mismatch.
     */
    private long _userRoles = 0;
    /**
     * Set on every login() call from EXTRAS_REAUTH and kept until the next call, so later provider
     * callbacks see the value from the login that started them.
     */
    private boolean _reauthorizing = false;

    private GoogleApiClient _googleClient;
    private com.facebook.login.LoginManager _facebookClient;
    private CallbackManager _facebookCallbacks;

    private Handler _listenerHandler;
    /**
     * At most one roles listener is attached at a time; registerUserListener only creates one
     * while this is null.
     */
    private ValueEventListener _userRolesListener;

    /**
     * Keeps the application context so the long-lived singleton does not hold an Activity; a null
     * context is rejected at once.
     */
    private LoginManager(Context context) {
        if (context != null) {
            _context = context.getApplicationContext();
        } else {
            throw new IllegalArgumentException("Cannot create LoginManager with null context.");
        }

        _listeners = new ArrayList<>();
        // Notifications are posted through this main-looper handler, so callbacks from Firebase or
        // Facebook threads reach listeners on the UI thread.
        _listenerHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Shared completion handler for Firebase sign-in and account creation: a failure is reported
     * to listeners, and a success goes through setupUser for the usual checks.
     */
    private OnCompleteListener<AuthResult> createAuthOnCompletionListener() {
        OnCompleteListener<AuthResult> listener = new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(Task<AuthResult> task) {
                if (!task.isSuccessful()) {
                    Exception ex = task.getException();
                    Log.logException(TAG, "Auth Complete - Failed to log in service: ", ex);
                    notifyLoginError(ex, null);
                } else {
                    AuthResult result = task.getResult();
                    if (result != null) {
                        Log.d(TAG, "Auth Complete - User has logged in.");
                        setupUser(result.getUser());
                    } else {
                        Log.e(TAG, "Auth Complete - Invalid result received in Auth listener.");
                        logOut();
                        notifyLoginError(new Exception(_context.getString(R.string.generic_error)), null);
                    }
                }
            }
        };

        return listener;
    }

    /**
     * Accepts a snapshot only if its key is "roles" and its parent key equals the current user id,
     * ignoring case; for example a change at users/abc/roles with value 1 sets _userRoles to 1
     * when the signed-in uid is "abc".
     */
    private ValueEventListener createUserRolesListener() {
        ValueEventListener listener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                String key = dataSnapshot.getKey();
                if (key != null && key.length() != 0) {
                    if (key.equals("roles")) {
                        DatabaseReference parent = dataSnapshot.getRef().getParent();
                        if (parent != null) {
                            key = parent.getKey();
                            if (key != null && key.length() != 0) {
                                String userId = getUserId();
                                if (userId.equalsIgnoreCase(key)) {
                                    // The value is read as a long through FirebaseHelper, with 0
                                    // passed as the second argument.
                                    _userRoles = FirebaseHelper.getLongFromSnapshot(dataSnapshot, 0);
                                    Log.d(TAG, "User has roles: " + _userRoles);
                                    notifyUserRefreshed();
                                } else {
                                    Log.e(TAG, "Wrong user id in user event listener!");
                                    _userRoles = 0;
                                }
                            }
                        }
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e(TAG, "Firebase - User roles sync error: " + databaseError.getMessage());
            }
        };

        return listener;
    }

    private FirebaseUser getCurrentUser() {
        return FirebaseAuth.getInstance().getCurrentUser();
    }

    /**
     * Facebook read permissions requested at login; the email one matters because setupUser
     * rejects users who have no email address.
     */
    private List<String> getFacebookDefaultReadPermissions() {
        ArrayList<String> permissions = new ArrayList<>();
        permissions.add("public_profile");
        permissions.add("email");

        return permissions;
    }

    /**
     * Runs only while the Facebook client or callback manager is missing, so repeated init() calls
     * keep the same callback manager that onActivityResult forwards results to.
     */
    private void initFacebookClient() {
        if (!isFacebookAvailable()) {
            if (!FacebookSdk.isInitialized()) {
                FacebookSdk.sdkInitialize(_context);
            }

            _facebookClient = com.facebook.login.LoginManager.getInstance();
            _facebookCallbacks = CallbackManager.Factory.create();
        }
    }

    /**
     * Builds the Google client only while isGoogleAvailable is false, requesting an ID token for
     * the configured web client id plus the email scope; sendGoogleTokenToFirebase needs that ID
     * token.
     */
    private void initGoogleClient() {
        if (!isGoogleAvailable()) {
            GoogleSignInOptions options;
            options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(_context.getString(R.string.google_webclient_id))
                    .requestEmail()
                    .build();
            _googleClient = new GoogleApiClient.Builder(_context)
                    .addApi(Auth.GOOGLE_SIGN_IN_API, options)
                    .build();
        }
    }

    private void initTwitterClient() {

    }

    /**
     * Runs only if the "logged_in" flag is set, so a sign-out state with no recorded login sends
     * no logout event.
     */
    private void logoutIfNeeded() {
        final JsonStore store = PodcastSettings.sharedInstance(_context);
        if (store.contains("logged_in")) {
            Log.d(TAG, "User has logged out.");

            store.remove("logged_in");
            // Runs before logOut, because unregisterUserListener looks up the roles path with
            // getUserId, which returns an empty id once no user is signed in.
            unregisterUserListener();
            logOut();

            notifyLoggedOut();
        }
    }

    private void notifyLoggedIn() {
        _listenerHandler.post(new Runnable() {
            @Override
            public void run() {
                // Listeners are read when the runnable runs, not when it is posted, so listeners
                // added or removed in between are included or skipped.
                for (int i = 0; i < _listeners.size(); i++) {
                    LoginManager.LoginListener l = _listeners.get(i);
                    l.onUserLoggedIn();
                }
            }
        });
    }

    private void notifyLoggedOut() {
        _listenerHandler.post(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < _listeners.size(); i++) {
                    LoginManager.LoginListener l = _listeners.get(i);
                    l.onUserLoggedOut();
                }
            }
        });
    }

    private void notifyLoginError(final Exception ex, final Map<String,Object> extra) {
        _listenerHandler.post(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < _listeners.size(); i++) {
                    LoginManager.LoginListener l = _listeners.get(i);
                    l.onLoginException(ex, extra);
                }
            }
        });
    }

    private void notifyLoginStarted() {
        _listenerHandler.post(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < _listeners.size(); i++) {
                    LoginManager.LoginListener l = _listeners.get(i);
                    l.onUserLoginStarted();
                }
            }
        });
    }

    private void notifyUserRefreshed() {
        _listenerHandler.post(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < _listeners.size(); i++) {
                    LoginManager.LoginListener l = _listeners.get(i);
                    l.onUserRefreshed();
                }
            }
        });
    }

    /**
     * With force false, Firebase may return its cached token instead of fetching a new one; the
     * field is updated only on success with a non-empty token, and failures leave the old value.
     */
    private void refreshUserToken(boolean force) {
        FirebaseUser user = getCurrentUser();
        if (user != null) {
            Log.d(TAG, "Refreshing user token from FirebaseUser. Force: " + force);
            user.getIdToken(force).addOnSuccessListener(new OnSuccessListener<GetTokenResult>() {
                @Override
                public void onSuccess(GetTokenResult getTokenResult) {
                    String token = getTokenResult.getToken();
                    if (token != null && token.length() > 0) {
                        Log.d(TAG, "Successfully refreshed user token.");
                        _userToken = token;
                    }
                }
            });
        }
    }

    /**
     * Only verified users with a uid and email are bound. The email is written to
     * users/<uid>/email on each call, but the roles listener is attached only while none exists,
     * so repeated calls from refreshUser do not stack listeners.
     */
    private void registerUserListener(FirebaseUser user) {
        if (user != null && isUserVerified(user)) {
            String email = user.getEmail();
            String id = user.getUid();

            if (id.length() > 0 && email != null && email.length() > 0) {
                DatabaseReference db = FirebaseDatabase.getInstance().getReference();
                DatabaseReference userRef = db.child("users").child(id);

                userRef.child("email").setValue(email);

                if (_userRolesListener == null) {
                    _userRolesListener = createUserRolesListener();
                    userRef.child("roles").addValueEventListener(_userRolesListener);
                }
            }
        }
    }

    /**
     * Turns a Facebook access token into a Firebase credential; a null token is ignored and no
     * event is sent.
     */
    private void sendFacebookTokenToFirebase(AccessToken token) {
        if (token != null) {
            AuthCredential credential;

            credential = FacebookAuthProvider.getCredential(token.getToken());
            Log.d(TAG, "Sending facebook auth token to firebsae: " + credential);
            loginFirebase(credential);
        }
    }

    private void sendGoogleTokenToFirebase(GoogleSignInAccount account) {
        if (account != null) {
            AuthCredential credential;
            // Only the Google ID token is used; the access token argument is null.
            credential = GoogleAuthProvider.getCredential(account.getIdToken(), null);
            Log.d(TAG, "Sending google auth token to firebase: " + credential);
            loginFirebase(credential);
        }
    }

    /**
     * Shared gate for every path that yields a FirebaseUser: anonymous and email-less users are
     * signed out and reported as errors, and only the others get a token refresh, the stored flag,
     * the roles listener and a logged-in event.
     */
    private void setupUser(FirebaseUser user) {
        if (user == null) {
            return;
        }

        Log.d(TAG, "Verifying logged in user: " + user.getUid());
        if (user.isAnonymous()) {
            Log.e(TAG, "User logged in as anonymous and will be ignored.");
            logOut();
            notifyLoginError(new Exception("Anonymous login is not permitted."), null);
            return;
        }

        // We must ensure every user has an email, reject the login if one hasn't been set.
        String email = user.getEmail();
        if (email == null || email.length() <= 0) {
            Log.d(TAG, "User does not have an email address. Rejecting new sign-in for id: " + user.getUid());

            // Signs out of Firebase directly and also through logOut, so the Google and Facebook
            // sessions are cleared as well.
            FirebaseAuth.getInstance().signOut();

            logOut();
            String error = _context.getString(R.string.error_missing_email);
            notifyLoginError(new Exception(error), null);

            return;
        }

        Log.d(TAG, "User has logged in: " + user.getUid());
        refreshUserToken(false);

        // This flag is what logoutIfNeeded checks later to decide whether a logout event is due.
        PodcastSettings.sharedInstance(_context).putBool("logged_in", true);
        registerUserListener(user);
        notifyLoggedIn();
    }

    /**
     * Lazily creates the singleton under a class lock; the context is used only on the first call
     * and ignored after that.
     */
    public static synchronized LoginManager sharedInstance(Context context) {
        if (_sharedInstance == null) {
            _sharedInstance = new LoginManager(context);
        }

        return _sharedInstance;
    }

    /**
     * Detaches only when a signed-in user id is available; otherwise the listener field is left as
     * it is.
     */
    private void unregisterUserListener() {
        if (_userRolesListener != null) {
            String id = getUserId();
            if (id != null && id.length() != 0) {
                DatabaseReference db = FirebaseDatabase.getInstance().getReference();
                DatabaseReference userRef = db.child("users").child(id);

                userRef.child("roles").removeEventListener(_userRolesListener);
                _userRolesListener = null;
            }
        }
    }

    /**
     * Duplicate registrations are ignored, so each listener gets each event once.
     */
    public void addLoginListener(LoginListener l) {
        if (!_listeners.contains(l)) {
            _listeners.add(l);
        }
    }

    /**
     * Deletes the user's stored data first, through PodcastManager, and starts the account
     * deletion only once that call reports back. With no current user nothing runs and the
     * listener is never called.
     */
    public void deleteUser(LoginDeleteListener l) {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        FirebaseUser user = auth.getCurrentUser();
        if (user != null) {
            PodcastManager manager = PodcastManager.getInstance(_context);

            manager.getFirebase().deleteUserData(ex -> {
                String id = getUserId();
                Log.d(TAG, "Deleting user account with id: " + id);

                user.delete().addOnSuccessListener(aVoid -> {
                    Log.d(TAG, "Successfully deleted user account with id: " + id);

                    // Once the account is gone, the recorded login is cleared and listeners get a
                    // logout event before the caller's delete listener is told.
                    logoutIfNeeded();

                    if (l != null) {
                        l.onDeleteCompleted(null);
                    }
                }).addOnFailureListener(deleteError -> {
                    Log.e(TAG, "Failed to delete user account with error: " + deleteError.getMessage());

                    if (l != null) {
                        l.onDeleteCompleted(deleteError);
                    }
                });
            });
        }
    }

    public String getCurrentUserProviders() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        return getUserProviders(user);
    }

    /**
     * getCurrentUser runs before the isLoggedIn check, but its value is used only for a
     * non-anonymous user; anonymous or absent users give "".
     */
    public String getUserEmail() {
        String email = "";
        FirebaseUser user = getCurrentUser();
        if (isLoggedIn()) {
            email = user.getEmail();
        }

        return email;
    }

    public String getUserId() {
        String id = "";
        FirebaseUser user = getCurrentUser();
        if (isLoggedIn()) {
            id = user.getUid();
        }

        return id;
    }

    /**
     * Falls back from the display name to the part of the email before the first "@"; for example
     * "abc@def" gives "abc", and an email with no "@" is returned whole.
     */
    public String getUserName() {
        String output = "";
        if (!isLoggedIn()) {
            return output;
        }

        FirebaseUser user = getCurrentUser();
        if (user == null) {
            return output;
        }

        output = user.getDisplayName();
        if (output == null || output.length() == 0) {
            output = user.getEmail();
            if (output == null) {
                return "";
            }

            // Shorten the e-mail into a username.
            String emailSplit[] = output.split("@");
            if (emailSplit != null && emailSplit.length > 0) {
                output = emailSplit[0];
            }
        }

        return output;
    }

    public Uri getUserPhotoUri() {
        Uri uri = null;
        FirebaseUser user = getCurrentUser();
        if (isLoggedIn()) {
            uri = user.getPhotoUrl();
        }

        return uri;
    }

    /**
     * Joins provider ids in list order with commas and skips null entries; for example entries
     * "firebase" and "password" give "firebase,password".
     */
    public String getUserProviders(FirebaseUser user) {
        if (user == null) {
            return "";
        }

        List<? extends UserInfo> info = user.getProviderData();
        if (info == null) {
            return "";
        }

        String providers = "";
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < info.size(); i++) {
            UserInfo entry = info.get(i);
            if (entry != null) {
                String providerId = entry.getProviderId();
                if (builder.length() > 0) {
                    builder.append(",");
                }

                builder.append(providerId);
            }
        }
        providers = builder.toString();

        return providers;
    }

    /**
     * Returns the cached token while a non-anonymous user is signed in; it can still be empty if
     * no refresh has finished yet.
     */
    public String getUserToken() {
        if (isLoggedIn()) {
            return _userToken;
        }

        return "";
    }

    /**
     * Must run before Google or Facebook login: without it, the availability checks fail and those
     * login paths return without doing anything.
     */
    public void init() {
        initGoogleClient();
        initFacebookClient();
        initTwitterClient();
    }

    /**
     * Tests bit 0 of the role mask for a verified user; for example roles 5 (binary 101) gives
     * true and roles 4 (binary 100) gives false.
     */
    public boolean isAdmin() {
        return isLoggedInAndVerified() && ((_userRoles & 0x01) > 0);
    }

    public boolean isEmailAvailable() {
        // Firebase email login is always available.
        return true;
    }

    public boolean isFacebookAvailable() {
        boolean available = false;
        if (_facebookClient != null && _facebookCallbacks != null) {
            available = true;
        }

        return available;
    }

    /**
     * Needs both a client built by initGoogleClient and a Play services check that returns SUCCESS
     * on this device.
     */
    public boolean isGoogleAvailable() {
        boolean available = true;
        final GoogleApiAvailability avail = GoogleApiAvailability.getInstance();
        int state = avail.isGooglePlayServicesAvailable(_context);
        available = _googleClient != null && state == ConnectionResult.SUCCESS;

        return available;
    }

    public boolean isLoggedIn() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        return user != null && !user.isAnonymous();
    }

    public boolean isLoggedInAndVerified() {
        return isLoggedIn() && isVerified();
    }

    /**
     * Always true, because email login is always reported as available.
     */
    public boolean isLoginAvailable() {
        return isEmailAvailable() || isGoogleAvailable() || isFacebookAvailable() || isTwitterAvailable();
    }

    public boolean isTwitterAvailable() {
        return false;
    }

    /**
     * Users whose providers include "password" must have verified their email. Other providers
     * count as verified once the user has an email and at least one provider entry.
     */
    public boolean isUserVerified(FirebaseUser user) {
        if (user == null) {
            return false;
        }

        if (user.isAnonymous()) {
            return false;
        }

        String email = user.getEmail();
        if (email == null || email.length() == 0) {
            // You must have an e-mail address to be verified.
            return false;
        }

        String providers = getUserProviders(user);
        if (providers.length() == 0) {
            return false;
        }

        // This is a substring test on the joined provider list, so any password provider in the
        // list requires email verification.
        final boolean emailLogin = providers.contains("password");
        if (emailLogin) {
            return user.isEmailVerified();
        }

        // For all other login methods, just return true. Facebook, Google, Twitter, etc. handle their own verification.
        return true;
    }

    public boolean isVerified() {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        if (auth == null) {
            return false;
        }

        return isUserVerified(auth.getCurrentUser());
    }

    /**
     * Clears the role mask each time, even with no Firebase user; Google is signed out only while
     * its client is connected.
     */
    public void logOut() {
        if(isLoggedIn()) {
            FirebaseAuth.getInstance().signOut();
            Log.d(TAG, "Logged out of firebase.");
        }

        _userRoles = 0;

        if (_googleClient != null && _googleClient.isConnected()) {
            Auth.GoogleSignInApi.signOut(_googleClient);
            _googleClient.disconnect();
        }

        if (_facebookClient != null) {
            _facebookClient.logOut();
        }
    }

    public void login(Activity activity, int type) {
        login(activity, type, null);
    }

    /**
     * Facebook's callback manager gets the first chance to handle the result. Otherwise only the
     * Google request code is handled here, and false tells the caller the result was not for
     * login.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (isFacebookAvailable() && _facebookCallbacks.onActivityResult(requestCode, resultCode, data)) {
            return true;
        }

        switch (requestCode) {
            case LOGIN_TYPE_GOOGLE: {
                GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                Log.d(TAG, "Google Auth sign in result: " + result.getStatus());
                if (result.isSuccess()) {
                    GoogleSignInAccount account = result.getSignInAccount();
                    sendGoogleTokenToFirebase(account);
                } else {
                    Map<String,Object> info = new HashMap<>();
                    info.put("result", result);
                    info.put("type", LOGIN_TYPE_GOOGLE);
                    // The raw sign-in result and login type go with the error, so listeners can
                    // inspect the status.
                    notifyLoginError(new Exception(result.getStatus().getStatusMessage()), info);
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Firebase calls this on registration and on each auth change: a null user leads to a logout
     * check, and a signed-in user goes through setupUser again, which fires a new logged-in event.
     */
    @Override
    public void onAuthStateChanged(FirebaseAuth firebaseAuth) {
        FirebaseUser user = firebaseAuth.getCurrentUser();
        if (user == null) {
            logoutIfNeeded();
        } else {
            setupUser(user);
        }
    }

    /**
     * Reloads the profile from Firebase, for example to pick up a newly verified email, then binds
     * the roles listener, which may only now pass the verification check.
     */
    public void refreshUser() {
        if (isLoggedIn()) {
            FirebaseUser user = getCurrentUser();
            user.reload().addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    if (task.isSuccessful()) {
                        Log.d(TAG, "Refresh user completed successfully.");

                        // Ensure our listener is bound to the user after refreshing.
                        registerUserListener(user);

                        notifyUserRefreshed();
                    } else {
                        Log.logException(TAG, "Failed to refresh user:", task.getException());
                    }
                }
            });
        }
    }

    public void removeLoginListener(LoginListener l) {
        _listeners.remove(l);
    }

    /**
     * Returns true when a verification email has been requested, with the send finishing
     * asynchronously and its result only logged. Returns false with no user or when the user
     * already counts as verified, which includes every non-password provider.
     */
    public boolean requestEmailVerificationIfNeeded() {
        FirebaseUser user = getCurrentUser();
        if (user != null) {
            if (!isUserVerified(user)) {
                // Is not verified. Send a new verification.
            } else {
                return false;
            }
        } else {
            return false;
        }

        user.sendEmailVerification().addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if (task.isSuccessful()) {
                    Log.d(TAG, "Verification email sent.");
                } else {
                    Log.logException(TAG, "Failed to send verification e-mail", task.getException());
                }
            }
        });

        return true;
    }

    /**
     * Null or empty emails are ignored, and the outcome is only logged, so callers get no
     * feedback.
     */
    public void requestPasswordReset(String email) {
        if (isEmailAvailable() && email != null && email.length() != 0) {
            FirebaseAuth auth = FirebaseAuth.getInstance();
            auth.sendPasswordResetEmail(email).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    if (task.isSuccessful()) {
                        Log.d(TAG, "Sent password reset email.");
                    } else {
                        Log.logException(TAG, "Failed to send password reset email: ", task.getException());
                    }
                }
            });
        }
    }

    /**
     * Registering the listener makes Firebase report the current user, so a session kept from an
     * earlier run is restored through onAuthStateChanged without any UI.
     */
    public void silentLogin() {
        Log.d(TAG, "Silent login: adding auth state listener.");
        FirebaseAuth.getInstance().addAuthStateListener(this);
    }

    /**
     * The started event is sent before the credentials are checked, so listeners see it before an
     * invalid-credentials error. Registration always creates a new account and ignores the
     * reauthorization flag, while a normal login goes through loginFirebase.
     */
    private void loginEmail(Activity activity, Bundle extra) {
        if (activity == null || !isEmailAvailable() || extra == null) {
            return;
        }

        notifyLoginStarted();

        boolean isRegistration = extra.getBoolean(EXTRAS_REGISTRATION, false);
        String username = extra.getString(EXTRAS_USERNAME, "");
        String password = extra.getString(EXTRAS_PASSWORD, "");

        if (username == null || username.length() == 0 || password == null || password.length() == 0) {
            String error = _context.getString(R.string.invalid_username_and_password);
            notifyLoginError(new Exception(error), null);
            return;
        }

        FirebaseAuth auth = FirebaseAuth.getInstance();
        if (isRegistration) {
            Log.d(TAG, "Creating new email account with firebase.");
            auth.createUserWithEmailAndPassword(username, password).addOnCompleteListener(createAuthOnCompletionListener());
        } else {
            Log.d(TAG, "Logging in firebase with email account.");
            final AuthCredential credential = EmailAuthProvider.getCredential(username, password);
            loginFirebase(credential);
        }
    }

    private void loginFacebook(Activity activity) {
        if (!isFacebookAvailable() || activity == null) {
            return;
        }

        Log.d(TAG, "Starting Firebase login with Facebook.");

        // Clears any previous Facebook session so the login screen starts fresh. A callback is
        // registered on the shared callback manager at each call, before the login screen opens.
        _facebookClient.logOut();
        _facebookClient.registerCallback(_facebookCallbacks, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                Log.d(TAG, "Facebook login success.");
                sendFacebookTokenToFirebase(loginResult.getAccessToken());
            }

            @Override
            public void onCancel() {
                Log.d(TAG, "Facebook login cancelled.");
                // A cancelled Facebook login also clears any Firebase and Google session through
                // logOut, and listeners get no event.
                logOut();
            }

            @Override
            public void onError(FacebookException error) {
                Log.e(TAG, "Facebook login error: " + error.getMessage());

                // Code to handle someone being logged into facebook as another user getting signed into Firebase as that user too.
                // In this scenario this will disconnect both sides of the login.
                if (error instanceof FacebookAuthorizationException && AccessToken.getCurrentAccessToken() != null) {
                    _facebookClient.logOut();
                    Map<String,Object> extras = new HashMap<String,Object>();
                    extras.put("error", "User was logged in as different Facebook user and has been signed out. Please retry login.");
                    notifyLoginError(error, extras);
                } else {
                    notifyLoginError(error, null);
                }
            }
        });

        notifyLoginStarted();
        _facebookClient.logInWithReadPermissions(activity, getFacebookDefaultReadPermissions());
    }

    /**
     * With reauthorization requested and a user signed in, the credential only refreshes that
     * user's authentication and listeners get a logged-in event directly, skipping setupUser.
     * Otherwise it signs in and goes through the shared completion handler.
     */
    private void loginFirebase(AuthCredential credential) {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        FirebaseUser user = auth.getCurrentUser();
        if (_reauthorizing && user != null) {
            user.reauthenticate(credential).addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    notifyLoggedIn();
                } else {
                    notifyLoginError(task.getException(), null);
                }
            });
        } else {
            auth.signInWithCredential(credential).addOnCompleteListener(createAuthOnCompletionListener());
        }
    }

    /**
     * Opens the Google account picker; its result comes back through onActivityResult under the
     * LOGIN_TYPE_GOOGLE request code.
     */
    private void loginGoogle(Activity activity) {
        if (activity == null || !isGoogleAvailable()) {
            return;
        }

        Log.d(TAG, "Starting Firebase login with Google.");
        notifyLoginStarted();

        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(_googleClient);
        activity.startActivityForResult(signInIntent, LOGIN_TYPE_GOOGLE);
    }

    /**
     * Twitter is never available, so this always returns without starting a login.
     */
    private void loginTwitter(Activity activity) {
        if (!isTwitterAvailable()) {
            return;
        }
    }

    /**
     * Unknown types are only logged, and listeners get no event.
     */
    public void login(Activity activity, int type, Bundle extras) {
        // The flag is read from the EXTRAS_REAUTH key and stays set until the next login call.
        _reauthorizing = extras != null && extras.getBoolean(EXTRAS_REAUTH, false);

        switch (type) {
            case LOGIN_TYPE_EMAIL:
                loginEmail(activity, extras);
                break;
            case LOGIN_TYPE_GOOGLE:
                loginGoogle(activity);
                break;
            case LOGIN_TYPE_FACEBOOK:
                loginFacebook(activity);
                break;
            case LOGIN_TYPE_TWITTER:
                loginTwitter(activity);
                break;
            default:
                Log.e(TAG, "Unknown login method: " + type);
                break;
        }
    }
}
