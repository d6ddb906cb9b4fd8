/*
 * Email sign-in screen that also handles account registration, password reset, and entering
 * credentials for a password-protected podcast feed. onCreate reads the request code and reauth
 * flag from the launching intent, wires every button to onClick, and in feed mode hides the
 * account-only controls and prefills any stored show credentials. The login and register fields
 * are mirrored by a pair of SyncTextWatchers whose direction flips whenever the register group is
 * faded in or out. Account logins go through the shared LoginManager, whose callbacks reach this
 * activity only between onStart and onStop. Feed logins go through PodcastManager with a single
 * update listener that stores the credentials and finishes on success.
 */
package com.zenvira.playapod.view.login;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.zenvira.playapod.PodcastManager;
import com.zenvira.playapod.R;
import com.zenvira.playapod.lib.Log;
import com.zenvira.playapod.lib.Utils;
import com.zenvira.playapod.lib.firebase.LoginManager;
import com.zenvira.playapod.lib.settings.JsonStore;
import com.zenvira.playapod.lib.utils.EdgeUtils;
import com.zenvira.playapod.lib.view.LogoButton;
import com.zenvira.playapod.model.JsonSettings;
import com.zenvira.playapod.model.PodcastSettings;
import com.zenvira.playapod.model.PodcastShow;
import com.zenvira.playapod.view.shared.PodcastActivity;

import java.util.Map;

public class EmailLoginActivity extends PodcastActivity implements View.OnClickListener, LoginManager.LoginListener {
	public static final String TAG = "EmailLoginActivity";
	public static final int REQUEST_CODE_LOGIN = 3000;
	/**
	 * Read from the "request_code" extra; this value switches the screen into feed-credentials
	 * mode, and any other value gives the normal account login.
	 */
	public static final int REQUEST_CODE_FEED = 3001; // Login to a podcast feed

	public static final int RESULT_LOGIN_CANCELED = 3001; // Login was cancelled
	public static final int RESULT_LOGIN_SUCCESS = 3002; // Login was success

	/**
	 * Milliseconds used by every fade on this screen.
	 */
	private static final long FADE_DURATION = 300L;

