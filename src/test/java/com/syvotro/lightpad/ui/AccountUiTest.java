/*
 * Drives the account screens through the Phone rule, of which each test gets a new instance:
 * sign-up and its required fields, session restore after a restart, logging out and back in, and
 * resetting a password. signUp and newHouse are static so HouseUiTest can start from them too.
 * signUp must begin on the Welcome screen and leaves the app on the New House screen, which is
 * where newHouse must begin. Most waits pass phone.text() as the failure message, so a timeout
 * shows what the screen held.
 */
package com.syvotro.lightpad.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.syvotro.lightpad.R;
import com.syvotro.lightpad.ui.account.PasswordResetFragment;
import com.syvotro.lightpad.ui.account.WelcomeFragment;
import com.syvotro.lightpad.ui.houses.NewHouseFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountUiTest {
    static final String EMAIL = "ana@home.example";
    @Rule
    public final Phone phone = new Phone();

    /** Signs up from the Welcome screen; the app then asks for a first house. */
    static void signUp(Phone phone) throws Exception {
        phone.tap("create_account");
        phone.type("first_name", "Ana");
        phone.type("last_name", "Lima");
        phone.type("email", EMAIL);
        phone.type("password", "first-pass");
        phone.type("password_again", "first-pass");
        phone.tap("apply");
        assertTrue(phone.text(), phone.await(() -> phone.top() instanceof NewHouseFragment));
    }

    /** Fills in the New House screen; the app then shows the house's tabs with its name as title. */
    static void newHouse(Phone phone, String name) throws Exception {
        phone.type("name", name);
        phone.type("location", "Oslo");
        phone.tap("apply");
        // Waits for both the tab screen and the activity title, since the title is how the tests
        // tell which house is open.
        assertTrue(phone.text(), phone.await(() -> phone.top() instanceof HouseTabsFragment && name.equals(phone.activity.getTitle().toString())));
    }

    private CharSequence error(String field) {
        // Returns the error the form set on a field; when there is none, String.valueOf at the
        // callers turns the null into "null".
        return ((TextView) phone.view(field)).getError();
    }

    private void logIn(String password) {
        phone.type("email", EMAIL);
        phone.type("password", password);
        phone.tap("apply");
    }

    @Test
    public void signUpAsksForEveryField() throws Exception {
        phone.tap("create_account");
        phone.type("first_name", "Ana");
        phone.tap("apply");
        // With only the first name typed, Apply must keep the form open with the required-field
        // error on last_name.
        assertEquals(phone.activity.getString(R.string.error_field_required), String.valueOf(error("last_name")));
        // Back must return to the screen that has create_account, since signUp starts by tapping
        // it.
        phone.back();
        signUp(phone);
    }

    @Test
    public void restoresTheSessionAtStart() throws Exception {
        signUp(phone);
        newHouse(phone, "Cabin");
        // No log-in follows the restart, so reaching the Cabin tabs shows the session was kept.
        phone.restart();
        assertTrue(phone.text(), phone.await(() -> phone.top() instanceof HouseTabsFragment && "Cabin".equals(phone.activity.getTitle().toString())));
    }

    @Test
    public void logOutThenLogInWithAWrongThenTheRightPassword() throws Exception {
        signUp(phone);
        newHouse(phone, "Cabin");
        phone.tap("nav_logout");
        assertTrue(phone.await(() -> phone.top() instanceof WelcomeFragment));
        phone.tap("login");
        logIn("wrong-pass");
        // The wrong password must put the incorrect-password error on the password field; the
        // check is polled with await.
        assertTrue(phone.await(() -> phone.activity.getString(R.string.error_incorrect_password).equals(String.valueOf(error("password")))));
        logIn("first-pass");
        assertTrue(phone.text(), phone.await(() -> phone.top() instanceof HouseTabsFragment && "Cabin".equals(phone.activity.getTitle().toString())));
    }

    @Test
    public void resetThePasswordThenLogInWithIt() throws Exception {
        signUp(phone);
        phone.tap("nav_logout");
        assertTrue(phone.await(() -> phone.top() instanceof WelcomeFragment));
        phone.tap("login");
        phone.tap("forgot_password");
        phone.type("dialog", EMAIL);
        // The first positive button submits the email; the second dismisses the dialog titled with
        // the reset-email text.
        phone.dialog("positive");
        assertTrue(phone.await(() -> phone.text().contains(phone.activity.getString(R.string.reset_password_email_title))));
        phone.dialog("positive");
        assertTrue(phone.await(() -> phone.top() instanceof PasswordResetFragment));
        phone.type("password", "second-pass");
        phone.type("password_again", "second-pass");
        phone.tap("apply");
        assertTrue(phone.await(() -> phone.text().contains(phone.activity.getString(R.string.reset_password_success_title))));
        phone.dialog("positive");
        assertTrue(phone.await(() -> phone.top() instanceof WelcomeFragment));
        phone.tap("login");
        logIn("second-pass");
        // This account never made a house, so logging in with the new password leads to the New
        // House screen rather than house tabs.
        assertTrue(phone.text(), phone.await(() -> phone.top() instanceof NewHouseFragment));
    }
}
