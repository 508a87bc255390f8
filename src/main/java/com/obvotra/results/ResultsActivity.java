/*
 * Shows the matches found by an ObvotraProcess passed in the launching intent, keeping only those
 * that pass the minimum percent and copied-word preferences. onCreate reads the process and starts
 * GetTask, which fetches the results found so far, polls progress every two seconds until it
 * reaches 100, then fetches the final set and adds it in onPostExecute. While the activity is
 * resumed, a broadcast receiver also adds results pushed for the same PID. Every result reaches
 * the list through mAdapter.add with the current thresholds. Once the adapter holds items, the
 * options menu builds a text summary for sharing and can write all results to a timestamped text
 * file on external storage.
 */
package com.obvotra.results;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.obvotra.R;
import com.obvotra.asynctasks.AsyncTasksHelper;
import com.obvotra.asynctasks.Exceptions;
import com.obvotra.customviews.ErrorView;
import com.obvotra.gcm.GCMClientManager;
import com.obvotra.helpers.ActivityUtils;
import com.obvotra.helpers.AppRater;
import com.obvotra.helpers.FileHelpers;
import com.obvotra.helpers.HelperMethods;
import com.obvotra.helpers.Network;
import com.obvotra.helpers.Permissions;
import com.obvotra.helpers.SnackBarCreator;
import com.obvotra.helpers.WrappedLinearLayoutManager;
import com.google.firebase.analytics.FirebaseAnalytics;

import obvotra.sdk.api.ObvotraProcess;
import obvotra.sdk.api.exceptions.CommandFailedException;
import obvotra.sdk.api.exceptions.SecurityTokenException;
import obvotra.sdk.api.models.ResultRecord;

import it.sephiroth.android.library.tooltip.Tooltip;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

public class ResultsActivity extends AppCompatActivity {

    /**
     * Assigned only when the recycler view is found in onCreate, yet the receiver, the options
     * menu and GetTask all dereference it.
     */
    ResultAdapter mAdapter;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Package name used twice: it pins the share intent to one app, and it decides whether that
     * share item is visible.
     */
    final String WHATSAPP_APP = "com.whatsapp";

    /**
     * These stay 0 until prefMinimums runs at the end of onCreate. They are passed with every add,
     * so the adapter and the receiver filter with the same values.
     */
    Integer prefMinPercents = 0, prefMinCopiedWords = 0;
    /**
     * A deserialized copy of the intent's "Process" extra. Its PID, custom fields, results and
     * progress drive the whole screen.
     */
    ObvotraProcess process;

