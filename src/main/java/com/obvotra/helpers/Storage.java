/*
 * Checks free space on external storage and, when it is under 3 MB, blocks the user with a
 * non-cancelable dialog whose only button relaunches the app.
 */
package com.obvotra.helpers;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.StatFs;
import android.support.v7.app.AlertDialog;

import com.obvotra.R;

public class Storage
{
    /**
     * Retrieve free space on the external storage.
     *
     * @return free space in megabytes.
     */
    public static float megabytesAvailable()
    {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        // Both factors are widened to long before multiplying so large volumes cannot overflow
        // int. For example, 4096-byte blocks times 1,000,000 blocks gives about 4.1e9 bytes.
        long bytesAvailable = (long) stat.getBlockSize() * (long) stat.getAvailableBlocks();
        // 1048576 is 1024*1024 bytes per megabyte, so 4,194,304 bytes gives 4.0.
        return bytesAvailable / (1048576.0f);
    }

    /**
     * Always returns null, since the Void return type carries no value. The dialog appears only
     * below 3 MB, and the reload button is its only way out.
     */
    public static Void enoughSpaceOrReload(final Activity activity)
    {
        if (Storage.megabytesAvailable() < 3)
        {

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(R.string.storage_not_enough_space)
                    .setTitle(R.string.dialog_storage_problem_title)
                    .setCancelable(false);

            builder.setPositiveButton(R.string.reload_app, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    // FLAG_ACTIVITY_CLEAR_TOP clears any activities above an existing instance of
                    // the launch activity instead of stacking a new one on top.
                    Intent i = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    activity.startActivity(i);
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
        return null;
    }
}
