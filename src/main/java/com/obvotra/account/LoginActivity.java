/*
 * Presents an email and password sign-in form, validates it on the UI thread, and passes valid
 * input to an AsyncTask that calls MobileUserAuthentication.Login in the background through
 * AsyncTasksHelper.retry. The activity and its inner task share the two text fields, the analytics
 * instance and the task's success flag, and the background code posts its own UI changes with
 * runOnUiThread. When a token comes back, onPostExecute stores the email and a Gson-serialized
 * token in the private "UserInfo" preferences and finishes the screen. onCreate reads that stored
 * email back to prefill the form, and two links lead to a browser password-reset page and to
 * RegisterActivity.
 */
package com.obvotra.account;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.Patterns;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.obvotra.R;
import com.obvotra.asynctasks.AsyncTasksHelper;
import com.obvotra.asynctasks.Exceptions;
import com.obvotra.helpers.ActivityUtils;
import com.obvotra.helpers.Dialogs;
import com.obvotra.helpers.Settings;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.GsonBuilder;

import obvotra.sdk.api.exceptions.CommandFailedException;
import obvotra.sdk.api.models.LoginToken;
import obvotra.sdk.mobile.MobileUserAuthentication;

import java.io.IOException;

/**
 * A login screen that offers login via email/password.
 */
public class LoginActivity extends AppCompatActivity {

    // UI references.
    private AutoCompleteTextView emailTextView;
    private EditText passwordTextView;
    /**
     * Set in onCreate and then read by onResume and by the login task's error reporting, so it
     * must be assigned before either can run.
     */
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        this.mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        emailTextView = (AutoCompleteTextView) findViewById(R.id.email);