    /**
     * Registered in onResume and unregistered in onPause, so pushed results arrive only while the
     * activity is in the foreground.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // PIDs are compared as strings, and broadcasts for other processes are ignored. A
            // broadcast with no PID extra gives null here and so never matches.
            if (process.getPID().toString().equals(intent.getStringExtra("PID"))) {
                // Missing extras default to 0, so a broadcast without counts cannot pass the
                // strict threshold check below.
                Integer percents = intent.getIntExtra("percents", 0);
                Integer numOfCopiedWords = intent.getIntExtra("numberOfCopiedWords", 0);
                String compareUrl = intent.getStringExtra("CompareUrl");

                // If results are above the minimum settings
                if (prefMinCopiedWords < numOfCopiedWords && prefMinPercents < percents) {

                    String url = intent.getStringExtra("url");

                    // Create result record for the new result
                    final ResultRecord result = new ResultRecord(
                            url,
                            percents,
                            numOfCopiedWords,
                            compareUrl, //embeded compare url
                            "",
                            "",
                            "",
                            ""
                    );

                    // The Handler post queues the add behind the messages already pending on the
                    // main thread, rather than running it inside this runOnUiThread call.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new Handler().post(new Runnable() {
                                @Override
                                public void run() {
                                    // Add the result to the adapter
                                    mAdapter.add(result, prefMinPercents, prefMinCopiedWords);
                                }
                            });
                        }
                    });
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_results);
        ActivityUtils.setToolbar(this);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Keeps the display awake while this activity is shown, so progress polling and pushed
        // results stay visible without touching the screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        //Show an error if real time results are not available
        if (getIntent().hasExtra("RealTimeResultsProblem") && getIntent().getBooleanExtra("RealTimeResultsProblem", false)) {
            SnackBarCreator.createError(R.id.llResults, this, getString(R.string.real_time_results_not_available));
        }

        //Initialize the process
        process = (ObvotraProcess) getIntent().getSerializableExtra("Process");

        //Get the custom fields that was sent with the process
        String summary = (String) process.getCustomFields().get("introduction");
        // Both values come from the process's custom fields map under the keys "introduction" and
        // "type". Either may be null if the key is absent.
        final String type = (String) process.getCustomFields().get("type");

        //Show the introduction in the summary view
        final TextView tvSummary = (TextView) findViewById(R.id.tvSummary);
        if (tvSummary != null)
            tvSummary.setText(summary);

        // Only the types "Url" and "FreeText" get a click action. Any other type, or none, leaves
        // the summary inert.
        if (type != null) {
            setSummaryOnClickListeners(type, summary, tvSummary);
        }

        //Get the recycler view
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        // The adapter, the result loading and the progress polling are all set up only when this
        // view exists.
        if (recyclerView != null) {
            // Tells the RecyclerView that adapter changes do not alter its own size, so adds do
            // not force a full relayout.
            recyclerView.setHasFixedSize(true);

            // GetTask runs on the thread pool executor from HONEYCOMB on. Its long polling loop
            // would otherwise occupy the default serial executor and hold back other AsyncTasks.
            WrappedLinearLayoutManager layoutManager = new WrappedLinearLayoutManager(this);
            recyclerView.setLayoutManager(layoutManager);

            // Create result adapter
            mAdapter = new ResultAdapter(this, process);
            //set the adapter
            recyclerView.setAdapter(mAdapter);

            //Create an async task to get the results
            GetTask getTask = new GetTask();
            //Start the task
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                getTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            else
                getTask.execute();
        }

        //Register the device to get real time results
        GCMClientManager.GCMRegister(this);

        // This is called after GetTask starts, but it still runs before any add. The task hands
        // every add to the main thread, which is busy with onCreate until it returns.
        prefMinimums();
    }

    private void setSummaryOnClickListeners(String type, final String summary, final TextView tvSummary) {

        if (type.equals("Url")) {
            tvSummary.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse("http://" + summary));
                    startActivity(i);
                }
            });
        } else if (type.equals("FreeText")) {
            tvSummary.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    //If tool tip is smaller than 75 chars, add ellipses to prevent it from being displayed in a weird way
                    String tipText = summary;
                    // A 40-character summary becomes 43 characters with the ellipsis, while one of
                    // 75 or more characters is shown unchanged.
                    if (summary.length() < 75)
                        tipText = tipText + "...";

                    // Id 101 identifies this tooltip to the library. It closes on a touch inside
                    // or outside it, or after 3000 ms, and shows after a 300 ms delay.
                    Tooltip.make(ResultsActivity.this,
                            new Tooltip.Builder(101)
                                    .anchor(tvSummary, Tooltip.Gravity.BOTTOM)
                                    .closePolicy(new Tooltip.ClosePolicy()
                                            .insidePolicy(true, false)
                                            .outsidePolicy(true, false), 3000)
                                    .activateDelay(1200)
                                    .showDelay(300)
                                    .withStyleId(R.style.ToolTipLayoutCustomStyle)
                                    .text(tipText)
                                    .maxWidth(1000)
                                    .withArrow(true)
                                    .build()
                    ).show();
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, not only the first, so the check repeats whenever the user returns
        // to this screen.
        ActivityUtils.checksVerifiedOrReload(this, R.id.llResults, mFirebaseAnalytics);

        //Register the broadcast receiver
        registerReceiver(mMessageReceiver, new IntentFilter("unique_name"));
    }

    @Override
    protected void onPause() {
        super.onPause();

        //unregister the broadcast receiver
        unregisterReceiver(mMessageReceiver);
    }

    /**
     * The preferences are stored as strings, so they are parsed here. A missing key gives "0". A
     * value that does not parse, such as "abc", leaves the field at its previous value, initially
     * 0, and prints a message. For example, "15" sets the minimum to 15.
     */
    public void prefMinimums() {
        //load min percentage and min number of words for displaying results
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        try {
            prefMinPercents = Integer.parseInt(sharedPrefs.getString("min_num_of_percents", "0"));
        } catch (NumberFormatException e) {
            System.out.println("Could not parse minimum percents preference" + e);
        }
        try {
            prefMinCopiedWords = Integer.parseInt(sharedPrefs.getString("min_num_of_words", "0"));
        } catch (NumberFormatException e) {
            System.out.println("Could not parse minimum copied words preference " + e);
        }
    }

