/*
 * Pins app rules that need no server, each test on its own Robolectric activity: which failures
 * AsyncTasksHelper.retry repeats, the wording PrettyTime steps through, how ResultAdapter orders
 * and filters records, when LoginTokenHelpers discards a stored token, and which dialog or screen
 * Exceptions picks for each server failure. The helpers ago and result build the inputs, so each
 * assertion states one case. The token test shares the "UserInfo" preferences with the helper it
 * checks. The last test starts with Phone.setUp, as the other test classes do, before reading
 * dialogs through Phone.dialogTexts.
 */
package com.obvotra;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.google.gson.GsonBuilder;
import com.obvotra.account.LoginActivity;
import com.obvotra.asynctasks.AsyncTasksHelper;
import com.obvotra.asynctasks.Exceptions;
import com.obvotra.helpers.LoginTokenHelpers;
import com.obvotra.helpers.Settings;
import com.obvotra.results.ResultAdapter;
import com.obvotra.timeago.PrettyTime;

import obvotra.sdk.api.exceptions.CommandFailedException;
import obvotra.sdk.api.models.LoginToken;
import obvotra.sdk.api.models.ResultRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void retryCountsOnlyTheListedExceptionClassItself() throws Throwable {
        // The counter is an AtomicInteger because the lambdas may only capture effectively final
        // locals; it counts the calls retry makes to each runnable.
        final AtomicInteger attempts = new AtomicInteger();
        Runnable failing = () -> {
            attempts.incrementAndGet();
            throw new RuntimeException("connection");
        };
        // A plain RuntimeException is the listed class, so all 3 allowed attempts run and fail,
        // and retry answers false without throwing.
        assertFalse(AsyncTasksHelper.retry(failing, AsyncTasksHelper.ConnectionProblems, 3, 1));
        assertEquals(3, attempts.get());

        attempts.set(0);
        // Fails while the count is below 2, so call 1 throws and call 2 returns; retry must stop
        // at the first success, giving true after 2 calls rather than 3.
        Runnable secondTime = () -> {
            if (attempts.incrementAndGet() < 2)
                throw new RuntimeException("connection");
        };
        assertTrue(AsyncTasksHelper.retry(secondTime, AsyncTasksHelper.ConnectionProblems, 3, 1));
        assertEquals(2, attempts.get());

        attempts.set(0);
        // IllegalStateException extends RuntimeException, yet retry is expected to rethrow it
        // after one call: the match is on the exact listed class, not on its subclasses, and
        // fail() is reached only if nothing was thrown.
        try {
            AsyncTasksHelper.retry(() -> {
                attempts.incrementAndGet();
                throw new IllegalStateException("a subclass is not retried");
            }, AsyncTasksHelper.ConnectionProblems, 3, 1);
            fail();
        } catch (IllegalStateException expected) {
            assertEquals(1, attempts.get());
        }
        assertNull(AsyncTasksHelper.retry(() -> {
            throw new RuntimeException("connection");
        }, AsyncTasksHelper.ConnectionProblems, 2, 1));
    }

    @Test
    public void relativeTimesStepThroughTheirUnits() {
        // The activity only serves as the Context PrettyTime takes for its wording.
        Activity activity = Robolectric.setupActivity(Activity.class);
        // Each age sits just inside a unit: 59 s still reads in seconds, 119 s is still a minute,
        // 7199 s is still an hour, 61 days already reads in months and 365 days as a year, so
        // moving any boundary breaks the line next to it.
        assertEquals("just now", ago(activity, 30));
        assertEquals("45 seconds ago", ago(activity, 59));
        assertEquals("a minute ago", ago(activity, 119));
        assertEquals("5 minutes ago", ago(activity, 5 * 60 + 10));
        assertEquals("an hour ago", ago(activity, 2 * 60 * 60 - 1));
        assertEquals("3 days ago", ago(activity, 3 * 24 * 60 * 60 + 5));
        assertEquals("2 months ago", ago(activity, 61L * 24 * 60 * 60));
        assertEquals("a year ago", ago(activity, 365L * 24 * 60 * 60));
    }

    /**
     * Returns PrettyTime's text for a moment the given number of seconds before the shifted now.
     */
    private static String ago(Activity activity, long seconds) {
        // PrettyTime compares with the UTC wall clock read in the default zone, as the service gives it.
        long utcWallClock = System.currentTimeMillis() - java.util.TimeZone.getDefault().getOffset(System.currentTimeMillis());
        // seconds is a long, so seconds * 1000 stays in long arithmetic; 365 days is
        // 31,536,000,000 ms, well past the int range.
        return new PrettyTime(new Date(utcWallClock - seconds * 1000), activity).getTime();
    }

    @Test
    public void resultsKeepDescendingOrderAndDropDuplicatesAndThoseUnderTheMinimums() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // The second constructor argument is left null; only the results list is read back.
        ResultAdapter adapter = new ResultAdapter(activity, null);
        // The two trailing numbers are the minimum percent and word count. Tracing the adds: e (19
        // below 20) and f (4 words below 5) are dropped, g at exactly 20 and 5 is kept, so both
        // minimums are inclusive, and the second b is dropped as a duplicate.
        adapter.add(result("a", 50, 10), 20, 5);
        adapter.add(result("b", 90, 10), 20, 5);
        adapter.add(result("c", 50, 10), 20, 5);
        adapter.add(result("d", 60, 10), 20, 5);
        adapter.add(result("b", 90, 10), 20, 5);
        adapter.add(result("e", 19, 10), 20, 5);
        adapter.add(result("f", 20, 4), 20, 5);
        adapter.add(result("g", 20, 5), 20, 5);
        List<String> order = new ArrayList<>();
        // The comparison string is unique per record here, so it identifies each one in the order
        // list.
        for (ResultRecord record : adapter.results)
            order.add(record.getEmbededComparison());
        // Sorted by percent, highest first: b 90, d 60, then a and c tied at 50 in the order they
        // were added, then g 20.
        assertEquals(java.util.Arrays.asList("b", "d", "a", "c", "g"), order);
    }

    /**
     * Builds a record with only percent, word count and comparison set and the rest null or empty.
     */
    private static ResultRecord result(String comparison, int percents, int words) {
        return new ResultRecord(null, percents, words, comparison, "", "", "", "");
    }

    @Test
    public void anExpiredOrUnreadableTokenIsDropped() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // The same preferences file and key the helper reads, so the test controls exactly what it
        // finds.
        SharedPreferences prefs = activity.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        LoginToken expired = new LoginToken("code", new Date(System.currentTimeMillis() - 1000));
        // The token's expiry is one second in the past. It is serialized with
        // Settings.LOGIN_DATE_FORMAT so the helper can parse the date, and commit writes
        // synchronously so the value is there on the next read.
        prefs.edit().putString("LoginToken", new GsonBuilder().setDateFormat(Settings.LOGIN_DATE_FORMAT).create().toJson(expired)).commit();
        assertNotNull(LoginTokenHelpers.getLoginTokenFromSharedPrefs(activity));
        assertNull(LoginTokenHelpers.getLoginTokenFromSharedPrefs(activity));

        // "yesterday" cannot be parsed as a date; the helper must return null and also remove the
        // key, as the last line checks.
        prefs.edit().putString("LoginToken", "{\"Expire\":\"yesterday\"}").commit();
        assertNull(LoginTokenHelpers.getLoginTokenFromSharedPrefs(activity));
        assertNull(prefs.getString("LoginToken", null));
    }

    @Test
    public void serverErrorCodesBecomeTheirDialogs() {
        Phone.setUp();
        Activity activity = Robolectric.setupActivity(Activity.class);
        Exceptions exceptions = new Exceptions();
        // The second number picks the case: 503 reads "Under maintenance" and 500 "Server
        // unavailable" whatever the message, while 402 and 400 show the server's message itself,
        // and 402 adds a "Buy credits" choice.
        exceptions.catchCommandFailedException(activity, new CommandFailedException(9999, 503, "down"), null, false, null);
        assertTrue(Phone.dialogTexts().contains("Under maintenance"));
        exceptions.catchCommandFailedException(activity, new CommandFailedException(9999, 500, "down"), null, false, null);
        assertTrue(Phone.dialogTexts().contains("Server unavailable"));
        exceptions.catchCommandFailedException(activity, new CommandFailedException(17, 402, "This scan needs 3 credits and you have 1 left."), null, false, null);
        assertTrue(Phone.dialogTexts().contains("This scan needs 3 credits and you have 1 left."));
        assertTrue(Phone.dialogTexts().contains("Buy credits"));
        exceptions.catchCommandFailedException(activity, new CommandFailedException(4, 403, "disabled"), null, false, null);
        assertTrue(Phone.dialogTexts().contains("Account disabled"));
        exceptions.catchCommandFailedException(activity, new CommandFailedException(36, 400, "Last name is too long"), null, false, null);
        assertTrue(Phone.dialogTexts().contains("Last name is too long"));
        // Only this call passes true as the fourth argument; with it, tapping the positive button
        // of the 415 dialog is expected to finish the activity.
        exceptions.catchCommandFailedException(activity, new CommandFailedException(10, 415, ""), null, true, null);
        assertTrue(Phone.dialogTexts().contains("File type not supported"));
        Phone.tapDialogButton(android.content.DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());

        // 401 is expected to start LoginActivity, read from the intents Robolectric records as
        // started.
        exceptions.catchCommandFailedException(activity, new CommandFailedException(37, 401, ""), null, false, null);
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