	/**
	 * True once the register group has been requested; back and home use it to return to sign-in
	 * instead of leaving the activity.
	 */
	private boolean _registrationVisible = false;
	/**
	 * Blocks a second cross-fade from starting; it is cleared only in the hiding animation's
	 * onAnimationEnd.
	 */
	private boolean _isAnimating = false;
	/**
	 * The currently installed watchers are kept so the next setup can flush their text and detach
	 * them before installing the reverse pair.
	 */
	private SyncTextWatcher _emailWatcher;
	private SyncTextWatcher _passwordWatcher;
	private ProgressDialog _loadingDialog;
	/**
	 * The show fields are set only in feed mode and default to empty so the update listener can
	 * call equals on them without null checks.
	 */
	private String _showUid = "";
	private String _showUrl = "";
	private CharSequence _showTitle = "";
	private int _requestCode = 0;
	/**
	 * The pending feed listener; each feed submit removes the previous one before creating a new
	 * one.
	 */
	private PodcastManager.PodcastUpdateListener _subscribeListener;
	/**
	 * Taken from the "extra.reauth" extra and forwarded to LoginManager with every account login.
	 */
	private boolean _reauthorizing = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.v2_activity_login);

		// Edge-to-edge comes first, so the safe padding below keeps the toolbar and content clear
		// of the system bars.
		EdgeUtils.enableEdgeToEdge(this);

		final Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		EdgeUtils.setSafePadding(toolbar, EdgeUtils.Sides.ALL_BUT_BOTTOM);
		EdgeUtils.setSafePadding(findViewById(R.id.v2_top_content), EdgeUtils.Sides.ALL_BUT_TOP);

		ActionBar action = getSupportActionBar();
		if (action != null) {
			action.setDisplayHomeAsUpEnabled(true);
			action.setTitle(R.string.v2_text_login);
		}

		final Intent intent = getIntent();
		_requestCode = intent.getIntExtra("request_code", 0);
		_reauthorizing = intent.getBooleanExtra("extra.reauth", false);

		LogoButton forgotButton = findViewById(R.id.v2_login_forgot_button);
		forgotButton.setOnClickListener(this);

		LogoButton registerButton = findViewById(R.id.v2_register_button);
		registerButton.setOnClickListener(this);

		LogoButton loginButton = findViewById(R.id.v2_login_button);
		loginButton.setOnClickListener(this);

		// onClick routes this button to opening the registration group, so hiding it removes
		// registration.
		LogoButton forgotBtn = findViewById(R.id.v2_login_register_button);
		forgotBtn.setOnClickListener(this);

		if (_reauthorizing) {
			forgotBtn.setVisibility(View.GONE);

			// We can prefill the email in the login fields if we are reauthorizing.
			String username = intent.getStringExtra("extra.user");
			// The email is prefilled only for a non-empty username, and focus then moves to the
			// password so the user types it next.
			if (username != null && username.length() > 0) {
				EditText emailInput = findViewById(R.id.v2_login_email);
				emailInput.setText(username);
				EditText passwordInput = findViewById(R.id.v2_login_password);
				passwordInput.requestFocus();
			}
		}

		// Clear any existing errors.
		setErrorTextWithBackgroundColor("", Color.RED);

		// Installing the login-to-register sync before the feed branch means the setText calls
		// below are mirrored into the register fields as well.
		setupLoginForms();

		// If the request code is for login to a podcast feed, we only display the login view.
		if (_requestCode == REQUEST_CODE_FEED) {
			_showUrl = intent.getStringExtra("url");
			if (_showUrl == null) _showUrl = "";
			_showUid = intent.getStringExtra("show");
			if (_showUid == null) _showUid = "";
			_showTitle = intent.getCharSequenceExtra("title");
			if (_showTitle == null) _showTitle = "";
			// An empty title falls back to the generic credentials title.
			if (_showTitle.length() > 0) {
				setTitle(_showTitle);
				if (action != null) action.setTitle(_showTitle);
			} else {
				setTitle(R.string.v2_text_credentials);
				if (action != null) action.setTitle(R.string.v2_text_credentials);
			}
			forgotBtn.setVisibility(View.GONE);
			forgotButton.setVisibility(View.GONE);

			TextView titleText = findViewById(R.id.v2_login_title);
			titleText.setText(R.string.v2_text_login_feed_required);

			TextView provideLogin = findViewById(R.id.v2_text_feed_login);
			provideLogin.setVisibility(View.VISIBLE);
			provideLogin.setText(getString(R.string.v2_button_show_credentials));

			// Optionally pull in existing credentials for the show if they are available.
			String user = intent.getStringExtra("username");
			if (user == null) user = "";
			String pass = intent.getStringExtra("password");
			if (pass == null) pass = "";

			// When the show uid is known, the stored values for that uid replace the ones passed
			// in the intent.
			if (_showUid != null && _showUid.length() > 0) {
				JsonSettings settings = PodcastSettings.sharedInstance(this);
				user = settings.getString(_showUid, "username");
				pass = settings.getString(_showUid, "password");
			}

			EditText email = findViewById(R.id.v2_login_email);
			email.setText(user);
			// The hint asks for a username because feed mode only checks that the field is
			// non-empty, not that it is an email.
			email.setHint(R.string.v2_text_hint_subscribe_with_username);

			EditText password = findViewById(R.id.v2_login_password);
			password.setText(pass);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		LoginManager login = LoginManager.sharedInstance(this);
		// Listener registration is tied to the visible lifetime; onStop removes it and dismisses
		// any open progress dialog.
		login.addLoginListener(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		hideLoginDialog();
		LoginManager login = LoginManager.sharedInstance(this);
		login.removeLoginListener(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		LoginManager login = LoginManager.sharedInstance(this);
		// LoginManager receives these results because login() is started with this activity.
		login.onActivityResult(requestCode, resultCode, data);
	}

	private void fadeInView(View viewIn, float from, float to) {
		if (viewIn == null) return;
		// Alpha is set before the view becomes visible so it never flashes at full opacity; the
		// null listener drops any end listener left from an earlier animation on the same view.
		viewIn.setAlpha(from);
		viewIn.setVisibility(View.VISIBLE);
		viewIn.animate().alpha(to).setDuration(FADE_DURATION).setListener(null);
	}

	/**
	 * Both the login and register banners get the same message so it shows whichever group is
	 * visible. An empty string hides both. Color.GREEN picks the green background and any other
	 * color picks red, for example the reset confirmation shows green.
	 */
	private void setErrorTextWithBackgroundColor(String str, int color) {
		TextView loginError = findViewById(R.id.v2_login_error);
		TextView registerError = findViewById(R.id.v2_register_error);

		if (str.isEmpty()) {
			loginError.setVisibility(View.INVISIBLE);
			registerError.setVisibility(View.INVISIBLE);
			return;
		}

		int bkg = (color == Color.GREEN) ? (R.drawable.rounded_button_green) : (R.drawable.rounded_button_dark_red);
		loginError.setText(str);
		loginError.setBackgroundResource(bkg);
		registerError.setText(str);
		registerError.setBackgroundResource(bkg);

		fadeInView(loginError, 0, 1);
		fadeInView(registerError, 0, 1);
	}

	private void verifyAndRequestReset() {
		EditText emailInput = findViewById(R.id.v2_login_email);
		String email = emailInput.getText().toString();

		// A reset needs a valid email; the green confirmation appears as soon as the request is
		// sent, not when it completes.
		if (!Utils.isValidEmail(email)) {
			setErrorTextWithBackgroundColor(getString(R.string.error_login_email_required), Color.RED);
			return;
		}

		LoginManager login = LoginManager.sharedInstance(this);
		login.requestPasswordReset(email);
		setErrorTextWithBackgroundColor(getString(R.string.error_login_forgot_submitted), Color.GREEN);
	}

	private void verifyAndSubmitLogin(boolean registration) {
		EditText emailInput = findViewById(R.id.v2_login_email);
		String email = emailInput.getText().toString();

		EditText passwordInput = findViewById(R.id.v2_login_password);
		String password = passwordInput.getText().toString();

		// Feed credentials only need to be non-empty, since feeds may use plain usernames.
		if (_requestCode == REQUEST_CODE_FEED) {
			if (email.length() == 0) {
				setErrorTextWithBackgroundColor(getString(R.string.error_login_username_required), Color.RED);
				return;
			} else if (password.length() == 0) {
				setErrorTextWithBackgroundColor(getString(R.string.error_login_password_required), Color.RED);
				return;
			}

			PodcastManager manager = PodcastManager.getInstance(this);
			if (_subscribeListener != null) manager.removeListener(_subscribeListener);

			_subscribeListener = new PodcastManager.PodcastUpdateListener() {
				@Override
				public void onPodcastUpdate(Map<String, Object> args) {
					PodcastShow show = PodcastManager.getShowFromMap(args);
					String url = PodcastManager.getUrlFromMap(args);
					String error = PodcastManager.getErrorMessage(args);

					if (show != null && show.valid()) {
						// For a valid show the update is accepted if either its source URL or its
						// uid matches; it is ignored only when both differ.
						if (!show.sourceUrl.equals(_showUrl) && !show.uid.equals(_showUid)) {
							return;
						}
					} else {
						// Without a valid show, only the URL carried in the update can identify
						// it.
						if (!_showUrl.equals(url)) {
							return;
						}
					}

					// On error the dialog closes and the listener is removed, but the activity
					// stays open so the user can retry with the message shown.
					if (error != null && error.length() > 0) {
						hideLoginDialog();
						manager.removeListener(_subscribeListener);
						setErrorTextWithBackgroundColor(error, Color.RED);
					} else if (show != null && show.valid()) {
						// On success the credentials are saved under the uid the update reports,
						// then the screen closes. Updates with neither an error nor a valid show
						// leave the listener waiting.
						manager.getFirebase().removeImport(show.uid, false);

						hideLoginDialog();
						manager.removeListener(_subscribeListener);

						JsonStore settings = PodcastSettings.sharedInstance(EmailLoginActivity.this);
						settings.putString(show.uid, "username", email);
						settings.putString(show.uid, "password", password);

						finish();
					}
				}
			};

			// The dialog is shown before the listener is added and the fetch starts, so even a
			// quick update finds a dialog to hide.
			showLoginDialog("");

			manager.addListener(_subscribeListener);
			// A known show has its credentials written under its uid before it is refetched; an
			// unknown one is subscribed by URL with the credentials passed directly.
			if (_showUid != null && _showUid.length() > 0) {
				JsonStore settings = PodcastSettings.sharedInstance(this);
				settings.putString(_showUid, "username", email);
				settings.putString(_showUid, "password", password);

				PodcastShow show = manager.getShow(_showUid);
				manager.fetchShow(show, true);
			} else {
				manager.subscribeUrlWithCredentials(_showUrl, true, email, password);
			}
			return;
		}

		// Account login needs a well-formed email and a non-empty password; registration also
		// needs the second password to match.
		if (!Utils.isValidEmail(email)) {
			setErrorTextWithBackgroundColor(getString(R.string.error_login_email_required), Color.RED);
			return;
		} else if (password.length() == 0) {
			setErrorTextWithBackgroundColor(getString(R.string.error_login_password_required), Color.RED);
			return;
		}

		if (registration) {
			EditText passwordAgainInput = findViewById(R.id.v2_register_password_again);
			String passwordAgain = passwordAgainInput.getText().toString();
			if (!password.equals(passwordAgain)) {
				setErrorTextWithBackgroundColor(getString(R.string.error_login_passwordsdonotmatch), Color.RED);
				return;
			}
		}

		Bundle args = new Bundle();
		args.putString("extra.user", email);
		args.putString("extra.password", password);
		args.putBoolean("extra.registration", registration);
		args.putBoolean("extra.reauth", _reauthorizing);

		// The result comes back through the LoginListener callbacks below, not from this call.
		LoginManager login = LoginManager.sharedInstance(this);
		login.login(this, LoginManager.LOGIN_TYPE_EMAIL, args);
	}

	/**
	 * One-way mirror that copies text and cursor selection from the watched field into the synced
	 * field after each edit.
	 */
	private static class SyncTextWatcher implements TextWatcher {
		private EditText _watchingView;
		private EditText _syncView;

		public SyncTextWatcher(EditText watchingView, EditText syncView) {
			_watchingView = watchingView;
			_syncView = syncView;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			sync();
		}

		public void sync() {
			syncTextIfNeeded();
			syncTextSelectionIfNeeded();
		}

		public void syncTextIfNeeded() {
			// Copy text to the synced view
			String text = _watchingView.getText().toString();
			// Skipping equal text avoids a redundant setText, which would reset the synced field's
			// cursor and fire its own listeners again.
			if (!_syncView.getText().toString().equals(text)) {
				_syncView.setText(text);
			}
		}

		public void syncTextSelectionIfNeeded() {
			// The text is synced first so the copied selection indices fit within the synced
			// field's text; setSelection throws if an index is past its length.
			syncTextIfNeeded();

			// Install text cursor changes as well
			int watchingStart = _watchingView.getSelectionStart();
			int watchingEnd = _watchingView.getSelectionEnd();

			int syncingStart = _syncView.getSelectionStart();
			int syncingEnd = _syncView.getSelectionEnd();

			if (syncingStart != watchingStart || syncingEnd != watchingEnd) {
				_syncView.setSelection(watchingStart, watchingEnd);
			}
		}
	}

	private void setupLoginForms() {
		EditText loginEmailInput = findViewById(R.id.v2_login_email);
		EditText registerEmailInput = findViewById(R.id.v2_register_email);
		EditText loginPasswordInput = findViewById(R.id.v2_login_password);
		EditText registerPasswordInput = findViewById(R.id.v2_register_password);

		// Flushing before detaching makes sure the register fields hold the latest text. The old
		// watchers sit on the register fields because setupRegisterView installed them there. On
		// the first call both are null and this is skipped.
		if (_emailWatcher != null && _passwordWatcher != null) {
			_emailWatcher.sync();
			_passwordWatcher.sync();
			registerEmailInput.removeTextChangedListener(_emailWatcher);
			registerPasswordInput.removeTextChangedListener(_passwordWatcher);
		}

		_emailWatcher = new SyncTextWatcher(loginEmailInput, registerEmailInput);
		_passwordWatcher = new SyncTextWatcher(loginPasswordInput, registerPasswordInput);
		loginEmailInput.addTextChangedListener(_emailWatcher);
		loginPasswordInput.addTextChangedListener(_passwordWatcher);

		// Focus
		if (registerEmailInput.hasFocus()) {
			loginEmailInput.requestFocus();
		} else if (registerPasswordInput.hasFocus()) {
			loginPasswordInput.requestFocus();
		}
	}

	private void setupRegisterView() {
		EditText loginEmailInput = findViewById(R.id.v2_login_email);
		EditText registerEmailInput = findViewById(R.id.v2_register_email);
		EditText loginPasswordInput = findViewById(R.id.v2_login_password);
		EditText registerPasswordInput = findViewById(R.id.v2_register_password);

		// Mirror image of setupLoginForms: this flushes and detaches the login-side watchers, then
		// makes the register fields the source.
		if (_emailWatcher != null && _passwordWatcher != null) {
			_emailWatcher.sync();
			_passwordWatcher.sync();
			loginEmailInput.removeTextChangedListener(_emailWatcher);
			loginPasswordInput.removeTextChangedListener(_passwordWatcher);
		}

		_emailWatcher = new SyncTextWatcher(registerEmailInput, loginEmailInput);
		_passwordWatcher = new SyncTextWatcher(registerPasswordInput, loginPasswordInput);
		registerEmailInput.addTextChangedListener(_emailWatcher);
		registerPasswordInput.addTextChangedListener(_passwordWatcher);

		// Focus
		if (loginEmailInput.hasFocus()) {
			registerEmailInput.requestFocus();
		} else if (loginPasswordInput.hasFocus()) {
			registerPasswordInput.requestFocus();
		}
	}

	private void hideLoginDialog() {
		try {
			// The dialog is cancelled only while showing; any failure, such as a window that is
			// already gone, is logged rather than thrown.
			if (_loadingDialog != null && _loadingDialog.isShowing()) {
				_loadingDialog.cancel();
				_loadingDialog = null;
			}
		} catch (Exception e) {
			Log.e(TAG, "Error hiding progress dialog: " + e.getMessage());
		}
	}

	private void showLoginDialog(String msg) {
		// Hiding first keeps at most one dialog open. An empty or null message falls back to the
		// please-wait text, and the dialog is not cancelable, so only the callbacks or onStop
		// close it.
		hideLoginDialog();
		if (msg == null || msg.length() == 0) {
			msg = getString(R.string.please_wait);
		}
		_loadingDialog = new ProgressDialog(this);
		_loadingDialog.setIndeterminate(true);
		_loadingDialog.setMessage(msg);
		_loadingDialog.setCancelable(false);
		_loadingDialog.show();
	}

	private void showRegisterViewAnimated() {
		if (_isAnimating) return;
		_isAnimating = true;

		// The sync direction is swapped before the fade, so the register fields already hold
		// whatever was typed in the login fields.
		setupRegisterView();

		final ViewGroup toHide = findViewById(R.id.v2_group_sign_in);
		final View toShow = findViewById(R.id.v2_group_register);

		toShow.setAlpha(0);
		toShow.setVisibility(View.VISIBLE);
		toShow.animate().alpha(1).setDuration(FADE_DURATION).setListener(null);

		toHide.animate().alpha(0).setDuration(FADE_DURATION).setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// INVISIBLE rather than GONE keeps the hidden group's layout space, so the two
				// groups can overlap during the cross-fade.
				toHide.setVisibility(View.INVISIBLE);
				_isAnimating = false;
			}
		});
	}

	private void hideRegisterViewAnimated() {
		if (_isAnimating) return;
		_isAnimating = true;

		// This restores login-to-register syncing, carrying any text typed during registration
		// back into the login fields.
		setupLoginForms();

		final ViewGroup toHide = findViewById(R.id.v2_group_register);
		final View toShow = findViewById(R.id.v2_group_sign_in);

		toShow.setAlpha(0);
		toShow.setVisibility(View.VISIBLE);
		toShow.animate().alpha(1).setDuration(FADE_DURATION).setListener(null);

		toHide.animate().alpha(0).setDuration(FADE_DURATION).setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				toHide.setVisibility(View.INVISIBLE);
				_isAnimating = false;
			}
		});
	}

	@Override
	public void onClick(View view) {
		int viewId = view.getId();

		if (viewId == R.id.v2_login_button) {
			// Any old error is cleared before submitting so a stale message does not remain next
			// to the new attempt.
			setErrorTextWithBackgroundColor("", Color.RED);
			verifyAndSubmitLogin(false);
		} else if (viewId == R.id.v2_login_register_button) {
			_registrationVisible = true;
			showRegisterViewAnimated();
		} else if (viewId == R.id.v2_register_button) {
			setErrorTextWithBackgroundColor("", Color.RED);
			verifyAndSubmitLogin(true);
		} else if (viewId == R.id.v2_login_forgot_button) {
			// The reset path does not clear the banner first because it always shows a new red or
			// green message.
			verifyAndRequestReset();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			// While registration is shown, home returns to sign-in; during a fade the press is
			// ignored and the flag stays true, so a later press can still go back.
			if (_registrationVisible) {
				if (!_isAnimating) {
					hideRegisterViewAnimated();
					_registrationVisible = false;
				}
			} else {
				setResult(RESULT_LOGIN_CANCELED);
				finish();
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onUserLoggedIn() {
		hideLoginDialog();
		// The request was made via startActivityForResult, so the caller sees
		// RESULT_LOGIN_SUCCESS.
		setResult(RESULT_LOGIN_SUCCESS);
		finish();
	}

	@Override
	public void onUserLoginStarted() {
		showLoginDialog("");
	}

	@Override
	public void onLoginException(Exception exception, Map<String, Object> status) {
		// A null exception message falls back to the exception's toString so the banner is never
		// empty.
		String message = exception.getMessage();
		setErrorTextWithBackgroundColor(message != null ? message : exception.toString(), Color.RED);
		hideLoginDialog();
	}

	@Override
	public void onUserRefreshed() {
	}

	@Override
	public void onUserLoggedOut() {
	}

	@Override
	public void onBackPressed() {
		// Same rule as the home button, except that leaving goes through the default back handling
		// after the canceled result is set.
		if (_registrationVisible) {
			if (!_isAnimating) {
				hideRegisterViewAnimated();
				_registrationVisible = false;
			}
		} else {
			setResult(RESULT_LOGIN_CANCELED);
			super.onBackPressed();
		}
	}

}
