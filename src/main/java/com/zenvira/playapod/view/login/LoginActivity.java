/*
 * Shows the sign-in screen with one logo button for each login method: email, Google, Facebook and
 * Twitter. A button is visible only when the shared LoginManager reports its method available,
 * and, when the launching intent sets "extra.reauth", only when the current user's provider string
 * names it. A click either opens EmailLoginActivity for a result or asks LoginManager to log in
 * with the chosen type. The activity also listens to LoginManager: a started login shows a
 * blocking progress dialog, a success closes the screen after a toast or alert, and a failure
 * shows an error alert.
 */
package com.zenvira.playapod.view.login;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.gms.auth.api.signin.GoogleSignInResult;

import com.zenvira.playapod.R;
import com.zenvira.playapod.lib.Log;
import com.zenvira.playapod.lib.Utils;
import com.zenvira.playapod.lib.firebase.LoginManager;
import com.zenvira.playapod.lib.utils.EdgeUtils;
import com.zenvira.playapod.lib.view.LogoButton;
import com.zenvira.playapod.view.shared.PodcastActivity;

import java.util.Map;

public class LoginActivity extends PodcastActivity implements View.OnClickListener, LoginManager.LoginListener {
    public static final String TAG = "LoginActivity";

    /**
     * Set once in onCreate from the "extra.reauth" intent extra. It filters the buttons, picks the
     * title and up icon, is forwarded with every login request, and makes success show a
     * confirmation alert instead of a toast.
     */
    private boolean _reauthorizing = false;
    /**
     * The progress dialog for a running login, or null. showLoginDialog replaces it and
     * hideLoginDialog cancels and clears it.
     */
    private ProgressDialog _loadingDialog;

    /**
     * Returns true when a login failure is a Google result that needs no error alert: either the
     * user cancelled, which shows a toast, or the status carries a resolution that was started.
     * Null data, other login types, data without a "result" key, or a resolution that fails to
     * start all return false, so the caller shows an error alert. The "type" entry is unboxed
     * without a check, so it must be present.
     */
    private boolean handleGoogleLoginResult(Map<String, Object> data) {
        if (data == null) return false;
        int type = ((Integer)data.get("type")).intValue();
        if (type == LoginManager.LOGIN_TYPE_GOOGLE && data.containsKey("result")) {
            GoogleSignInResult result = (GoogleSignInResult)data.get("result");
            // 12501: sign in was cancelled by the user
            if (result.getStatus().getStatusCode() == 12501) {
                Log.d(TAG, "User has cancelled Google Sign In.");
                Utils.showShortToast(this, getString(R.string.login_auth_cancelled_google));
                return true;
            }
            if (result.getStatus().hasResolution()) {
                try {
                    // The outcome of the resolution comes back through onActivityResult with this
                    // request code.
                    result.getStatus().startResolutionForResult(this, 2001);
                    return true;
                } catch (Exception e) {
                    Log.e(TAG, "Failed to start resolution for Google Sign In: " + e.getMessage());
                }
            }
        }
        return false;
    }

