/*
 * Collects an email address and a message, checks both on the Send button and, when they pass,
 * hands them to a ContactUsProcess background task together with the layout id and the analytics
 * instance. The email field is prefilled from the "UserInfo" preferences file when a value was
 * stored there. On every resume the activity passes the same layout id and analytics instance to
 * ActivityUtils.checksVerifiedOrReload.
 */
package com.obvotra.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;

import com.obvotra.R;
import com.obvotra.asynctasks.ContactUsProcess;
import com.obvotra.helpers.ActivityUtils;
import com.google.firebase.analytics.FirebaseAnalytics;

public class ContactUsActivity extends AppCompatActivity {
    /**
     * Set in onCreate. Android calls onCreate before onResume, so it is ready by the time onResume
     * and any Send tap use it.
     */
    private FirebaseAnalytics mFirebaseAnalytics;
    // UI references.
    AutoCompleteTextView emailEditText;
    EditText messageEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_us);
        ActivityUtils.setToolbar(this);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        emailEditText = (AutoCompleteTextView) findViewById(R.id.email);
        messageEditText = (EditText) findViewById(R.id.message);

        final SharedPreferences settings = this.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        String emailSaved = settings.getString("Email", null);

        // With a stored email, the cursor goes straight to the message field. Without one, the
        // email field keeps whatever the layout gives it.
        if (emailSaved != null) {
            emailEditText.setText(emailSaved);
            messageEditText.requestFocus();
        }

        Button btnSend = (Button) findViewById(R.id.send);
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                initSend();
            }
        });
    }

    /**
     * Every failing field gets its own error, so a blank email and a blank message are both
     * flagged in one tap. The task starts only when no check failed.
     */
    public void initSend() {

        // Reset errors.
        emailEditText.setError(null);
        messageEditText.setError(null);

        // Store values at the time of the send attempt.
        String email = emailEditText.getText().toString();
        String message = messageEditText.getText().toString();

        View focusView = null;
        boolean cancel = false;

        // Check for a valid email address.
        if (TextUtils.isEmpty(email)) {
            emailEditText.setError(getString(R.string.field_required));
            focusView = emailEditText;
            cancel = true;
        } else if (!isEmailValid(email)) {
            emailEditText.setError(getString(R.string.invalid_email));
            focusView = emailEditText;
            cancel = true;
        }

        // Check that a message was entered.
        if (TextUtils.isEmpty(message)) {
            messageEditText.setError(getString(R.string.field_required));
            // This overwrites the focus target set by the email checks. With a blank email and a
            // blank message, both errors show but the cursor lands in the message field.
            focusView = messageEditText;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt to send and focus the
            // last checked form field with an error.
            focusView.requestFocus();
        } else {
            // Kick off a background task to perform the send.

            ContactUsProcess contactUsProcess = new ContactUsProcess(email, message, this, R.id.llContactUs, mFirebaseAnalytics);
            // From Honeycomb on, plain execute() runs AsyncTasks one at a time on a single thread.
            // The thread pool lets this send run alongside other tasks.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                contactUsProcess.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            } else {
                contactUsProcess.execute(new Void[0]);
            }

        }
    }

    private boolean isEmailValid(String email) {
        // matches() needs the whole string to fit the pattern, so extra characters around an
        // address make it fail.
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // The toolbar home button closes the screen and reports the tap as handled. Every
            // other item goes to the superclass.
            case android.R.id.home:
                finish();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    //=======
    //Checks
    //=======
    @Override
    public void onResume() {
        super.onResume();

        // Runs on each resume, including the first one right after onCreate.
        ActivityUtils.checksVerifiedOrReload(this, R.id.llContactUs, mFirebaseAnalytics);
    }

}
