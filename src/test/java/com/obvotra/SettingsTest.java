/*
 * Checks the settings, about and contact screens. Preferences are stored before openSettings
 * builds SettingsCompatActivity and takes its PreferenceFragmentCompat from settings_container, so
 * the summaries show stored values. The language list comes from the server languages in "Init"
 * when present, and from the bundled lang_array otherwise. The contact form validates its fields
 * in order and then sends, and the test reads the sent message from Cloud.outbox.
 */
package com.obvotra;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.widget.EditText;

import com.obvotra.settings.AboutActivity;
import com.obvotra.settings.ContactUsActivity;
import com.obvotra.settings.SettingsCompatActivity;

import obvotra.sdk.api.Cloud;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private Application app;

    @Before
    public void setUp() {
        app = Phone.setUp();
    }

    /**
     * Builds the settings activity fully and returns the preference fragment it holds, for reading
     * summaries.
     */
    private PreferenceFragmentCompat openSettings() {
        SettingsCompatActivity settings = Robolectric.buildActivity(SettingsCompatActivity.class).setup().get();
        return (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settings_container);
    }

    @Test
    public void settingsShowEachValueAndTheServersLanguages() {
        // The codes "en" and "de" are expected as the entries English and Deutsch, and user type
        // "1" reads as Academic.
        app.getSharedPreferences("Init", Context.MODE_PRIVATE).edit().putString("OcrLanguages", "[\"en\",\"de\"]").commit();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_user_type", "1")
                .putString("language_chooser", "Deutsch").putString("min_num_of_percents", "20").commit();
        PreferenceFragmentCompat fragment = openSettings();

        assertEquals("Academic", fragment.findPreference("pref_user_type").getSummary().toString());
        ListPreference language = (ListPreference) fragment.findPreference("language_chooser");
        assertTrue(Arrays.asList(language.getEntries()).containsAll(Arrays.asList("English", "Deutsch")));
        assertEquals("Deutsch", language.getSummary().toString());
        assertEquals("20", fragment.findPreference("min_num_of_percents").getSummary().toString());
        // min_num_of_words was never stored, so its summary shows 0.
        assertEquals("0", fragment.findPreference("min_num_of_words").getSummary().toString());

        // callChangeListener runs the change handler as an edit would, and the summary follows the
        // new value 7.
        fragment.findPreference("min_num_of_words").callChangeListener("7");
        assertEquals("7", fragment.findPreference("min_num_of_words").getSummary().toString());
    }

    @Test
    public void withoutTheServersListTheBundledLanguagesAreOffered() {
        // With nothing under OcrLanguages, the entries equal lang_array exactly, in order.
        ListPreference language = (ListPreference) openSettings().findPreference("language_chooser");
        assertEquals(Arrays.asList(app.getResources().getStringArray(R.array.lang_array)), Arrays.asList(language.getEntries()));
    }

    @Test
    public void aboutShowsTheAppsNameAndVersion() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        List<String> texts = Phone.texts(about);
        assertTrue(texts.contains("Obvotra"));
        assertTrue(texts.contains("Version 1.0"));
    }

    @Test
    public void contactUsChecksTheFieldsThenSendsTheMessage() throws Exception {
        // The stored email prefills the email field.
        app.getSharedPreferences("UserInfo", Context.MODE_PRIVATE).edit().putString("Email", "ann@example.com").commit();
        final ContactUsActivity contact = Robolectric.buildActivity(ContactUsActivity.class).setup().get();
        EditText email = (EditText) contact.findViewById(R.id.email);
        EditText message = (EditText) contact.findViewById(R.id.message);
        assertEquals("ann@example.com", email.getText().toString());

        // Checked in order: an empty message gets "This field is required". With a message but a
        // malformed email, only the email field has an error, and the message error is cleared.
        contact.findViewById(R.id.send).performClick();
        assertEquals("This field is required", message.getError().toString());
        email.setText("ann at example");
        message.setText("Where is my report?");
        contact.findViewById(R.id.send).performClick();
        assertEquals("This email address is not valid", email.getError().toString());
        assertNull(message.getError());

        email.setText("ann@example.com");
        contact.findViewById(R.id.send).performClick();
        Phone.waitFor(() -> Phone.texts(contact).contains("Your message was sent"));
        List<String[]> outbox = Cloud.outbox();
        // The last outbox entry is the one this send added: index 0 is the sender's email, and
        // index 1 the message after the fixed prefix "Contacted via android app - ".
        String[] sent = outbox.get(outbox.size() - 1);
        assertEquals("ann@example.com", sent[0]);
        assertEquals("Contacted via android app - Where is my report?", sent[1]);
    }
}
