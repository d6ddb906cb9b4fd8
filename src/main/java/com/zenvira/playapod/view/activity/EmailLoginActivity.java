/*
 * Runs an email sign-in screen with two forms, a login group and a register group, that cross-fade
 * into each other. FieldSyncWatcher copies the email and password fields of the visible form into
 * the other form, so switching forms keeps what was typed. Submissions are checked locally and
 * then handed as a Bundle to the shared LoginManager. The activity listens to LoginManager only
 * between onStart and onStop and shows a progress dialog while a login runs. It finishes with
 * result 3002 after a login and with 3001 when the user backs out.
 */
package com.zenvira.playapod.view.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.zenvira.playapod.R;
import com.zenvira.playapod.lib.Log;
import com.zenvira.playapod.lib.Utils;
import com.zenvira.playapod.lib.firebase.LoginManager;
import com.zenvira.playapod.lib.view.LogoButton;

import java.util.Map;

public class EmailLoginActivity extends BaseActivity implements View.OnClickListener, LoginManager.LoginListener
{
	/**
	 * True while the register form is meant to be shown. It decides whether back or up switches
	 * forms or leaves the activity.
	 */
	private boolean registering;
	/**
	 * Set while a cross-fade runs and cleared when the outgoing group's fade ends.
	 * showRegisterForm and showLoginForm do nothing while it is set.
	 */
	private boolean animating;
	/**
	 * Holds at most one dialog, because showProgress hides any earlier one before it creates a new
	 * one.
	 */
	private ProgressDialog progressDialog;
	
	/**
	 * Watcher on whichever email field is the current source. It is replaced on each form switch
	 * so that only the visible form's field drives the other.
	 */
	private FieldSyncWatcher emailWatcher;
	private FieldSyncWatcher passwordWatcher;
	
