/*
 * Checks the recent-tasks screen against the SDK's cloud after signing in with credits and
 * creating two text scans. While a refresh result waits unrun on the main looper, the screen must
 * show no rows. Once loaded, the newest scan must come first with its text, time, icon and a
 * progress bar that hides at 100. Tapping a row must open ResultsActivity with that process, a
 * swipe must be undoable, and two kept swipes must delete both scans. row lays the list out so its
 * holders exist, and swipe marks a row through the adapter's pendingRemoval.
 */
package com.obvotra.recenttasks;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.obvotra.Phone;
import com.obvotra.R;
import com.obvotra.helpers.LoginTokenHelpers;
import com.obvotra.results.ResultsActivity;

import obvotra.sdk.api.ObvotraProcess;
import obvotra.sdk.api.eProduct;
import obvotra.sdk.mobile.ObvotraCloudForMobile;
import obvotra.sdk.mobile.models.AdvancedProcessOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TasksActivityTest {

    /** The row at the position, laid out as the screen shows it. */
    private static View row(TasksActivity screen, int position) {
        // Runs posted main-thread work first, so adapter updates are applied before the list is
        // laid out.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recyclerView);
        // A RecyclerView creates no holders until it is measured and laid out; without this,
        // findViewHolderForAdapterPosition returns null and itemView throws.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void swipe(TasksActivity screen, int position) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recyclerView);
        // Skips the swipe gesture: the adapter's pendingRemoval is called directly with the holder
        // of the row at that position.
        screen.mAdapter.pendingRemoval(position, (TasksActivity.TaskViewHolder) list.getChildViewHolder(row(screen, position)));
    }

    @Test
    public void recentTasksNewestFirstOpenAndSwipeAwayWithUndo() throws Exception {
        Application app = Phone.setUp();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("firstRun", false).commit();
        Phone.loggedInWithCredits();
        final ObvotraCloudForMobile cloud = new ObvotraCloudForMobile(eProduct.Businesses);
        // The token comes from the default shared preferences, read with a bare Activity as
        // context, so this client uses the token stored there.
        cloud.setToken(LoginTokenHelpers.getLoginTokenFromSharedPrefs(Robolectric.setupActivity(Activity.class)));
        cloud.CreateByText("The first of two scans made for the recent tasks list", new AdvancedProcessOptions());
        // Created last, so it must head the newest-first list; its PID is checked against the
        // intent that opens the results.
        ObvotraProcess second = cloud.CreateByText("The second scan is the newest of them all", new AdvancedProcessOptions());

        // The list loads on a worker thread; the rows change only once its result reaches the main thread.
        TasksActivity loading = Robolectric.buildActivity(TasksActivity.class).create().get();
        shadowOf(Looper.getMainLooper()).idle();
        loading.onRefresh();
        // Waits up to twenty real seconds for the worker to post to the main looper; the post is
        // left unrun, so the adapter is still empty.
        for (long end = System.currentTimeMillis() + 20000; shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end; )
            Thread.sleep(10);
        assertEquals(0, loading.mAdapter.getItemCount());

        final TasksActivity tasks = Robolectric.buildActivity(TasksActivity.class).setup().get();
        Phone.waitFor(() -> tasks.mAdapter.getItemCount() == 2);
        List<String> newest = Phone.texts(row(tasks, 0));
        assertEquals(Arrays.asList("The second scan is the newest of them all", "just now"), newest);
        assertEquals(R.drawable.ic_text_dkgray, shadowOf(((ImageView) row(tasks, 0).findViewById(R.id.ivDescription)).getDrawable()).getCreatedFromResId());
        // The scan is still running: its bar shows its progress until the poller reads 100.
        ProgressBar running = (ProgressBar) row(tasks, 0).findViewById(R.id.pbTask);
        assertEquals(View.VISIBLE, running.getVisibility());
        assertTrue(String.valueOf(running.getProgress()), running.getProgress() < 100);
        // The row is fetched anew on each check, since a rebound position may be shown by a
        // different view.
        Phone.waitFor(() -> ((ProgressBar) row(tasks, 0).findViewById(R.id.pbTask)).getProgress() == 100);
        assertEquals(View.INVISIBLE, row(tasks, 0).findViewById(R.id.pbTask).getVisibility());

        row(tasks, 0).performClick();
        Intent results = shadowOf(tasks).getNextStartedActivity();
        assertEquals(ResultsActivity.class.getName(), results.getComponent().getClassName());
        assertEquals(second.getPID(), ((ObvotraProcess) results.getSerializableExtra("Process")).getPID());

        swipe(tasks, 0);
        assertEquals(View.VISIBLE, row(tasks, 0).findViewById(R.id.llUndo).getVisibility());
        row(tasks, 0).findViewById(R.id.llUndo).performClick();
        assertEquals(View.GONE, row(tasks, 0).findViewById(R.id.llUndo).getVisibility());
        // Four simulated seconds let any delayed removal run; a count of two shows that the undo
        // cancelled it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(2, tasks.mAdapter.getItemCount());

        // Swipes position 0 twice: after the first removal the other scan moves up to that
        // position.
        for (int i = 0; i < 2; i++) {
            swipe(tasks, 0);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        }
        // Deletion must reach the cloud too: waits until the account lists no processes.
        Phone.waitFor(() -> cloud.getProcesses().length == 0);
        assertTrue(Phone.texts(tasks).contains("No recent tasks"));
    }
}
