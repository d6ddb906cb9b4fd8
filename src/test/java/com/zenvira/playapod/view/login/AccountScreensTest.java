/*
 * Drives the drawer's account row through the sign-in and email screens under Robolectric,
 * checking the drawer's header label, footer label and avatar resource after each step. openSignIn
 * clicks the row and builds the LoginActivity from the intent the main screen recorded.
 * openEmailScreen goes one screen further, and finishScreens carries the email screen's result
 * back so both screens close. Clicks post work to the main looper, so each is followed by idle()
 * before anything is read. Both tests log out first so they start signed out.
 */
package com.zenvira.playapod.view.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.zenvira.playapod.MainActivity;
import com.zenvira.playapod.R;
import com.zenvira.playapod.lib.firebase.LoginManager;
import com.zenvira.playapod.lib.view.AvatarView;

import com.zenvira.playapod.AppLauncher;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

/**
 * Signing in from the drawer's account row through the sign-in screens, with the stand-in's
 * email accounts and the real Facebook login package.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

    private static MainActivity launchApp() throws Exception {
        return (MainActivity) AppLauncher.launch(null);
    }

    private static void idle() {
        // Runs every task already due on the main looper without moving its clock; effects of
        // clicks that post work only show after this.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int avatarRes(MainActivity main) {
        AvatarView avatar = main.findViewById(R.id.navigation_avatar_view);
        // Compares by the drawable resource the avatar's image was created from, so tests can
        // check against R.drawable ids.
        return shadowOf(avatar.getDrawable()).getCreatedFromResId();
    }

    /** Lets the screen draw its frames for a while, so the drawer's closing animation runs. */
    private static void drawFrames(Activity activity) {
        // The bitmap only gives each draw a target; 60 steps of 16 ms move the looper clock about
        // 960 ms, with a draw after each step.
        Bitmap bitmap = Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            activity.getWindow().getDecorView().draw(new Canvas(bitmap));
        }
    }

    /** Taps the item of the popup menu on screen (the last window added) that has the id. */
    private static void clickPopupItem(int id) {
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        // The popup's list is found by a depth-first search of the newest window's view tree.
        ListView list = findList(windows.get(windows.size() - 1));
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof MenuItem && ((MenuItem) item).getItemId() == id) {
                // Passing a null view still sends the position and the adapter's id to the list's
                // item click listener, as a tap would.
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
                return;
            }
        }
        throw new AssertionError("No popup item " + id);
    }

    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Children are searched in order, so the first ListView found depth-first is
                // returned.
                ListView list = findList(((ViewGroup) view).getChildAt(i));
                if (list != null) {
                    return list;
                }
            }
        }
        return null;
    }

    /** Taps the drawer's account row and follows it to the sign-in screen. */
    private static LoginActivity openSignIn(MainActivity main) {
        main.findViewById(R.id.navigation_login_layout).performClick();
        idle();
        // Robolectric records the intent but starts nothing, so the test builds LoginActivity
        // itself from that intent and runs it through setup.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(LoginActivity.class, next).setup().get();
    }

    /** Opens the email screen from the sign-in screen that the account row opens. */
    private static EmailLoginActivity openEmailScreen(MainActivity main, LoginActivity[] login) {
        login[0] = openSignIn(main);
        login[0].findViewById(R.id.loginEmailButton).performClick();
        Intent email = shadowOf(login[0]).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(EmailLoginActivity.class, email).setup().get();
    }

    /** Hands the email screen's result back to the sign-in screen, as Android would. */
    private static void finishScreens(LoginActivity login, EmailLoginActivity email) {
        assertTrue(email.isFinishing());
        // receiveResult matches the email screen's intent to the request recorded when it was
        // started, then delivers the result code to LoginActivity's onActivityResult.
        shadowOf(login).receiveResult(email.getIntent(), shadowOf(email).getResultCode(), null);
        idle();
        assertTrue(login.isFinishing());
    }

    @Test
    public void accountRowRegistersSignsOutAndSignsInByEmail() throws Exception {
        MainActivity main = launchApp();
        LoginManager.sharedInstance(main).logOut();
        idle();
        assertEquals(main.getString(R.string.drawer_action_sign_in), text(main, R.id.navigation_header_label));
        assertEquals(R.drawable.ic_user_24px_gray, avatarRes(main));

        // Register: the account row, the email button, then the register form.
        String address = "listener" + System.nanoTime() + "@mail.example";
        LoginActivity[] login = new LoginActivity[1];
        EmailLoginActivity email = openEmailScreen(main, login);
        // Switches the email screen from its sign-in form to the register form.
        email.findViewById(R.id.v2_login_register_button).performClick();
        ((EditText) email.findViewById(R.id.v2_register_email)).setText(address);
        ((EditText) email.findViewById(R.id.v2_register_password)).setText("secret-pass");
        ((EditText) email.findViewById(R.id.v2_register_password_again)).setText("secret-pass");
        email.findViewById(R.id.v2_register_button).performClick();
        idle();
        finishScreens(login[0], email);
        String user = address.substring(0, address.indexOf('@'));
        assertEquals(user, text(main, R.id.navigation_header_label));
        // Right after registering, the footer offers the verification action.
        assertEquals(main.getString(R.string.drawer_action_verification), text(main, R.id.navigation_footer_label));
        assertEquals(R.drawable.ic_user_24px_white, avatarRes(main));

        // Sign out from the account popup; the choice runs once the drawer has closed.
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // Opens the drawer at once, without animating, so the arrow is on screen for the click.
        drawer.openDrawer(GravityCompat.START, false);
        idle();
        main.findViewById(R.id.navigation_arrow_image).performClick();
        idle();
        clickPopupItem(R.id.nav_signout);
        // Sign-out only takes effect once the drawer has closed, so frames must be drawn before
        // the header is checked.
        drawFrames(main);
        assertEquals(main.getString(R.string.drawer_action_sign_in), text(main, R.id.navigation_header_label));
        assertEquals(R.drawable.ic_user_24px_gray, avatarRes(main));

        // Sign in with the account's password.
        email = openEmailScreen(main, login);
        ((EditText) email.findViewById(R.id.v2_login_email)).setText(address);
        ((EditText) email.findViewById(R.id.v2_login_password)).setText("secret-pass");
        email.findViewById(R.id.v2_login_button).performClick();
        idle();
        finishScreens(login[0], email);
        assertEquals(user, text(main, R.id.navigation_header_label));
        assertEquals(R.drawable.ic_user_24px_white, avatarRes(main));
        // Logs out at the end so later tests do not start signed in.
        LoginManager.sharedInstance(main).logOut();
    }

    @Test
    public void facebookButtonStartsFacebookLoginAndGoogleNeedsPlayServices() throws Exception {
        MainActivity main = launchApp();
        LoginManager.sharedInstance(main).logOut();
        idle();
        LoginActivity login = openSignIn(main);
        // No Play services on this device, so Google sign-in is not offered.
        assertEquals(View.GONE, login.findViewById(R.id.loginGoogleButton).getVisibility());

        login.findViewById(R.id.loginFacebookButton).performClick();
        idle();
        // The Facebook button starts its screen for a result, so the intent is read from the
        // activity-for-result record.
        Intent facebook = shadowOf(login).getNextStartedActivityForResult().intent;
        assertEquals("com.facebook.FacebookActivity", facebook.getComponent().getClassName());
    }
}