        passwordTextView = (EditText) findViewById(R.id.password);
        // START keeps the password text aligned to the reading direction's start edge instead of
        // the layout's default gravity.
        passwordTextView.setGravity(Gravity.START);
        passwordTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // IME_NULL is the action id reported for the Enter key, so pressing Enter in the
                // password field submits the form. Any other action returns false and is left to
                // the default handling.
                if (id == EditorInfo.IME_NULL) {
                    initLogin();
                    return true;
                }
                return false;
            }
        });

        // "Email" is written to the same private "UserInfo" file by a successful login here and by
        // a successful sign-up in RegisterActivity. The value is null on a first run, and then the
        // form stays empty.
        final String savedEmailStr = getSharedPreferences("UserInfo", Context.MODE_PRIVATE).getString("Email", null);
        if (savedEmailStr != null) {
            emailTextView.setText(savedEmailStr);
            // With the email already filled in, focus jumps to the password so the user only has
            // to type that.
            passwordTextView.requestFocus();
        }

        Button signInButton = (Button) findViewById(R.id.sign_in_button);
        signInButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                initLogin();
            }
        });

        TextView forgotPasswordTextView = (TextView) findViewById(R.id.forgot_password);
        forgotPasswordTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent i = new Intent(Intent.ACTION_VIEW);
                // Opens the reset page in whatever app handles ACTION_VIEW for that URI, normally
                // a browser, and leaves this screen on the back stack.
                i.setData(Uri.parse("https://service.example/account/forgotpassword"));
                startActivity(i);
            }
        });

        TextView signUpTextView = (TextView) findViewById(R.id.signUpTextView);
        // OR-ing the underline bit into the existing flags keeps any paint flags the view already
        // had.
        signUpTextView.setPaintFlags(signUpTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        Linkify.addLinks(signUpTextView, Linkify.ALL);
        signUpTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
                startActivity(intent);
                // Finishing here, as RegisterActivity's sign-in link also does, makes the two
                // screens replace each other instead of piling up on the back stack.
                finish();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // android.R.id.home is the action bar's Up button, which simply closes this screen.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every return to the foreground, passing this layout's root id and the shared
        // analytics instance.
        ActivityUtils.checksVerifiedOrReload(this, R.id.llLogin, mFirebaseAnalytics);
    }

    /**
     * Attempts to sign in the account specified by the login form.
     * If there are form errors (invalid email, missing fields, etc.), the
     * errors are presented and no actual login attempt is made.
     */
    public void initLogin() {

        // Reset errors.
        emailTextView.setError(null);
        passwordTextView.setError(null);

        // Store values at the time of the login attempt.
        String email = emailTextView.getText().toString();
        String password = passwordTextView.getText().toString();

        boolean cancel = false;
        // When more than one field fails, focusView ends up as the last failing field checked. If
        // both email and password are bad, focus goes to the password.
        View focusView = null;

        // check for valid email
        if (TextUtils.isEmpty(email)) {
            // Checks run in the order empty, then format, so an empty email shows only the
            // "required" message.
            emailTextView.setError(getString(R.string.field_required));
            focusView = emailTextView;
            cancel = true;
        } else if (!isEmailValid(email)) {
            emailTextView.setError(getString(R.string.invalid_email));
            focusView = emailTextView;
            cancel = true;
        } else {
            emailTextView.setError(null);
        }

        // Check for a valid password
        if (TextUtils.isEmpty(password)) {
            // Only emptiness is checked here. The password strength rules are enforced at sign-up,
            // not at login.
            passwordTextView.setError(getString(R.string.field_required));
            focusView = passwordTextView;
            cancel = true;
        } else {
            passwordTextView.setError(null);
        }

        if (cancel) {
            // There was an error; don't attempt login and focus the last failed entry for the user.
            focusView.requestFocus();
        } else {
            // Show a progress spinner, and kick off a background task to perform the user login.
            UserLoginTask userLoginTask = new UserLoginTask(email, password);

            // From HONEYCOMB on, THREAD_POOL_EXECUTOR lets this task run alongside other
            // AsyncTasks instead of waiting behind them on the default serial executor.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                userLoginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                userLoginTask.execute();
            }
        }
    }

    private boolean isEmailValid(String email) {
        // matches() requires the whole string to fit Android's built-in email pattern, not just a
        // substring.
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Runs one login attempt. onPreExecute shows a loading dialog and hides the keyboard,
     * doInBackground obtains the token, and onPostExecute saves it and closes the screen.
     */
    public class UserLoginTask extends AsyncTask<Void, Void, LoginToken> {

        private final String email, password;
        private Dialog progDialog;
        /**
         * Starts true and is set to false on every failure path. It is written on the background
         * thread and read in onPostExecute.
         */
        private Boolean success = true;
        private int viewId = R.id.llLogin;

        UserLoginTask(String email, String password) {
            this.email = email;
            this.password = password;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progDialog = Dialogs.loading(LoginActivity.this, getString(R.string.login_loading));
            // A cancelable dialog can be closed with Back. That closes only the dialog; the task
            // itself keeps running.
            progDialog.setCancelable(true);

            // getCurrentFocus returns null when no view has focus, hence the guard before hiding
            // the keyboard.
            View view = getCurrentFocus();

            if (view != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }

        @Override
        protected LoginToken doInBackground(Void... params) {
            // An anonymous Runnable can capture only final locals, so its result is written into
            // this one-element array and read back after retry returns.
            final LoginToken loginToken[] = new LoginToken[1];
            try {
                if (!AsyncTasksHelper.retry(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Checked on every run the retry helper makes, so no further network
                            // call is made once the task is cancelled.
                            if (!UserLoginTask.this.isCancelled()) {
                                loginToken[0] = MobileUserAuthentication.Login(email, password);
                            }
                        } catch (final CommandFailedException commandFailedException) {
                            success = false;
                            Exceptions exceptions = new Exceptions();
                            exceptions.catchCommandFailedException(LoginActivity.this, commandFailedException, mFirebaseAnalytics, false, null);

                            // This catch runs on the background thread, so changing the password
                            // field must be posted to the UI thread.
                            if (commandFailedException.getObvotraErrorCode() == 2) {
                                runOnUiThread(new Runnable() {//code executed in UI thread
                                    @Override
                                    public void run() {
                                        //Clear the rejected password
                                        passwordTextView.setText("");
                                    }
                                });
                            }
                        } catch (IOException ioException) {
                            // Both checked exceptions are handled inside the Runnable, so neither
                            // propagates out of run().
                            success = false;
                            Exceptions exceptions = new Exceptions();
                            exceptions.catchIOException(LoginActivity.this, ioException, mFirebaseAnalytics);
                        }
                    }
                }, AsyncTasksHelper.ConnectionProblems, AsyncTasksHelper.DEFAULT_MAX_RETRIES, AsyncTasksHelper.DEFAULT_SLEEP_TIME)) {
                    // A false result from retry leads to the no-connection dialog and marks the
                    // attempt as failed.
                    success = false;

                    runOnUiThread(new Runnable() {//code executed in UI thread
                        @Override
                        public void run() {
                            Dialogs.createError(LoginActivity.this, R.string.no_internet_connection, R.string.no_internet_connection_message, false);
                        }
                    });
                }
            } catch (final Throwable throwable) {
                // Catches anything escaping retry, including unchecked errors from the Runnable.
                // It shows a problem-report dialog and records the throwable through the
                // Exceptions helper.
                success = false;

                runOnUiThread(new Runnable() {//code executed in UI thread
                    @Override
                    public void run() {
                        Dialogs.createError(LoginActivity.this, R.string.development_problem_report_sent_title, R.string.development_problem_report_sent_message, false);
                    }
                });

                Exceptions exceptions = new Exceptions();
                exceptions.trackEvent(LoginActivity.this, throwable, "Throwable thrown while performing internet operation", mFirebaseAnalytics);
            }

            // Null when the login call never completed, for example after cancellation or failure.
            return loginToken[0];
        }

        @Override
        protected void onPostExecute(LoginToken loginToken) {
            // Both a token and no recorded failure are required before anything is saved.
            if (loginToken != null && success) {
                SharedPreferences.Editor userInfoEditor = LoginActivity.this.getSharedPreferences("UserInfo", Context.MODE_PRIVATE).edit();
                userInfoEditor.putString("Email", email);
                // Date fields are written in Settings.LOGIN_DATE_FORMAT, so any reader of
                // "LoginToken" has to parse with that same format. apply() saves to disk
                // asynchronously.
                userInfoEditor.putString("LoginToken", new GsonBuilder().setDateFormat(Settings.LOGIN_DATE_FORMAT).create().toJson(loginToken));
                userInfoEditor.apply();

                // finish() only schedules the close, so the event log and dialog dismissal below
                // still run.
                finish();
                mFirebaseAnalytics.logEvent("login", new Bundle());
            }

            try {
                // dismiss() throws IllegalArgumentException when the dialog's window is no longer
                // attached, for example after the activity was destroyed. That case is
                // deliberately ignored.
                if (progDialog != null && progDialog.isShowing())
                    progDialog.dismiss();
            } catch (IllegalArgumentException e) {
            }
        }

        @Override
        protected void onCancelled() {
            // AsyncTask calls onCancelled instead of onPostExecute after cancel, so the loading
            // dialog must also be closed here.
            progDialog.dismiss();
        }
    }
}
