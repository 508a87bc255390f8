/*
 * Presents a sign-up form with email, first name, last name, password and a terms checkbox,
 * validates every field locally, and on success runs the SignUp AsyncTask, which calls
 * ObvotraCloudForMobile.Signup through AsyncTasksHelper.retry. The password rules live in
 * getPasswordErrorMessage, which is called both as the user types and again at submit time, so
 * both paths show identical text. After a successful sign-up the task stores the email under the
 * same "UserInfo" key that LoginActivity reads to prefill its form. A dialog then asks the user to
 * verify the address and, on OK, opens LoginActivity. Background failures go to the Exceptions
 * helper and to error dialogs posted on the UI thread.
 */
package com.obvotra.account;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.obvotra.R;
import com.obvotra.asynctasks.AsyncTasksHelper;
import com.obvotra.asynctasks.Exceptions;
import com.obvotra.helpers.ActivityUtils;
import com.obvotra.helpers.DialogDismissWrapper;
import com.obvotra.helpers.Dialogs;
import com.obvotra.settings.UserType;
import com.google.firebase.analytics.FirebaseAnalytics;

import obvotra.sdk.api.exceptions.CommandFailedException;
import obvotra.sdk.mobile.ObvotraCloudForMobile;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A register screen that offers register via email/password.
 */
public class RegisterActivity extends AppCompatActivity {

    // UI references.
    private AutoCompleteTextView emailTextView;
    private EditText firstNameTextView, lastNameTextView, passwordTextView;
    private CheckBox termsCheckBox;
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * All bounds are inclusive and counted in chars: names of 1 to 25 characters and passwords of
     * 7 to 30 pass, and emails longer than 255 fail. The Integer values auto-unbox in comparisons
     * and are also passed as getString format arguments.
     */
    private final Integer MIN_NAME_LENGTH = 1;
    private final Integer MAX_NAME_LENGTH = 25;
    private final Integer MIN_PASSWORD_LENGTH = 7;
    private final Integer MAX_PASSWORD_LENGTH = 30;
    private final Integer MAX_EMAIL_LENGTH = 255;

