package com.zenvira.playapod.view.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.zenvira.playapod.R;
import com.zenvira.playapod.lib.Log;
import com.zenvira.playapod.lib.Utils;
import com.zenvira.playapod.lib.firebase.LoginManager;
import com.zenvira.playapod.lib.view.LogoButton;

import java.util.Map;

/*
   LoginActivity.java
   Allows logging into the user's account with the available providers.
 */
public class LoginActivity extends BaseActivity
    implements View.OnClickListener, LoginManager.LoginListener {

    //*******************************************************************************************
    // Properties
    //*******************************************************************************************
    private ProgressDialog progressDialog;

    //*******************************************************************************************
    // Creation / Initialization
    //*******************************************************************************************
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Set support toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.login);
        }

        // Show / hide the logins supported by the app
        LoginManager manager = LoginManager.sharedInstance(this);

        LogoButton emailButton = (LogoButton)findViewById(R.id.emailButton);
        emailButton.setOnClickListener(this);
        emailButton.setVisibility(manager.isEmailAvailable() ? View.VISIBLE : View.GONE);

        LogoButton googleButton = (LogoButton)findViewById(R.id.googleButton);
        googleButton.setOnClickListener(this);
        googleButton.setVisibility(manager.isGoogleAvailable() ? View.VISIBLE : View.GONE);

        LogoButton facebookButton = (LogoButton)findViewById(R.id.facebookButton);
        facebookButton.setOnClickListener(this);
        facebookButton.setVisibility(manager.isFacebookAvailable() ? View.VISIBLE : View.GONE);

        LogoButton twitterButton = (LogoButton)findViewById(R.id.twitterButton);
        twitterButton.setOnClickListener(this);
        twitterButton.setVisibility(manager.isTwitterAvailable() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Add listener for login events
        LoginManager.sharedInstance(this).addLoginListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Dismiss progress dialog
        hideProgress();

        // Remove listener for login events
        LoginManager.sharedInstance(this).removeLoginListener(this);
    }

    //*******************************************************************************************
    // Events
    //*******************************************************************************************
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // User came back from email login
        if(requestCode == 3000) {
            if(resultCode == 3002) {

                // User is logged in
                if(LoginManager.sharedInstance(this).isUserVerified()) {
                    Utils.showShortToast(this, getString(R.string.login_success));

                // Email is not verified yet
                } else {
                    Utils.showLongToast(this, getString(R.string.error_verify_email));
                }

                finish();
            }

        // All other activity results
        } else {
            LoginManager.sharedInstance(this).onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean eventHandled = true;

        // Action bar back button pressed, close the activity
        if(item.getItemId() == android.R.id.home) {
            finish();

        } else {
            eventHandled = super.onOptionsItemSelected(item);
        }

        return eventHandled;
    }

    @Override
    public void onClick(View view) {
        LoginManager manager = LoginManager.sharedInstance(this);

        // Email Login
        if(view.getId() == R.id.emailButton) {
            startActivityForResult(new Intent(this, EmailLoginActivity.class), 3000);

        // Google Login
        } else if(view.getId() == R.id.googleButton) {
            manager.login(this, 2001);

        // Facebook Login
        } else if(view.getId() == R.id.facebookButton) {
            manager.login(this, 2003);

        // Twitter Login
        } else if(view.getId() == R.id.twitterButton) {
            manager.login(this, 2004);
        }
    }

    //*******************************************************************************************
    // LoginListener
    //*******************************************************************************************
    @Override
    public void onUserLoginStarted() {

        // Show progress dialog
        showProgress();
    }

    @Override
    public void onUserLoggedIn() {
        LoginManager manager = LoginManager.sharedInstance(this);

        // Check if user's email is verified
        if(!manager.isUserVerified()) {

            // Attempt to send verification email. If this returns true it was sent, we can
            // ask the user to check their mailbox and verify their email
            if(manager.requestEmailVerificationIfNeeded()) {
                Utils.showLongToast(this, getString(R.string.error_verify_email));
            }

        // User is verified
        } else {
            Utils.showShortToast(this, getString(R.string.login_success));
        }

        // Hide progress dialog
        hideProgress();

        finish();
    }

    @Override
    public void onUserLoggedOut() {
        Utils.showShortToast(this, getString(R.string.logout_success));

        // Hide progress dialog
        hideProgress();

        // Dismiss login view
        finish();
    }

    @Override
    public void onUserRefreshed() {
        // User authentication data was refreshed, no need to do anything here.
    }

    @Override
    public void onLoginException(Exception exception, Map<String, Object> params) {
        // Hide progress dialog
        hideProgress();

        if(!handleLoginResult(params)) {
            String message = exception.getMessage();
            if(message != null && message.length() > 0) {
                Utils.showAlert(this, getString(R.string.error_login), exception.getMessage());
            } else {
                Utils.showAlert(this, getString(R.string.error_login), getString(R.string.error_unknown));
            }
        }
    }

    // Try to resolve common login issues and show user friendly messages
    // Returns true if handled
    private boolean handleLoginResult(Map<String, Object> result) {
        if(result == null) {
            return false;
        }

        // Get result type
        int signInType = (Integer)result.get("type");

        // This is specific to Google and error 12501 (User closed login window)
        if(signInType == 2001 && result.containsKey("result")) {
            GoogleSignInResult signInResult = (GoogleSignInResult) result.get("result");
            int statusCode = signInResult.b().e();
            if(statusCode == 12501) {
                Log.d("LoginActivity", "User has cancelled Google Sign In.");
                Utils.showShortToast(this, getString(R.string.error_user_cancelled));

                // Message has been handled
                return true;

            // Handle rare google error cases by attempting login resolution
            } else if(signInResult.b().c()) {
                try {
                    signInResult.b().a(this, 2001);

                    // Resolution started
                    return true;
                } catch(Exception e) {
                    Log.e("LoginActivity", "Failed to start resolution for Google Sign In: " + e.getMessage());
                    return false;
                }
            }
        }

        return false;
    }

    //*******************************************************************************************
    // Progress
    //*******************************************************************************************
    private void showProgress() {
        hideProgress();

        progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getString(R.string.login_progress));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    private void hideProgress() {
        try {
            if(progressDialog != null && progressDialog.isShowing()) {
                progressDialog.cancel();
                progressDialog = null;
            }
        } catch(Exception e) {
            Log.e("LoginActivity", "Error hiding progress dialog: " + e.getMessage());
        }
    }
}
