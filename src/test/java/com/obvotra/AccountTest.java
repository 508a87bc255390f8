/*
 * Robolectric tests that drive the account flows through real views: sign-up, login, the account
 * screen and logout, an expired session, buying credits, the subscriber notice, a purchase whose
 * order failed, and the main screen's buy-credits action. Each test starts from Phone.setUp and
 * uses Phone.waitFor to wait for the results of background work. Balances are checked against the
 * service itself through credits, not only on screen.
 */
package com.obvotra;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvotra.account.AccountActivity;
import com.obvotra.account.LoginActivity;
import com.obvotra.account.RegisterActivity;
import com.obvotra.helpers.LoginTokenHelpers;
import com.obvotra.helpers.Transaction;
import com.android.vending.billing.PurchaseActivity;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.obvotra.main.MainActivity;
import com.obvotra.settings.ContactUsActivity;

import obvotra.sdk.api.Cloud;
import obvotra.sdk.api.eProduct;
import obvotra.sdk.api.models.LoginToken;
import obvotra.sdk.mobile.ObvotraCloudForMobile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Date;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * The application returned by Phone.setUp, used to read its shared preferences and its logged
     * analytics events.
     */
    private Application app;

    @Before
    public void setUp() {
        app = Phone.setUp();
    }

    /**
     * Logs in afresh with the shared test password and asks the service for the balance, so a
     * purchase is shown to have reached the server and not just the screen.
     */
    private static int credits(String email) throws Exception {
        ObvotraCloudForMobile cloud = new ObvotraCloudForMobile(eProduct.Businesses);
        cloud.setToken(Cloud.login(email, Phone.PASSWORD));
        return cloud.getCredits();
    }

    /**
     * Fills the four sign-up fields. Empty strings are allowed so the validation messages can be
     * tested.
     */
    private static void type(RegisterActivity screen, String email, String first, String last, String password) {
        ((EditText) screen.findViewById(R.id.email)).setText(email);
        ((EditText) screen.findViewById(R.id.first_name)).setText(first);
        ((EditText) screen.findViewById(R.id.last_name)).setText(last);
        ((EditText) screen.findViewById(R.id.password)).setText(password);
    }

    @Test
    public void signUpChecksTheFormThenLeadsToLogin() throws Exception {
        final RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        EditText password = (EditText) register.findViewById(R.id.password);
        CheckBox terms = (CheckBox) register.findViewById(R.id.cb_terms);
        // Fields are checked as they change: before any click, the password "abc" already carries
        // an error listing all four missing rules.
        type(register, "ann", "", "Leeeeeeeeeeeeeeeeeeeeeeeeeeeee", "abc");
        assertEquals("Missing:\nan uppercase letter\na digit\na special character (#?!&$%@^*-)\nat least 7 characters",
                password.getError().toString());
        // A space is refused on its own, even though the rest of this password meets the rules.
        password.setText("Ab1 !xyz");
        assertEquals("The character \" \" is not allowed", password.getError().toString());
        // Abcdef1! has an uppercase letter, a digit, a listed special character and 8 characters,
        // so the error clears.
        password.setText("Abcdef1!");
        assertNull(password.getError());

        // Submitting marks every bad field. "ann" has no valid email form, the empty first name is
        // required, the last name is longer than 25 characters and the terms are unchecked.
        register.findViewById(R.id.email_sign_up_button).performClick();
        assertEquals("This email address is not valid", ((EditText) register.findViewById(R.id.email)).getError().toString());
        assertEquals("This field is required", ((EditText) register.findViewById(R.id.first_name)).getError().toString());
        assertEquals("Must have 1 to 25 characters", ((EditText) register.findViewById(R.id.last_name)).getError().toString());
        assertEquals("Please accept the terms of use", terms.getError().toString());

        // System.nanoTime makes the address new on every run, so the first sign-up cannot meet
        // "Email in use".
        String email = "new" + System.nanoTime() + "@example.com";
        type(register, email, "Ann", "Lee", "Abcdef1!");
        terms.setChecked(true);
        register.findViewById(R.id.email_sign_up_button).performClick();
        Phone.waitFor(() -> Phone.dialogTexts().contains("Signed up"));
        // Sign-up stores the email in UserInfo, and that stored email is what fills the login form
        // checked below.
        assertEquals(email, app.getSharedPreferences("UserInfo", Context.MODE_PRIVATE).getString("Email", null));
        Phone.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(LoginActivity.class.getName(), shadowOf(register).getNextStartedActivity().getComponent().getClassName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(email, ((EditText) login.findViewById(R.id.email)).getText().toString());

        // A second sign-up with the same address must be refused by the service.
        RegisterActivity again = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(again, email, "Ann", "Lee", "Abcdef1!");
        ((CheckBox) again.findViewById(R.id.cb_terms)).setChecked(true);
        again.findViewById(R.id.email_sign_up_button).performClick();
        Phone.waitFor(() -> Phone.dialogTexts().contains("Email in use"));
    }

    @Test
    public void logInChecksTheFieldsAndRejectsAWrongPassword() throws Exception {
        String email = Phone.newAccount();
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText emailField = (EditText) login.findViewById(R.id.email);
        final EditText password = (EditText) login.findViewById(R.id.password);
        login.findViewById(R.id.sign_in_button).performClick();
        assertEquals("This field is required", emailField.getError().toString());
        assertEquals("This field is required", password.getError().toString());

        emailField.setText(email);
        password.setText("Wrong1!x");
        login.findViewById(R.id.sign_in_button).performClick();
        // A wrong password shows the error dialog and clears the password field. It leaves the
        // login screen open and stores no token.
        Phone.waitFor(() -> Phone.dialogTexts().contains("Invalid credentials") && password.getText().length() == 0);
        assertFalse(login.isFinishing());
        assertNull(LoginTokenHelpers.getLoginTokenFromSharedPrefs(login));

        password.setText(Phone.PASSWORD);
        login.findViewById(R.id.sign_in_button).performClick();
        // A good login finishes the login screen.
        Phone.waitFor(login::isFinishing);
        LoginToken token = LoginTokenHelpers.getLoginTokenFromSharedPrefs(login);
        // 47 hours is 169,200,000 ms. A 48-hour expiry passes this check with an hour to spare for
        // the test's own delay.
        assertTrue(token.getExpire().getTime() > System.currentTimeMillis() + 47L * 60 * 60 * 1000);
        // The stored code must also be accepted by the service, not merely be present.
        assertTrue(Cloud.isValid(token.getTemporarySecurityCode()));
    }

    @Test
    public void accountShowsTheBalanceAndLogsOut() throws Exception {
        String email = Phone.newAccount();
        Phone.logIn(email, Phone.PASSWORD);
        // The main screen is created and then paused, so resuming it later replays what a user
        // returning to it would see.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup().pause();
        final AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        final TextView credits = (TextView) account.findViewById(R.id.credits);
        // A new account starts at zero credits.
        Phone.waitFor(() -> "0".equals(credits.getText().toString()));
        assertTrue(Phone.texts(account).contains(email));

        Phone.buyOnAccountScreen(0, true);
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) account.findViewById(R.id.swpRfrshLytResults);
        // The pull-down gesture ends in the layout's refresh listener.
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        // The balance on screen changes only after the refresh reloads it, so this waits until it
        // shows 10.
        Phone.waitFor(() -> "10".equals(credits.getText().toString()));

        // Logout finishes the account screen and removes the token at once.
        account.findViewById(R.id.btnLogout).performClick();
        assertTrue(account.isFinishing());
        assertNull(LoginTokenHelpers.getLoginTokenFromSharedPrefs(account));
        // The user is back on the main screen.
        main.resume();
        // Idling the main looper runs the work posted during resume, so the logout message is on
        // screen before the texts are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Phone.texts(main.get()).contains("Logged out of " + email));
        // The drawer menu must contain the sign-in item again.
        assertNotNull(((android.support.design.widget.NavigationView) main.get().findViewById(R.id.nvView)).getMenu().findItem(R.id.nav_sign_in));
    }

    @Test
    public void afterATokenErrorAndANewLoginTheAccountScreenShowsTheBalance() throws Exception {
        String email = Phone.loggedInWithCredits();
        // The service's session ends, as 48 hours would end it, while the stored token looks valid.
        for (Object session : ((Map<?, ?>) ReflectionHelpers.getStaticField(Cloud.class, "sessions")).values())
            ReflectionHelpers.setField(session, "expire", new Date(0));
        // With the session ended, the account screen's call fails and sends the user to
        // LoginActivity.
        ActivityController<AccountActivity> account = Robolectric.buildActivity(AccountActivity.class).setup();
        Phone.waitForStart(account.get(), LoginActivity.class);

        Phone.logIn(email, Phone.PASSWORD);
        // Clearing the started activities lets the last assertion prove that no second login
        // screen opens after the new login.
        shadowOf(account.get()).clearNextStartedActivities();
        // Pausing and resuming reruns the account screen's loading with the new token.
        account.pause().resume();
        final TextView credits = (TextView) account.get().findViewById(R.id.credits);
        Phone.waitFor(() -> "10".equals(credits.getText().toString()));
        assertNull(shadowOf(account.get()).getNextStartedActivity());
    }

    @Test
    public void buyCreditsListsTheProductsAndCreditsOnlyAPaidPurchase() throws Exception {
        String email = Phone.newAccount();
        Phone.logIn(email, Phone.PASSWORD);
        // Passing false leaves the purchase unpaid, so the product dialog opens but nothing is
        // bought.
        Phone.buyOnAccountScreen(1, false);
        Dialog dialog = ShadowDialog.getLatestDialog();
        LinearLayout rows = (LinearLayout) dialog.findViewById(R.id.ll_product_container);
        // Five products are listed; the fourth stays hidden until show more is tapped.
        assertEquals(5, rows.getChildCount());
        assertEquals(View.GONE, rows.getChildAt(3).getVisibility());
        // The second row offers 50 credits for $3.99.
        assertTrue(Phone.texts(rows.getChildAt(1)).containsAll(java.util.Arrays.asList("50", "$3.99")));
        dialog.findViewById(R.id.btn_show_more).performClick();
        assertEquals(View.VISIBLE, rows.getChildAt(4).getVisibility());
        // An unpaid purchase adds no credits and saves no pending transaction.
        assertEquals(0, credits(email));
        assertNull(app.getSharedPreferences("Transaction", Context.MODE_PRIVATE).getString("Data", null));

        // Paying for the same product adds exactly its 50 credits.
        Phone.buyOnAccountScreen(1, true);
        Phone.waitFor(() -> Phone.dialogTexts().contains("Thank you! Your credits were added to your account."));
        assertEquals(50, credits(email));
    }

    @Test
    public void subscribersGetANoticeInsteadOfProducts() throws Exception {
        String email = Phone.newAccount();
        Phone.logIn(email, Phone.PASSWORD);
        // Puts the account on a subscription plan, so buying credits shows the notice instead of
        // the product list.
        Cloud.setPlan(email, "Pro", true);
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        account.findViewById(R.id.buy_credits_start_activity).performClick();
        Phone.waitFor(() -> Phone.dialogTexts().contains("You have a subscription"));
    }

    @Test
    public void aPaidPurchaseWhoseOrderFailedIsOfferedAgainOnResume() throws Exception {
        String email = Phone.newAccount();
        Phone.logIn(email, Phone.PASSWORD);
        // The next purchase comes back paid, and its result intent carries the purchase data and
        // signature read below.
        PurchaseActivity.payNextPurchase();
        Intent buy = new Intent(app, PurchaseActivity.class).putExtra("productId", "credits_10");
        Intent paid = shadowOf(Robolectric.buildActivity(PurchaseActivity.class, buy).create().get()).getResultIntent();
        // This screen is only created, never resumed, so it hosts the save and runs none of its
        // resume checks.
        ContactUsActivity screen = Robolectric.buildActivity(ContactUsActivity.class).create().get();
        // Saved as the purchase result arrives; its order never reached the server.
        Transaction.Save(screen, paid.getStringExtra("INAPP_PURCHASE_DATA"), paid.getStringExtra("INAPP_DATA_SIGNATURE"), 0);

        // A fresh screen taken through resume finds the saved transaction and offers it again.
        Robolectric.buildActivity(ContactUsActivity.class).setup();
        assertTrue(Phone.dialogTexts().contains("Your last purchase was not completed. Try again?"));
        Phone.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        Phone.waitFor(() -> Phone.dialogTexts().contains("Thank you! Your credits were added to your account."));
        assertEquals(10, credits(email));
        // Completing the order clears the saved transaction.
        assertNull(app.getSharedPreferences("Transaction", Context.MODE_PRIVATE).getString("Data", null));

        // Offered again as the account screen opens; the refused order is reported to analytics.
        Transaction.Save(screen, paid.getStringExtra("INAPP_PURCHASE_DATA"), paid.getStringExtra("INAPP_DATA_SIGNATURE"), 0);
        // The same purchase, saved again, is offered when the account screen opens, and the
        // service refuses an order it has already credited.
        Robolectric.buildActivity(AccountActivity.class).setup();
        Phone.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        Phone.waitFor(() -> Phone.dialogTexts().contains("Try again?") || Phone.dialogTexts().contains("Retry"));
        // The refused retry adds nothing, so the balance stays at 10.
        assertEquals(10, credits(email));
        boolean reported = false;
        // One matching event among all those logged is enough.
        for (String event : FirebaseAnalytics.getInstance(app).getLoggedEvents())
            reported |= event.contains("AccountActivity") && event.contains("title=Bad Request");
        assertTrue(reported);
    }

    @Test
    public void theMainScreensActionBarSellsCreditsToLoggedInUsers() throws Exception {
        // Storing firstRun as false makes the main screen start as it would on a later run.
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("firstRun", false).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A fresh menu is built each time, because inflating into the same menu again would add
        // every item twice.
        android.support.v7.view.menu.MenuBuilder menu = new android.support.v7.view.menu.MenuBuilder(main);
        main.onCreateOptionsMenu(menu);
        // While logged out, the buy-credits action is hidden.
        assertFalse(menu.findItem(R.id.action_buy_credits).isVisible());

        String email = Phone.newAccount();
        Phone.logIn(email, Phone.PASSWORD);
        menu = new android.support.v7.view.menu.MenuBuilder(main);
        main.onCreateOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.action_buy_credits).isVisible());
        shadowOf(main).clickMenuItem(R.id.action_buy_credits);
        Phone.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.ll_product_container) != null);
        ((LinearLayout) ShadowDialog.getLatestDialog().findViewById(R.id.ll_product_container)).getChildAt(2).performClick();
        // Phone.store completes the purchase as paid. The third row is the 100-credit product, as
        // the final balance shows.
        Phone.store(main, true);
        Phone.waitFor(() -> Phone.dialogTexts().contains("Thank you! Your credits were added to your account."));
        assertEquals(100, credits(email));
    }
}