    /**
     * Builds the Obvotra directory and then its exported-results subdirectory on external storage.
     * If either cannot be created, the method returns without writing a file or showing any
     * message.
     */
    public void exportResults(List<ResultRecord> results, View view) {

        Boolean directoryCreated = false;
        File directory = new File(Environment.getExternalStorageDirectory(), "Obvotra");
        //Creates a Obvotra directory if it does not exists
        if (directory.exists() || directory.mkdirs())
            directoryCreated = true;

        if (directoryCreated) {
            File exportedResultsDir = new File(Environment.getExternalStorageDirectory() + "/Obvotra", getString(R.string.directory_exported_results));

            //Creates a Obvotra Exported Results directory if not exists
            directoryCreated = exportedResultsDir.exists() || exportedResultsDir.mkdirs();
        }

        //Save the files in a directory
        if (directoryCreated) {

            // Rebuilds as a string the same path that exportedResultsDir checked above.
            final String sdCardPathName = Environment.getExternalStorageDirectory() + "/Obvotra/" + getString(R.string.directory_exported_results);
            // The timestamp has second resolution. Two exports in the same second get the same
            // name, and FileWriter truncates the existing file, so the later export replaces the
            // earlier one.
            final DateFormat dateFormatter = new SimpleDateFormat("dd-MM-yyyy_HH-mm-ss", Locale.getDefault());
            String timeStamp = dateFormatter.format(new Date());

            final File file = new File(sdCardPathName, getString(R.string.exported_results_file_name, timeStamp) + ".txt");
            // The writer is closed also when writing fails.
            try (FileWriter writer = new FileWriter(file)) {

                // The header starts with a line break, then gives the scan label and the total
                // result count, followed by a blank line. Unlike the share text, the file has no
                // cap of 30 results.
                writer.append(System.getProperty("line.separator") + getString(R.string.export_obvotra_scan) + " - " + results.size() + " " + getString(R.string.export_results) + System.getProperty("line.separator") + System.getProperty("line.separator"));
                // Each result becomes a block numbered from 1, with its comparison URL,
                // copied-word count and percent, followed by a blank line.
                for (int i = 0; i < results.size(); i++) {
                    writer.append(getString(R.string.export_result_num) + " " + (i + 1) + "#:" + System.getProperty("line.separator"));
                    writer.append(results.get(i).getEmbededComparison() + System.getProperty("line.separator"));
                    Integer copiedWords = results.get(i).getNumberOfCopiedWords();
                    writer.append(getString(R.string.export_copied_words) + " " + copiedWords.toString() + System.getProperty("line.separator"));
                    Integer percents = results.get(i).getPercents();
                    writer.append(getString(R.string.export_percents) + " " + percents.toString() + "%" + System.getProperty("line.separator") + System.getProperty("line.separator"));
                }

                // The content is fully written to disk before the snackbar below offers to open
                // the file.
                writer.flush();
                writer.close();

                // Opening is deferred until the user taps the snackbar action. An IOException from
                // FileHelpers.openFile becomes a toast instead of propagating.
                View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            FileHelpers.openFile(ResultsActivity.this, file, mFirebaseAnalytics);
                        } catch (IOException e) {
                            Toast.makeText(ResultsActivity.this, getString(R.string.failed_opening_file), Toast.LENGTH_LONG).show();
                        }
                    }
                };

