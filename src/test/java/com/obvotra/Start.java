/*
 * Builds SplashScreen from a launcher intent and advances the paused main looper two simulated
 * seconds so its delayed work runs. It then builds MainActivity from the intent SplashScreen
 * started and prints the texts, the tab count and any open dialog. Phone.setUp runs before any
 * activity is built.
 */
package com.obvotra;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.LinearLayout;

import com.astuetz.PagerSlidingTabStrip;
import com.obvotra.main.MainActivity;
import com.obvotra.main.SplashScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android does: the launcher's intent opens SplashScreen, its delay passes and
 * the activity it starts is opened. Prints the screen reached. Run by the README's start command,
 * not by the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Phone.setUp();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, launch).setup().get();
        // If nothing is started within these two simulated seconds, next is null and the print
        // below throws a NullPointerException.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent next = shadowOf(splash).getNextStartedActivity();
        System.out.println("Splash screen opened " + next.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Screen: " + main.getClass().getSimpleName());
        System.out.println("Texts: " + Phone.texts(main));
        // Relies on the layout: the app bar's second child must be the tab strip and that strip's
        // first child the row of tabs, or a cast fails.
        LinearLayout tabs = (LinearLayout) ((PagerSlidingTabStrip) ((LinearLayout) main.findViewById(R.id.main_app_bar_layout)).getChildAt(1)).getChildAt(0);
        System.out.println("Tabs: " + tabs.getChildCount());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing())
            System.out.println("Dialog: " + Phone.texts(dialog.getWindow().getDecorView()));
    }
}