    /**
     * Reached both from a successful email screen result and from the onUserLoggedIn callback. The
     * dialog is hidden first so no spinner stays over the alert or toast that follows.
     */
    private void handleLoginSuccess() {
        hideLoginDialog();

        // If re-authorizing succeeded then confirm and close this once the alert is dismissed.
        if (_reauthorizing) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.login_alert_reauth_success)
                    .setPositiveButton(R.string.alert_ok, (dialog, which) -> finish())
                    .setCancelable(false)
                    .create()
                    .show();
            return;
        }

        LoginManager loginManager = LoginManager.sharedInstance(this);

        // Alert user they need to verify their email or close activity showing short toast on success
        if (loginManager.isVerified() == false) {
            // The long notice appears only when requestEmailVerificationIfNeeded returns true.
            // Otherwise an unverified user sees no message before the activity finishes.
            if (loginManager.requestEmailVerificationIfNeeded()) {
                Utils.showLongToast(this, getString(R.string.login_email_verify_message));
            }
        }
        else {
            Utils.showShortToast(this, getString(R.string.login_auth_success));
        }

        finish();
    }

    /**
     * Does nothing when no dialog is showing. A dialog that exists but is not showing keeps its
     * reference. Errors from cancelling are logged rather than thrown, because this runs from
     * onStop and from many callbacks.
     */
    private void hideLoginDialog() {
        try {
            if (_loadingDialog != null && _loadingDialog.isShowing()) {
                _loadingDialog.cancel();
                _loadingDialog = null;
            }
        } catch (Exception e) {
            Log.e(TAG, "Error hiding progress dialog: " + e.getMessage());
        }
    }

    /**
     * Hides any earlier dialog first, so only one progress dialog is referenced at a time. The new
     * dialog is not cancelable, so it stays until a login callback or onStop hides it.
     */
    private void showLoginDialog() {
        hideLoginDialog();

        _loadingDialog = new ProgressDialog(this);
        _loadingDialog.setIndeterminate(true);
        _loadingDialog.setMessage(getString(R.string.login_auth_authenticating));
        _loadingDialog.setCancelable(false);
        _loadingDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // First, handle local requests
        switch (requestCode) {
            case EmailLoginActivity.REQUEST_CODE_LOGIN:
                if (resultCode == EmailLoginActivity.RESULT_LOGIN_SUCCESS) {
                    handleLoginSuccess();
                }
                return;
        }

        // Let login manager attempt to handle incoming result for login errors.
        LoginManager loginManager = LoginManager.sharedInstance(this);
        // The progress dialog is hidden here only when LoginManager reports that it handled the
        // result.
        if (loginManager.onActivityResult(requestCode, resultCode, data)) {
            hideLoginDialog();
        }
    }

    @Override
    public void onClick(View v) {
        final LoginManager loginManager = LoginManager.sharedInstance(this);
        // The same extras go to every login route: "extra.reauth" always, and "extra.user" with
        // the current email only when reauthorizing.
        final Bundle loginExtras = new Bundle();
        loginExtras.putBoolean("extra.reauth", _reauthorizing);
        if (_reauthorizing) {
            loginExtras.putString("extra.user", loginManager.getUserEmail());
        }
        switch (v.getId()) {
            case R.id.loginEmailButton:
                Intent emailLogin = new Intent(LoginActivity.this, EmailLoginActivity.class);
                emailLogin.putExtras(loginExtras);
                startActivityForResult(emailLogin, EmailLoginActivity.REQUEST_CODE_LOGIN);
                break;
            case R.id.loginGoogleButton:
                loginManager.login(this, LoginManager.LOGIN_TYPE_GOOGLE, loginExtras);
                break;
            case R.id.loginFacebookButton:
                loginManager.login(this, LoginManager.LOGIN_TYPE_FACEBOOK, loginExtras);
                break;
            case R.id.loginTwitterButton:
                loginManager.login(this, LoginManager.LOGIN_TYPE_TWITTER, loginExtras);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_activity);
        EdgeUtils.enableEdgeToEdge(this);

        Intent i = getIntent();
        // Read before the toolbar and buttons are set up, since both depend on it. A missing extra
        // means a normal login.
        _reauthorizing = i.getBooleanExtra("extra.reauth", false);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        EdgeUtils.setSafePadding(toolbar, EdgeUtils.Sides.ALL_BUT_BOTTOM);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            if (_reauthorizing) {
                actionBar.setTitle(R.string.login_reauth_title);
                actionBar.setHomeAsUpIndicator(ContextCompat.getDrawable(actionBar.getThemedContext(), R.drawable.navigation_icon_alert));
            }
            else {
                actionBar.setTitle(R.string.login_title);
            }
        }

        LoginManager loginManager = LoginManager.sharedInstance(this);
        loginManager.addLoginListener(this);

        String userProviders = loginManager.getCurrentUserProviders();

        boolean showEmail = loginManager.isEmailAvailable();
        boolean showGoogle = loginManager.isGoogleAvailable();
        boolean showFacebook = loginManager.isFacebookAvailable();
        boolean showTwitter = loginManager.isTwitterAvailable();

        // During reauthorization a method stays visible only if it is available and its keyword
        // appears as a substring of the provider string. For example, a provider string containing
        // "google" but not "password" leaves only the Google button. userProviders must be
        // non-null on this path.
        if (_reauthorizing) {
            setTitle(R.string.login_reauth_title);
            ((TextView) findViewById(R.id.loginMessageTextView)).setText(R.string.login_reauth_subtitle);

            // Prevent any option that isn't being used for re-auth
            showEmail = showEmail && userProviders.contains("password");
            showGoogle = showGoogle && userProviders.contains("google");
            showFacebook = showFacebook && userProviders.contains("facebook");
            showTwitter = showTwitter && userProviders.contains("twitter");
        }

        // Each button gets this activity as its click listener even when hidden. GONE also removes
        // it from the layout, so the remaining buttons close up.
        LogoButton emailLoginButton = findViewById(R.id.loginEmailButton);
        emailLoginButton.setOnClickListener(this);
        emailLoginButton.setVisibility(showEmail ? View.VISIBLE : View.GONE);

        LogoButton googleLoginButton = findViewById(R.id.loginGoogleButton);
        googleLoginButton.setOnClickListener(this);
        googleLoginButton.setVisibility(showGoogle ? View.VISIBLE : View.GONE);

        LogoButton facebookLoginButton = findViewById(R.id.loginFacebookButton);
        facebookLoginButton.setOnClickListener(this);
        facebookLoginButton.setVisibility(showFacebook ? View.VISIBLE : View.GONE);

        LogoButton twitterLoginButton = findViewById(R.id.loginTwitterButton);
        twitterLoginButton.setOnClickListener(this);
        twitterLoginButton.setVisibility(showTwitter ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LoginManager.sharedInstance(this).removeLoginListener(this);
    }

    @Override
    public void onLoginException(Exception ex, Map<String, Object> data) {
        hideLoginDialog();

        // Attempt to intercept and handle login results
        if (handleGoogleLoginResult(data)) {
            // Was handled.
            return;
        }

        String message = data != null ? (String)data.get("error") : "";
        if (message == null || message.length() == 0) {
            // Use direct reference to exception...
            message = ex.getMessage();
        }
        if (message != null && message.length() > 0) {
            Utils.showAlert(this, getString(R.string.alert_error), message);
        }
        else {
            Utils.showAlert(this, getString(R.string.alert_error), getString(R.string.login_auth_failed));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // The up arrow, which shows an alert icon during reauthorization, closes the screen
            // without logging in.
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        LoginManager.sharedInstance(this).addLoginListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Dismisses the dialog whenever the activity stops, so a running login leaves no dialog on
        // a window that is no longer visible.
        hideLoginDialog();
        LoginManager.sharedInstance(this).removeLoginListener(this);
    }

    @Override
    public void onUserLoggedIn() {
        handleLoginSuccess();
    }

    @Override
    public void onUserLoggedOut() {
        // A logout while this screen is open closes it with a toast.
        Utils.showShortToast(this, getString(R.string.login_auth_logged_out));
        hideLoginDialog();
        finish();
    }

    @Override
    public void onUserLoginStarted() {
        showLoginDialog();
    }

    @Override
    public void onUserRefreshed() {
        // Do nothing
    }

}