                //Create a snack bar
                Snackbar
                        .make(view, getString(R.string.results_exported), Snackbar.LENGTH_LONG)
                        .setAction(getString(R.string.btn_open_caps), listener)
                        .show();

            } catch (IOException e) {
                // Any failure while creating or writing the file lands here. The file may then be
                // missing or only partly written.
                e.printStackTrace();
                Snackbar.make(view, getString(R.string.failed_exporting), Snackbar.LENGTH_LONG).show();
            }
        }
    }

    /**
     * The share text is assembled before the switch, so it is built for every menu item, including
     * home. With an empty adapter it stays empty.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        StringBuilder buffer = new StringBuilder();
        // Caps the shared text at 30 results. For example, 45 results give a limit notice plus
        // results 1 to 30, while 12 results give all 12.
        Integer maxResultToExport = 30;

        //Exporter data
        if (mAdapter.getItemCount() != 0) {
            // The header states the full adapter count even when only the first 30 results follow.
            buffer.append(getString(R.string.export_obvotra_scan) + System.getProperty("line.separator")
                    + getString(R.string.export_found) + " " + mAdapter.getItemCount() + " " + getString(R.string.export_results) + System.getProperty("line.separator") + System.getProperty("line.separator"));

            // If the number of results is above what can be exported
            if (mAdapter.getItemCount() > maxResultToExport) {
                // The notice string is formatted with the cap, so it reports 30.
                buffer.append(getString(R.string.export_above_limit, maxResultToExport));
                for (int i = 0; i < maxResultToExport; i++) {

                    buffer.append(getString(R.string.export_result_num) + " " + (i + 1) + "#:" + System.getProperty("line.separator"));
                    buffer.append(mAdapter.results.get(i).getEmbededComparison() + System.getProperty("line.separator"));
                    Integer copiedWords = mAdapter.results.get(i).getNumberOfCopiedWords();
                    buffer.append(getString(R.string.export_copied_words) + " " + copiedWords.toString() + System.getProperty("line.separator"));
                    Integer percents = mAdapter.results.get(i).getPercents();
                    buffer.append(getString(R.string.export_percents) + " " + percents.toString() + "%" + System.getProperty("line.separator") + System.getProperty("line.separator"));
                }
            }
                // Add all the results
            else {
                // Same per-result block as in the capped branch, but it iterates the whole results
                // list.
                for (int i = 0; i < mAdapter.results.size(); i++) {
                    buffer.append(getString(R.string.export_result_num) + " " + (i + 1) + "#:" + System.getProperty("line.separator"));
                    buffer.append(mAdapter.results.get(i).getEmbededComparison() + System.getProperty("line.separator"));
                    Integer copiedWords = mAdapter.results.get(i).getNumberOfCopiedWords();
                    buffer.append(getString(R.string.export_copied_words) + " " + copiedWords.toString() + System.getProperty("line.separator"));
                    Integer percents = mAdapter.results.get(i).getPercents();
                    buffer.append(getString(R.string.export_percents) + " " + percents.toString() + "%" + System.getProperty("line.separator") + System.getProperty("line.separator"));
                }
            }
        }

        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar's up button just closes this screen.
                finish();
                return true;

            // Share results from WhatsApp
            case R.id.whatsapp_share:

                // All three actions log the same "share" event, and only the content type tells
                // them apart.
                Bundle bundle2 = new Bundle();
                bundle2.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Share Whatsapp");
                mFirebaseAnalytics.logEvent("share", bundle2);

                Intent whatsappIntent = new Intent();
                whatsappIntent.setAction(Intent.ACTION_SEND);
                whatsappIntent.putExtra(Intent.EXTRA_TEXT, buffer.toString());
                whatsappIntent.setType("text/plain");
                // Restricts the intent to that one package. onCreateOptionsMenu hides this item
                // when the package is not installed.
                whatsappIntent.setPackage(WHATSAPP_APP);
                startActivity(whatsappIntent);
                return true;

            // Export results to file
            case R.id.export_results:

                Bundle bundle3 = new Bundle();
                bundle3.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Export Results");
                mFirebaseAnalytics.logEvent("share", bundle3);

                // Verify permissions for Android 6.0
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                    // From Android 6.0, storage access needs a runtime grant. When it is missing,
                    // the dialog's OK starts the permission request and this tap ends without
                    // exporting, so the user must choose export again once access is granted.
                    if (!Permissions.isStorageOperationsAvailable(this)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(getString(R.string.dialog_storage_permissions));

                        builder.setMessage(getString(R.string.storage_permissions))
                                .setCancelable(true)
                                // On OK Click
                                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog, final int id) {
                                        Permissions.verifyStoragePermissions(ResultsActivity.this);
                                    }
                                })
                                // On Cancel Click
                                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog, final int id) {
                                        dialog.cancel();
                                    }
                                });
                        AlertDialog alert = builder.create();
                        alert.show();
                    } else {
                        // Exports the full adapter list and anchors the snackbars on the llResults
                        // layout.
                        exportResults(mAdapter.results, findViewById(R.id.llResults));
                    }

                } else {
                    // Below Android 6.0, storage permissions are granted at install, so the export
                    // runs directly.
                    exportResults(mAdapter.results, findViewById(R.id.llResults));
                }
                return true;

            // Regular share - allow user to choose app.
            case R.id.share:

                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Share Results");
                mFirebaseAnalytics.logEvent("share", bundle);

                // No explicit chooser is created; the system resolves which app handles the
                // plain-text send.
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, buffer.toString());
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        if (mAdapter.getItemCount() > 0) {
            getMenuInflater().inflate(R.menu.menu_results, menu);

            //Set WhatsApp button visibility
            menu.findItem(R.id.whatsapp_share).setVisible(HelperMethods.appInstalledOrNot(this, WHATSAPP_APP));
        }
        return true;
    }

    /**
     * Works in two phases. It first loads the results found so far and adds them through the main
     * thread, then polls progress until it reaches 100 and returns the final result set to
     * onPostExecute.
     */
    public class GetTask extends AsyncTask<Void, Void, ResultRecord[]> {

        /**
         * Null until the first successful getCurrentProgress call. The runnables posted to the
         * main thread read it when they run.
         */
        private Integer currentProgress; // Holds the current progress of the scan

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected ResultRecord[] doInBackground(Void... param) {
            // Phase one passes the ConnectionProblems set and the default retry count and sleep
            // time to AsyncTasksHelper.retry. The call result reports whether the fetch completed.
            try {
                //Retry fetching the results on connection problems
                boolean success = AsyncTasksHelper.retry(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Get the results
                            final ResultRecord[] resultRecords = process.GetResults();

                            //When the records are returned, show them
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    new Handler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            for (ResultRecord resultRecord : resultRecords) {

                                                mAdapter.add(resultRecord, prefMinPercents, prefMinCopiedWords);
                                            }
                                        }
                                    });
                                }
                            });

                        } catch (CommandFailedException e) {
                            // Command and token failures are handled here and not rethrown, so
                            // retry treats this attempt as finished.
                            new Exceptions().catchCommandFailedException(ResultsActivity.this, e, mFirebaseAnalytics, true, null);
                        } catch (SecurityTokenException e) {
                            new Exceptions().catchSecurityTokenException(ResultsActivity.this, e);
                        }
                    }
                }, AsyncTasksHelper.ConnectionProblems, AsyncTasksHelper.DEFAULT_MAX_RETRIES, AsyncTasksHelper.DEFAULT_SLEEP_TIME);

                // A false result leads to a network check or reload, run on the main thread
                // because it touches the activity.
                if (!success) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Network.availableOrReload(ResultsActivity.this);
                        }
                    });
                }
            } catch (Throwable e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Network.availableOrReload(ResultsActivity.this);
                    }
                });

                new Exceptions().trackEvent(ResultsActivity.this, e, "Throwable thrown while performing internet operation", mFirebaseAnalytics);
            }

            //Status
            Boolean inProgress = true;
            //Previous progress
            Integer oldProgress = -1;
            //For fetching results at the end
            ResultRecord[] results = {};

            // Check if the scan has ended updating every two seconds
            while (inProgress) {

                // oldProgress starts at -1, so the first successful read, even 0, counts as a
                // change. If getCurrentProgress throws, currentProgress keeps its last value, so
                // no UI update follows. The loop ends only after a read returns 100.
                if (currentProgress != null) {
                    oldProgress = currentProgress;
                }
                try {
                    currentProgress = process.getCurrentProgress();

                } catch (Throwable e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Network.availableOrReload(ResultsActivity.this);
                        }
                    });
                }

                // If progress is not null and has changed, update the progress bar
                if (currentProgress != null && !oldProgress.equals(currentProgress)) {
                    // Views refresh only on change. For example, the readings 40, 40 and 55 update
                    // the views at the first 40 and at 55.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // Update the progress bar
                            RoundCornerProgressBar progressBar = (RoundCornerProgressBar) findViewById(R.id.progress);
                            progressBar.setProgress(currentProgress.floatValue());

                            //Set progress text view
                            TextView tvProgress = (TextView) findViewById(R.id.tvProgress);
                            // The format yields text such as "55%", and the doubled percent sign
                            // produces a literal percent sign.
                            tvProgress.setText(String.format(Locale.getDefault(), "%1$s%%", currentProgress.toString()));

                            FrameLayout flProgress = (FrameLayout) findViewById(R.id.flProgress);
                            TextView tvResultsCount = (TextView) findViewById(R.id.tvResultsCount);

                            //Update views visibility
                            if (currentProgress == 100) {
                                // At 100, the progress frame gives way to the count view. The
                                // count is filled only if results already exist, and onPostExecute
                                // sets the final text.
                                flProgress.setVisibility(View.GONE);
                                tvResultsCount.setVisibility(View.VISIBLE);

                                if (mAdapter.getItemCount() != 0)
                                    tvResultsCount.setText(getString(R.string.results_count, mAdapter.getItemCount()));

                            } else {
                                flProgress.setVisibility(View.VISIBLE);
                                tvResultsCount.setVisibility(View.GONE);
                            }
                        }
                    });
                }

                //When progress is 100% stop the loop and get results
                if (currentProgress != null && currentProgress == 100) {

                    // Clearing the flag skips the sleep below and ends the loop after this pass.
                    inProgress = false;

                    //GET all results
                    try {
                        // Command and token failures are handled inside the Callable, which then
                        // returns an empty array, so retry still gets a value and the task returns
                        // no final results.
                        final Callable<ResultRecord[]> fnResults = new Callable<ResultRecord[]>() {
                            @Override
                            public ResultRecord[] call() {
                                try {
                                    return process.GetResults();
                                } catch (CommandFailedException e) {
                                    new Exceptions().catchCommandFailedException(ResultsActivity.this, e, mFirebaseAnalytics, true, null);
                                } catch (SecurityTokenException e) {
                                    new Exceptions().catchSecurityTokenException(ResultsActivity.this, e);
                                }

                                return new ResultRecord[]{};
                            }
                        };
                        //Try 3 times to get the results
                        results = AsyncTasksHelper.retry(fnResults, AsyncTasksHelper.ConnectionProblems, AsyncTasksHelper.DEFAULT_MAX_RETRIES, AsyncTasksHelper.DEFAULT_SLEEP_TIME);

                        if (results != null)
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Network.availableOrReload(ResultsActivity.this);
                                }
                            });
                    } catch (Throwable e) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Network.availableOrReload(ResultsActivity.this);
                            }
                        });

                        // Final-fetch failures are logged to analytics, and the task returns the
                        // empty initial array.
                        new Exceptions().trackEvent(ResultsActivity.this, e, "Throwable thrown while performing internet operation", mFirebaseAnalytics);
                    }
                }

                // Wait two seconds before checking progress again - if not finished yet
                if (inProgress) {
                    try {
                        // Sets the polling interval: one progress request every two seconds until
                        // completion.
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        // An interruption only logs, using the exception text as the tag, and
                        // polling continues with the next request.
                        Log.e(e.toString(), e.getMessage());
                    }
                }
            }
            return results;
        }

        /**
         * Runs on the main thread. It refreshes the menu so that share and export appear once the
         * adapter has items, then adds the final results with the same thresholds as every other
         * add.
         */
        @Override
        protected void onPostExecute(ResultRecord[] results) {

            // Change the option menu to show the export buttons
            invalidateOptionsMenu();

            TextView tvResultsCount = (TextView) findViewById(R.id.tvResultsCount);

            // Add the fetched results
            for (ResultRecord resultRecord : results) {
                mAdapter.add(resultRecord, prefMinPercents, prefMinCopiedWords);
            }

            // If no results were found, show no results card
            if (mAdapter.getItemCount() == 0) {
                tvResultsCount.setText(getString(R.string.no_results));
                //Hide the RecyclerView
                findViewById(R.id.recyclerView).setVisibility(View.GONE);

                //Create an error view
                ErrorView.Create(ResultsActivity.this, (LinearLayout) findViewById(R.id.llErrorView), R.drawable.cloud, getString(R.string.no_results_found));

            } else if (mAdapter.getItemCount() == 1) {
                tvResultsCount.setText(getString(R.string.one_result));

                //Launch the rater request if conditions match
                AppRater.app_launched(ResultsActivity.this);
            } else {
                //Launch the rater request if conditions match
                AppRater.app_launched(ResultsActivity.this);

                // Else - show amount of results
                tvResultsCount.setText(getString(R.string.results_count, mAdapter.getItemCount()));
            }
        }
    }
}