	public EmailLoginActivity()
	{
		super();
		
		registering = false;
		animating = false;
		
		emailWatcher = null;
		passwordWatcher = null;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_login_email);
		
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.login_with_email);
        }
		
		LogoButton forgotButton = (LogoButton) findViewById(R.id.forgotButton);
		forgotButton.setOnClickListener(this);
		
		LogoButton regSignInButton = (LogoButton) findViewById(R.id.regSignInButton);
		regSignInButton.setOnClickListener(this);
		
		LogoButton signInButton = (LogoButton) findViewById(R.id.signInButton);
		signInButton.setOnClickListener(this);
		
		LogoButton registerButton = (LogoButton) findViewById(R.id.registerButton);
		registerButton.setOnClickListener(this);
		
		// An empty message hides both error views, so the screen starts with no error; the colour
		// has no effect in that case.
		showMessage("", 0xffff0000);
		
		// Makes the login fields the sources from the start. Both watchers are still null here, so
		// the cleanup step is skipped.
		bindLoginWatchers();
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		
		// Paired with the removal in onStop, so login callbacks arrive only while the activity is
		// started.
		LoginManager.sharedInstance(this).addLoginListener(this);
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		
		// The dialog is hidden here because, once the listener is removed, no onUserLoggedIn or
		// onLoginException call arrives to hide it.
		hideProgress();
		LoginManager.sharedInstance(this).removeLoginListener(this);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = false;
		
		if (item.getItemId() == android.R.id.home)
		{
			// While registering, up goes back to the login form. A press during a cross-fade is
			// consumed but does nothing.
			if (registering)
			{
				if (!animating)
				{
					showLoginForm();
					registering = false;
				}
			}
			else
			{
				// 3001 is the result for leaving through up; onBackPressed sets the same code.
				setResult(3001);
				finish();
			}
			
			result = true;
		}
		else
		{
			result = super.onOptionsItemSelected(item);
		}
		
		return result;
	}
	
	@Override
	public void onBackPressed()
	{
		if (registering)
		{
			if (!animating)
			{
				showLoginForm();
				registering = false;
			}
		}
		else
		{
			setResult(3001);
			super.onBackPressed();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// Passes every activity result on to LoginManager, including results for request code
		// 2000, which attemptLogin hands to login.
		LoginManager.sharedInstance(this).onActivityResult(requestCode, resultCode, data);
	}

	// Login Listener Callbacks
	
	@Override
	public void onUserLoginStarted()
	{
		 showProgress();
	}

	@Override
	public void onUserLoggedIn()
	{
		hideProgress();
		
		LoginManager manager = LoginManager.sharedInstance(this);
		// The activity finishes with 3002 straight away only when the user is both logged in and
		// verified.
		if (manager.isUserLoggedIn() && manager.isUserVerified())
		{
			setResult(3002);
			finish();
		}
		else if (!manager.isUserVerified())
		{
			// For an unverified user, requestEmailVerificationIfNeeded decides the outcome. True
			// shows the verify-email toast and still finishes with 3002; false keeps the user here
			// with an invalid-credentials message.
			if (manager.requestEmailVerificationIfNeeded()) {
				Utils.showLongToast(this, getString(R.string.error_verify_email));
				setResult(3002);
				finish();
			} else {
				showMessage(getString(R.string.error_invalid_user_or_pass), 0xffff0000);
			}
		}
		else
		{
			// Reached only when the user is verified but not logged in. The session is logged out
			// and a generic error is shown.
			manager.logOut();
			showMessage(getString(R.string.error_unknown), 0xffff0000);
		}
	}

	@Override
	public void onUserLoggedOut()
	{
	}

	@Override
	public void onUserRefreshed()
	{
	}

	@Override
	public void onLoginException(Exception error, Map<String, Object> settings)
	{
		String message = error.getMessage();
		// An exception without a message falls back to the unknown-error string, because
		// showMessage calls isEmpty on its argument and would fail on null.
		showMessage(message != null ? message : getString(R.string.error_unknown), 0xffff0000);
		hideProgress();
	}

	// Other Listeners
	
	@Override
	public void onClick(View view)
	{
		int id = view.getId();
		if (id == R.id.signInButton)
		{
			// Clears any old message first, so a validation error from attemptLogin fades in
			// fresh.
			showMessage("", 0xffff0000);
			attemptLogin(false);
		}
		else if (id == R.id.registerButton)
		{
			registering = true;
			showRegisterForm();
		}
		else if (id == R.id.regSignInButton)
		{
			showMessage("", 0xffff0000);
			// The register form's sign-in button passes true, so attemptLogin also checks the
			// confirm field.
			attemptLogin(true);
		}
		else if (id == R.id.forgotButton)
		{
			requestPasswordReset2();
		}
	}
	
	// Private Methods
	
	private void requestPasswordReset2()
	{
		// Reads the login form's email field. While the register form is shown, the watchers keep
		// this field copied from the register email field.
		EditText emailInput = (EditText) findViewById(R.id.emailEditText);
		String email = emailInput.getText().toString();
		
		if (!Utils.isValidEmail(email))
		{
			showMessage(getString(R.string.error_invalid_email), 0xffff0000);
		}
		else
		{
			LoginManager.sharedInstance(this).requestPasswordReset(email);
			
			// The success message is shown right after the request call, without waiting for its
			// outcome. The exact value 0xff00ff00 selects the green background.
			showMessage(getString(R.string.error_reset_sent), 0xff00ff00);
		}
	}
	
	private void attemptLogin(boolean register)
	{
		// Reads the login-form fields in both modes and relies on the watchers having copied the
		// register-form values into them.
		EditText emailInput = (EditText) findViewById(R.id.emailEditText);
		EditText passwordInput = (EditText) findViewById(R.id.passwordEditText);
		
		String email = emailInput.getText().toString();
		String password = passwordInput.getText().toString();
		
		// Checks run in this order: a valid email, a non-empty password, then a matching
		// confirmation when registering. The first failure shows its message, and nothing is sent.
		if (!Utils.isValidEmail(email))
		{
			showMessage(getString(R.string.error_invalid_email), 0xffff0000);
		}
		else if (password.length() == 0)
		{
			showMessage(getString(R.string.error_enter_password), 0xffff0000);
		}
		else
		{
			if (register)
			{
				EditText confirmInput = (EditText) findViewById(R.id.confirmEditText);
				String confirmPassword = confirmInput.getText().toString();
				if (!password.equals(confirmPassword))
				{
					showMessage(getString(R.string.error_mismatched_passwords), 0xffff0000);
					return;
				}
			}
			
			// The Bundle carries the credentials and the registration flag to LoginManager.login,
			// together with request code 2000.
			Bundle settings = new Bundle();
			settings.putString("extra.user", email);
			settings.putString("extra.password", password);
			settings.putBoolean("extra.registration", register);
			
			LoginManager.sharedInstance(this).login(this, 2000, settings);
		}
	}

	private void showMessage(String message, int color)
	{
		TextView loginError = (TextView) findViewById(R.id.errorView);
		TextView registerError = (TextView) findViewById(R.id.regErrorView);
		
		// Each form has its own error view, and every message goes to both, so it stays visible
		// after a form switch.
		if (message.isEmpty())
		{
			loginError.setVisibility(View.INVISIBLE);
			registerError.setVisibility(View.INVISIBLE);
		}
		else
		{
			// Only the exact colour 0xff00ff00 gets the green background. Any other value,
			// including the red 0xffff0000 used everywhere else here, gets the red one.
			int bgResource = (color == 0xff00ff00) ? R.drawable.textview_background_round_green : R.drawable.textview_background_round_red;
			loginError.setText(message);
			loginError.setBackgroundResource(bgResource);
			registerError.setText(message);
			registerError.setBackgroundResource(bgResource);
			// Each new message restarts the fade from fully transparent.
			fadeView(loginError, 0.f, 1.f);
			fadeView(registerError, 0.f, 1.f);
		}
	}
	
	private void fadeView(View view, float fromAlpha, float toAlpha)
	{
		if (view != null)
		{
			view.setAlpha(fromAlpha);
			view.setVisibility(View.VISIBLE);
			// A null listener clears any listener left on the view's animator by an earlier
			// animation.
			view.animate()
				.alpha(toAlpha)
				.setDuration(300L)
				.setListener(null);
		}
	}
	
	private void bindLoginWatchers()
	{
		EditText email = (EditText) findViewById(R.id.emailEditText);
		EditText regEmail = (EditText) findViewById(R.id.regEmailEditText);
		
		EditText password = (EditText) findViewById(R.id.passwordEditText);
		EditText regPassword = (EditText) findViewById(R.id.regPasswordEditText);
		
		// Cleanup
		if (emailWatcher != null && passwordWatcher != null)
		{
			// A final syncAll lines up the target's text and selection with the old source before
			// the old watchers are detached.
			emailWatcher.syncAll();
			passwordWatcher.syncAll();
			
			// After bindRegisterWatchers the old watchers sit on the register fields as sources,
			// so they are detached there.
			regEmail.removeTextChangedListener(emailWatcher);
			regPassword.removeTextChangedListener(passwordWatcher);
		}
		
		// Create watchers
		emailWatcher = new FieldSyncWatcher(email, regEmail);
		passwordWatcher = new FieldSyncWatcher(password, regPassword);
		
		// Only the source field carries a watcher, so the setText call on the target inside
		// copyText cannot start a copy back.
		email.addTextChangedListener(emailWatcher);
		password.addTextChangedListener(passwordWatcher);
		
		// Give focus to new views
		if (regEmail.hasFocus())
		{
			// If a field of the form being hidden had focus, focus moves to the matching field of
			// the form being shown.
			email.requestFocus();
		}
		else if (regPassword.hasFocus())
		{
			password.requestFocus();
		}
	}
	
	private void bindRegisterWatchers()
	{
		EditText email = (EditText) findViewById(R.id.emailEditText);
		EditText regEmail = (EditText) findViewById(R.id.regEmailEditText);
		
		EditText password = (EditText) findViewById(R.id.passwordEditText);
		EditText regPassword = (EditText) findViewById(R.id.regPasswordEditText);
		
		// Cleanup
		if (emailWatcher != null && passwordWatcher != null)
		{
			emailWatcher.syncAll();
			passwordWatcher.syncAll();
			
			// Here the old watchers sit on the login fields as sources, so they are removed from
			// those.
			email.removeTextChangedListener(emailWatcher);
			password.removeTextChangedListener(passwordWatcher);
		}
		
		// Create watchers
		emailWatcher = new FieldSyncWatcher(regEmail, email);
		passwordWatcher = new FieldSyncWatcher(regPassword, password);
		
		// The register fields now drive the login fields, which are the ones attemptLogin reads.
		regEmail.addTextChangedListener(emailWatcher);
		regPassword.addTextChangedListener(passwordWatcher);
		
		// Give focus to new views
		if (email.hasFocus())
		{
			regEmail.requestFocus();
		}
		else if (password.hasFocus())
		{
			regPassword.requestFocus();
		}
	}
	
	private void showRegisterForm()
	{
		if (!animating)
		{
			animating = true;
			
			bindRegisterWatchers();
			
			final ViewGroup loginGroup = (ViewGroup) findViewById(R.id.loginGroup);
			final ViewGroup registerGroup = (ViewGroup) findViewById(R.id.registerGroup);
			// The incoming group starts visible at alpha 0, so it fades in over the same 300 ms in
			// which the outgoing group fades out.
			registerGroup.setAlpha(0.f);
			registerGroup.setVisibility(View.VISIBLE);
			
			registerGroup.animate()
						 .alpha(1.f)
						 .setDuration(300L)
						 .setListener(null);

			loginGroup.animate()
						 .alpha(0.f)
						 .setDuration(300L)
						 .setListener(new AnimatorListenerAdapter() {
							 @Override
							 public void onAnimationEnd(Animator animation) {
								 // The outgoing group becomes invisible only when its fade ends.
								 // That same callback clears animating, so the next switch can
								 // start.
								 loginGroup.setVisibility(View.INVISIBLE);
								 animating = false;
							 }
						 });
		}
	}
	
	private void showLoginForm()
	{
		if (!animating)
		{
			animating = true;
			
			bindLoginWatchers();
			
			final ViewGroup loginGroup = (ViewGroup) findViewById(R.id.loginGroup);
			final ViewGroup registerGroup = (ViewGroup) findViewById(R.id.registerGroup);
			// Mirrors showRegisterForm with the roles swapped: the login group fades in and the
			// register group fades out.
			loginGroup.setAlpha(0.f);
			loginGroup.setVisibility(View.VISIBLE);
			
			loginGroup.animate()
				.alpha(1.f)
				.setDuration(300L)
				.setListener(null);

			registerGroup.animate()
				.alpha(0.f)
				.setDuration(300L)
				.setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						registerGroup.setVisibility(View.INVISIBLE);
						animating = false;
					}
				});
		}
	}
	
	private void showProgress()
	{
		// Dismisses an earlier dialog first, so repeated start callbacks leave only one dialog on
		// screen.
		hideProgress();
		
		progressDialog = new ProgressDialog(this);
		progressDialog.setIndeterminate(true);
		progressDialog.setMessage(getString(R.string.login_progress));
		// Not cancelable, so the user cannot dismiss it; it goes away through hideProgress.
		progressDialog.setCancelable(false);
		progressDialog.show();
	}
	
	private void hideProgress()
	{
		// Failures while cancelling are logged and not thrown, so they do not break onStop or the
		// login callbacks that call this.
		try
		{
			if (progressDialog != null && progressDialog.isShowing())
			{
				progressDialog.cancel();
				progressDialog = null;
			}
		}
		catch (Exception error)
		{
			Log.e("EmailLoginActivity", "Error hiding progress dialog: " + error.getMessage());
		}
	}
	
	// Helper Classes
	
	private class FieldSyncWatcher implements TextWatcher
	{
		/**
		 * Copies text and then selection in one direction only, from source to target.
		 */
		private EditText source;
		private EditText target;
		
		public FieldSyncWatcher(EditText source, EditText target)
		{
			this.source = source;
			this.target = target;
		}
		
		@Override
		public void beforeTextChanged(CharSequence sequence, int i, int i1, int i2) {}

		@Override
		public void onTextChanged(CharSequence sequence, int i, int i1, int i2) {}

		@Override
		public void afterTextChanged(Editable e)
		{
			// Runs after every edit of the source, so the target follows each keystroke.
			syncAll();
		}
		
		public void syncAll()
		{
			copyText();
			syncSelection();
		}
		
		public void syncSelection()
		{
			// Text is copied before the selection is set, because indices from the source could be
			// past the end of the target's old text and make setSelection fail.
			copyText();

			int selStart = source.getSelectionStart();
			int selEnd = source.getSelectionEnd();
			
			int targetSelStart = target.getSelectionStart();
			int targetSelEnd = target.getSelectionEnd();
			
			if (targetSelStart != selStart || targetSelEnd != selEnd)
			{
				target.setSelection(selStart, selEnd);
			}
		}
		
		public void copyText()
		{
			String sourceText = source.getText().toString();
			// Comparing first skips setText when the texts already match, which keeps the target's
			// cursor and avoids firing its listeners for nothing.
			boolean copyText = !target.getText().toString().equals(sourceText);
			if (copyText)
			{
				target.setText(sourceText);
			}
		}
	}
}