    /**
     * Used with find(), so a single ASCII letter anywhere in the password satisfies the check.
     * Accented letters do not count.
     */
    Pattern upper = Pattern.compile("[A-Z]");
    Pattern lower = Pattern.compile("[a-z]");
    /**
     * Negated class: any character other than ASCII letters, digits and the listed punctuation is
     * rejected. For example, a space, a comma, a slash or "é" would be reported.
     */
    Pattern notAllowedChars = Pattern.compile("[^a-zA-Z0-9#?!&;$%@^*\\-=+_)(`~'\"><{}|:.]");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_register);

        this.mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        emailTextView = (AutoCompleteTextView) findViewById(R.id.email);

        firstNameTextView = (EditText) findViewById(R.id.first_name);
        lastNameTextView = (EditText) findViewById(R.id.last_name);

        passwordTextView = (EditText) findViewById(R.id.password);
        passwordTextView.setGravity(Gravity.START);
        // IME_NULL is the Enter key's action id, so Enter in the password field submits the form
        // just like the button does.
        passwordTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (id == EditorInfo.IME_NULL) {
                    initSignUp();
                    return true;
                }
                return false;
            }
        });

        passwordTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Re-validates on every keystroke, so the error bubble updates live while the user
                // types.
                String passwordStr = passwordTextView.getText().toString();
                String errorMessage = getPasswordErrorMessage(passwordStr);

                // Emptiness is tested first because getPasswordErrorMessage("") returns a
                // non-empty "Missing:" list. Without this order, an empty field would show that
                // list instead of "required".
                if (TextUtils.isEmpty(passwordStr)) {
                    passwordTextView.setError(getString(R.string.field_required));
                } else if (!errorMessage.equals("")) {
                    passwordTextView.setError(errorMessage);
                } else {
                    passwordTextView.setError(null);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        Button signUpButton = (Button) findViewById(R.id.email_sign_up_button);
        signUpButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                initSignUp();
            }
        });

        TextView signInTextView = (TextView) findViewById(R.id.signInTextView);
        signInTextView.setPaintFlags(signInTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        Linkify.addLinks(signInTextView, Linkify.ALL);
        signInTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(RegisterActivity.this, LoginActivity.class);
                startActivity(intent);
                // Finishing here mirrors LoginActivity's sign-up link, so the two screens replace
                // each other rather than stacking.
                finish();
            }
        });

        TextView termsTextView = (TextView) findViewById(R.id.tv_terms);
        termsCheckBox = (CheckBox) findViewById(R.id.cb_terms);

        termsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Any toggle clears the "accept terms" error set by initSignUp. The box is checked
                // again on the next submit.
                termsCheckBox.setError(null);
            }
        });

        String text = "I agree to the <a href='https://service.example/Legal/TermsOfUse'>Terms of Use</a> and <a href='https://service.example/Legal/PrivacyPolicy'>Privacy Policy</a>";
        // Html.fromHtml turns the anchors into link spans, and LinkMovementMethod is what makes
        // those spans respond to taps.
        termsTextView.setText(Html.fromHtml(text));
        termsTextView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        ActivityUtils.checksVerifiedOrReload(this, R.id.llRegister, mFirebaseAnalytics);
    }

    /**
     * Attempts to sign up
     * If there are form errors (invalid email, missing fields, etc.), the
     * errors are presented and no actual sign up attempt is made.
     */
    public void initSignUp() {
        // Reset errors.
        emailTextView.setError(null);
        // Only these three errors are cleared up front. The other fields are overwritten only when
        // they fail again.
        firstNameTextView.setError(null);
        passwordTextView.setError(null);

        // Store values at the time of the sign up attempt.
        String email = emailTextView.getText().toString();
        String firstName = firstNameTextView.getText().toString();
        String lastName = lastNameTextView.getText().toString();
        String password = passwordTextView.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // check for valid email
        if (TextUtils.isEmpty(email)) {
            emailTextView.setError(getString(R.string.field_required));
            focusView = emailTextView;
            cancel = true;
        } else if (!isEmailValid(email)) {
            emailTextView.setError(getString(R.string.invalid_email));
            focusView = emailTextView;
            cancel = true;
        } else if (isEmailTooLong(email)) {
            // The limit is passed as a format argument, so the message always shows the current
            // MAX_EMAIL_LENGTH.
            emailTextView.setError(getString(R.string.email_too_long, MAX_EMAIL_LENGTH));
            focusView = emailTextView;
            cancel = true;
        }

        // Check for a valid name
        if (TextUtils.isEmpty(firstName)) {
            firstNameTextView.setError(getString(R.string.field_required));
            focusView = firstNameTextView;
            cancel = true;
        } else if (!isNameValid(firstName)) {
            // Empty names are caught by the branch above, so in practice this fires only for names
            // longer than 25 characters.
            firstNameTextView.setError(getString(R.string.not_allowed_length, MIN_NAME_LENGTH, MAX_NAME_LENGTH));
            focusView = firstNameTextView;
            cancel = true;
        }

        if (TextUtils.isEmpty(lastName)) {
            lastNameTextView.setError(getString(R.string.field_required));
            focusView = lastNameTextView;
            cancel = true;
        } else if (!isNameValid(lastName)) {
            lastNameTextView.setError(getString(R.string.not_allowed_length, MIN_NAME_LENGTH, MAX_NAME_LENGTH));
            focusView = lastNameTextView;
            cancel = true;
        }

        // Check for a valid password
        String validatePasswordMessage = getPasswordErrorMessage(password);

        if (TextUtils.isEmpty(password)) {
            passwordTextView.setError(getString(R.string.field_required));
            focusView = passwordTextView;
            cancel = true;
        } else if (!validatePasswordMessage.equals("")) {
            passwordTextView.setError(validatePasswordMessage);
            focusView = passwordTextView;
            cancel = true;
        }

        // Checked last, so an unchecked box becomes focusView even when earlier fields have also
        // failed.
        if (!termsCheckBox.isChecked()) {
            termsCheckBox.setError(getString(R.string.err_terms));
            focusView = termsCheckBox;
            cancel = true;
        }

        // At least one check failed, so focusView is non-null at this point.
        if (cancel) {
            // There was an error; don't attempt sign up and focus the last failed entry for the user.
            focusView.requestFocus();
        } else {
            // Show a progress spinner, and kick off a background task to perform the sign up.
            SignUp signUpTask = new SignUp(email, firstName, lastName, password);

            // From HONEYCOMB on, THREAD_POOL_EXECUTOR runs the task in parallel rather than behind
            // other AsyncTasks on the serial executor.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                signUpTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                signUpTask.execute();
            }
        }
    }

    private boolean isEmailValid(String email) {
        // Requires only that "@" and "." appear somewhere. For example, "a.b@c" passes because the
        // dot can sit before the "@".
        return email.contains("@") && email.contains(".");
    }

    private boolean isEmailTooLong(String email) {
        return email.length() > MAX_EMAIL_LENGTH;
    }

    private boolean hasSpecialChar(String password) {
        // The wrapping .* lets the special character appear anywhere. This set is narrower than
        // the allowed set, so "Abcdef1_" has only allowed characters yet still reports a missing
        // special character, because "_" is not in the set.
        return (password.matches(".*[#?!&$%@^*-]+.*"));
    }

    private boolean hasDigit(String password) {
        return (password.matches(".*[0-9]+.*"));
    }

    /**
     * Returns "" when the password is acceptable, and callers compare against "". A disallowed
     * character produces only that one message. Otherwise a "Missing:" header is followed by one
     * line per unmet rule. For example, "Abcdef1!" meets every rule and is 8 characters long, so
     * only the header remains, which trims to "Missing:" and yields "". "abc" instead lists
     * uppercase, digit, special character and too short.
     */
    private String getPasswordErrorMessage(String password) {
        StringBuilder errorMessages = new StringBuilder();

        String notAllowedChar = getNotAllowedChars(password);
        if (notAllowedChar != null) {
            errorMessages.append(getString(R.string.char_not_allowed, notAllowedChar));
        } else {
            errorMessages.append("Missing:\n");
            if (!hasUppercase(password))
                errorMessages.append(getString(R.string.no_uppercase_letter) + "\n");

            if (!hasLowercase(password))
                errorMessages.append(getString(R.string.no_lowercase_letter) + "\n");

            if (!hasDigit(password))
                errorMessages.append(getString(R.string.no_digit_letter) + "\n");

            if (!hasSpecialChar(password))
                errorMessages.append(getString(R.string.no_special_character) + "\n");

            // Empty input never reaches here from the callers' point of view, because both of them
            // handle emptiness before using this message.
            if (MIN_PASSWORD_LENGTH > password.length()) {
                errorMessages.append(getString(R.string.password_too_short, MIN_PASSWORD_LENGTH));
            } else if (MAX_PASSWORD_LENGTH < password.length()) {
                errorMessages.append(getString(R.string.password_too_long, MAX_PASSWORD_LENGTH));
            }
        }

        // trim() removes the trailing newline, so a header with nothing after it compares equal to
        // "Missing:".
        if (errorMessages.toString().trim().equals("Missing:"))
            return "";
        else
            return errorMessages.toString().trim();
    }

    private Boolean hasUppercase(String password) {
        return upper.matcher(password).find();
    }

    private Boolean hasLowercase(String password) {
        return lower.matcher(password).find();
    }

    /**
     * Returns only the first offending character, because each match of the one-character class is
     * a single char. For "a b,c" it returns the space.
     */
    private String getNotAllowedChars(String password) {
        Matcher match = notAllowedChars.matcher(password);
        if (match.find()) {
            return match.group(0);
        } else {
            return null;
        }
    }

    private boolean isNameValid(String name) {
        return MIN_NAME_LENGTH <= name.length() && name.length() <= MAX_NAME_LENGTH;
    }

    /**
     * Runs one sign-up attempt: show a loading dialog, call the cloud sign-up in the background,
     * then store the email and show a verification prompt.
     */
    public class SignUp extends AsyncTask<Void, Void, Void> {

        private final String email, firstName, lastName, password;
        private Dialog progDialog;
        /**
         * Starts true, and every failure path sets it to false. It is the only outcome signal,
         * because doInBackground returns nothing.
         */
        private Boolean success = true;

        public SignUp(String email_, String firstName_, String lastName_, String password_) {
            this.email = email_;
            this.firstName = firstName_;
            this.lastName = lastName_;
            this.password = password_;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progDialog = Dialogs.loading(RegisterActivity.this, getString(R.string.sign_up_loading));

            View view = getCurrentFocus();

            if (view != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Created once, outside the retried Runnable, so every retry attempt reuses the same
            // client for the product chosen by UserType.getProduct.
            final ObvotraCloudForMobile obvotraCloud = new ObvotraCloudForMobile(UserType.getProduct(RegisterActivity.this));
            try {
                if (!AsyncTasksHelper.retry(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (!SignUp.this.isCancelled()) {
                                // Signup takes first name, last name, email and password in that
                                // order, which differs from this task's constructor, where email
                                // comes first.
                                obvotraCloud.Signup(firstName, lastName, email, password);
                            }
                        } catch (final CommandFailedException commandFailedException) {
                            // Handled inside the Runnable, so the retry helper never sees this
                            // exception. Only the flag and the Exceptions helper record it.
                            success = false;
                            Exceptions exceptions = new Exceptions();
                            exceptions.catchCommandFailedException(RegisterActivity.this, commandFailedException, mFirebaseAnalytics, false, null);

                        } catch (IOException ioException) {
                            success = false;
                            Exceptions exceptions = new Exceptions();
                            exceptions.catchIOException(RegisterActivity.this, ioException, mFirebaseAnalytics);
                        }
                    }
                }, AsyncTasksHelper.ConnectionProblems, AsyncTasksHelper.DEFAULT_MAX_RETRIES, AsyncTasksHelper.DEFAULT_SLEEP_TIME)) {
                    // A false result from retry leads to the no-connection dialog, posted to the
                    // UI thread because this code runs in the background.
                    success = false;

                    runOnUiThread(new Runnable() {//code executed in UI thread
                        @Override
                        public void run() {
                            Dialogs.createError(RegisterActivity.this, R.string.no_internet_connection, R.string.no_internet_connection_message, false);
                        }
                    });
                }
            } catch (final Throwable throwable) {
                // Catches anything escaping retry, shows a problem-report dialog and records the
                // throwable through the Exceptions helper.
                success = false;

                runOnUiThread(new Runnable() {//code executed in UI thread
                    @Override
                    public void run() {
                        Dialogs.createError(RegisterActivity.this, R.string.development_problem_report_sent_title, R.string.development_problem_report_sent_message, false);
                    }
                });

                Exceptions exceptions = new Exceptions();
                exceptions.trackEvent(RegisterActivity.this, throwable, "Throwable thrown while performing internet operation", mFirebaseAnalytics);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            if (success) {
                SharedPreferences.Editor userInfoEditor = RegisterActivity.this.getSharedPreferences("UserInfo", Context.MODE_PRIVATE).edit();
                // Only the email is kept, and no token is stored. The user signs in after
                // verifying, and LoginActivity prefills this value.
                userInfoEditor.putString("Email", email);
                userInfoEditor.apply();

                try {
                    AlertDialog.Builder builder = new AlertDialog.Builder(RegisterActivity.this);
                    builder.setTitle(R.string.title_sign_up_success);
                    builder.setMessage(R.string.validate_email_address_message);
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // OK moves to LoginActivity and closes this screen. Cancelling the
                            // dialog with Back leaves the user here.
                            Intent intent = new Intent(RegisterActivity.this, LoginActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    });
                    builder.setCancelable(true);
                    AlertDialog dialog = builder.create();
                    dialog.show();
                } catch (WindowManager.BadTokenException badTokenException) {
                    Exceptions exceptions = new Exceptions();
                    exceptions.trackEvent(RegisterActivity.this, badTokenException, "Bad token exception thrown on register activity", mFirebaseAnalytics);
                }

                // Logged on every successful sign-up, including when the dialog failed to show.
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.SIGN_UP_METHOD, "normal");
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SIGN_UP, bundle);
            }

            try {
                // The isShowing guard skips the dismiss call when the dialog is already gone, and
                // IllegalArgumentException is ignored, as in LoginActivity.
                if (progDialog != null && progDialog.isShowing())
                    DialogDismissWrapper.dismiss(progDialog);

            } catch (IllegalArgumentException e) {
            }
        }

        @Override
        protected void onCancelled() {
            // AsyncTask calls this instead of onPostExecute after cancel, so the loading dialog
            // must also be closed here.
            DialogDismissWrapper.dismiss(progDialog);
        }
    }
}
