/*
 * Runs a background Init refresh when a stored expiry time has passed or is missing, then opens
 * MainActivity after a one-second delay. That step requires Google Play services, and on Android M
 * and later it also requires storage read and write permissions. A missing permission triggers a
 * runtime request whose result arrives in onRequestPermissionsResult. That method either continues
 * to MainActivity or shows a non-cancelable reload dialog. A user-resolvable Play services error
 * shows the library's dialog instead, and cancelling or dismissing that dialog finishes the
 * activity.
 */
package com.obvotra.main;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;

import com.obvotra.R;
import com.obvotra.asynctasks.Init;
import com.obvotra.helpers.Network;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class SplashScreen extends AppCompatActivity
{
    /**
     * Request code that onRequestPermissionsResult matches to recognize this permission prompt.
     */
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    /**
     * Order matters, because onRequestPermissionsResult checks grantResults[0] and grantResults[1]
     * against these two entries.
     */
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    /**
     * Request code passed to getErrorDialog for the resolution flow.
     */
    private final int GOOGLE_PLAY_SERVICES_UPDATE = 88;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Delay in milliseconds before opening MainActivity, used by all three delayed-start paths.
     */
    Integer SPLASH_TIME_OUT = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // Must be set before init(), which passes this instance to Init.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        //Network
        Network.availableOrReload(this);

        //Init
        init();

        //Google play service
        if (isGooglePlayServicesAvailable(this))
        {
            // Runtime permission checks apply only from Android M; older versions go straight to
            // the delayed start.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) &&
                        (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED))
                {
                    //Sleep
                    new Handler().postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Intent startIntent = new Intent(SplashScreen.this, MainActivity.class);
                            startActivity(startIntent);
                            // finish removes the splash from the back stack, so pressing Back in
                            // MainActivity does not return here.
                            finish();
                        }
                    }, SPLASH_TIME_OUT);
                } else
                {
                    // Reached only when at least one permission is missing, so this always issues
                    // a request, and the flow continues in onRequestPermissionsResult.
                    verifyStoragePermissions(this);
                }
            } else
            {
                //Sleep
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Intent startIntent = new Intent(SplashScreen.this, MainActivity.class);
                        startActivity(startIntent);
                        finish();
                    }
                }, SPLASH_TIME_OUT);
            }

        }
    }

    /**
     * Runs Init unless the stored expiry parses and still lies in the future; an empty or
     * unparseable value counts as expired. For example, an expiry one hour ahead skips Init, while
     * one a minute ago or an empty string runs it.
     */
    private void init()
    {
        SharedPreferences sharedPref = this.getSharedPreferences("Init", Context.MODE_PRIVATE);
        String sExpiredDate = sharedPref.getString("ExpiredDate", "");
        // Parsing uses the default locale, so the stored string must match this MM/dd/yyyy
        // HH:mm:ss shape to parse.
        DateFormat df = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.getDefault());
        if (!sExpiredDate.equals(""))
        {
            try
            {
                Date expiredDate = df.parse(sExpiredDate);
                // An expiry equal to the current instant is not before it, so Init is skipped in
                // that case.
                if (expiredDate.before(Calendar.getInstance().getTime()))
                {
                    Init init = new Init(this, this.mFirebaseAnalytics, false);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                        init.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    else
                        init.execute();
                }
            } catch (ParseException e)
            {
                Init init = new Init(this, this.mFirebaseAnalytics, false);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    init.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                else
                    init.execute();
            }
        } else
        {
            Init init = new Init(this, this.mFirebaseAnalytics, false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                init.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            else
                init.execute();
        }
    }

    /**
     * Requests both permissions together even if only one is missing, and does nothing when both
     * are granted.
     */
    public static void verifyStoragePermissions(Activity activity)
    {
        // Check if we have read and write permission
        int permissionRR = ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE);
        int permissionWR = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionRR != PackageManager.PERMISSION_GRANTED || permissionWR != PackageManager.PERMISSION_GRANTED)
        {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(activity, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
        }
    }

    /**
     * Returns true on success, and also when building or showing the resolution dialog throws. It
     * returns false once the dialog is shown or when the error cannot be resolved by the user,
     * which stops onCreate from navigating.
     */
    public boolean isGooglePlayServicesAvailable(Activity activity)
    {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int status = googleApiAvailability.isGooglePlayServicesAvailable(activity);
        if (status != ConnectionResult.SUCCESS)
        {
            if (googleApiAvailability.isUserResolvableError(status))
            {
                try
                {
                    Dialog dialog = googleApiAvailability.getErrorDialog(this, status, GOOGLE_PLAY_SERVICES_UPDATE,
                            new DialogInterface.OnCancelListener()
                            {
                                @Override
                                public void onCancel(DialogInterface dialog)
                                {
                                    finish();
                                }
                            });

                    // Any dismissal finishes the splash, so this screen closes rather than
                    // continuing to MainActivity.
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
                    {
                        @Override
                        public void onDismiss(DialogInterface dialog)
                        {
                            finish();
                        }
                    });

                    dialog.show();
                } catch (WindowManager.BadTokenException e)
                {
                    // Here the window could not host the dialog, and the code proceeds as if Play
                    // services were available.
                    return true;
                } catch (Exception e)
                {
                    return true;
                }
            }
            return false;
        } else
        {
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_EXTERNAL_STORAGE:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length >= 2
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED)
                {
                    //Sleep
                    new Handler().postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Intent startIntent = new Intent(SplashScreen.this, MainActivity.class);
                            startActivity(startIntent);
                            finish();
                        }
                    }, SPLASH_TIME_OUT);
                } else
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(R.string.dialog_permissions_not_granted)
                            .setTitle(R.string.dialog_title_permissions_not_granted)
                            .setCancelable(false);

                    builder.setPositiveButton(R.string.reload_app, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            // Relaunching through the package's launch intent reruns startup from
                            // the launcher activity.
                            Intent i = SplashScreen.this.getPackageManager().getLaunchIntentForPackage(SplashScreen.this.getPackageName());
                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            SplashScreen.this.startActivity(i);
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
                return;
            }
            default:
                break;
        }
    }
}
