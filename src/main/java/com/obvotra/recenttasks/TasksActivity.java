/*
 * Shows the signed-in user's processes from the Obvotra cloud as a list with progress bars,
 * swipe-to-delete with a timed undo, and handling for in-app purchase results. onCreate builds the
 * list and posts the first load, which GetTasksArray fetches on a worker thread and hands to the
 * adapter in onPostExecute. When any task is below 100 percent, GetTasksProgress then polls each
 * unfinished task and posts row updates back to the main thread. The fields tasks, progresses and
 * tasksPendingRemoval are shared by the adapter, both background tasks and onDestroy, with
 * progresses also serving as the lock that guards row removal against the poller. The billing
 * service is bound in onResume and unbound in onPause and onDestroy.
 */
package com.obvotra.recenttasks;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.obvotra.R;
import com.obvotra.account.BuyCreditsDialog;
import com.obvotra.asynctasks.AsyncTasksHelper;
import com.obvotra.asynctasks.DeleteTask;
import com.obvotra.asynctasks.Exceptions;
import com.obvotra.asynctasks.OpenCreditsDialog;
import com.obvotra.customviews.ErrorView;
import com.obvotra.helpers.ActivityUtils;
import com.obvotra.helpers.Dialogs;
import com.obvotra.helpers.HelperMethods;
import com.obvotra.helpers.LoginTokenHelpers;
import com.obvotra.helpers.Network;
import com.obvotra.helpers.Resources;
import com.obvotra.helpers.SnackBarCreator;
import com.obvotra.helpers.Transaction;
import com.obvotra.results.EducationReport;
import com.obvotra.results.ResultsActivity;
import com.obvotra.settings.UserType;
import com.obvotra.timeago.PrettyTime;
import com.google.firebase.analytics.FirebaseAnalytics;

import obvotra.sdk.api.ObvotraProcess;
import obvotra.sdk.api.eProduct;
import obvotra.sdk.api.exceptions.CommandFailedException;
import obvotra.sdk.api.exceptions.SecurityTokenException;
import obvotra.sdk.api.models.LoginToken;
import obvotra.sdk.mobile.ObvotraCloudForMobile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * A pull-to-refresh gesture calls onRefresh, which reloads through the same refreshRecyclerView
 * path as the first load in onCreate.
 */
public class TasksActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Its spinner is turned on by the runnable posted in onCreate, and GetTasksArray.onPostExecute
     * both turns it off and disables the pull gesture.
     */
    SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Set by mServiceConn when the billing binder connects and cleared on disconnect, so it is
     * null until then; it is passed as is to OpenCreditsDialog and BuyCreditsDialog.
     */
    IInAppBillingService mService;
    /**
     * Index-aligned with tasks: progresses.get(i) is the progress of tasks.get(i). remove() and
     * GetTasksProgress also synchronize on this list object to keep both lists shifting together.
     */
    List<Integer> progresses;
    MainAdapter mAdapter;
    RecyclerView mRecyclerView;
    /**
     * The rows the adapter shows; GetTasksArray.onPostExecute replaces the whole list when a load
     * returns a non-null result.
     */
    List<ObvotraProcess> tasks;
    /**
     * Tasks swiped away but still inside the undo window; while listed here they stay in tasks and
     * are drawn as undo rows.
     */
    List<ObvotraProcess> tasksPendingRemoval;
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Bound through ActivityUtils.bindToGooglePlayServices in onResume; these callbacks are the
     * only place mService is assigned.
     */
    ServiceConnection mServiceConn = new ServiceConnection()
    {
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            mService = null;
            System.out.println("Service Disconnected!");
        }
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // Wraps the raw binder in the AIDL proxy so billing calls can be made on it.
            mService = IInAppBillingService.Stub.asInterface(service);
            System.out.println("Service Bound!");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tasks);

        ActivityUtils.setToolbar(this);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        ActivityUtils.checksVerifiedOrReload(this, R.id.llTasks, mFirebaseAnalytics);

        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swpRfrshLytRecentTasks);
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setColorSchemeResources(R.color.blue, R.color.red, R.color.green, R.color.orange, R.color.purple);
            // The spinner's resting position ends 80 pixels below the top, with no scaling.
            mSwipeRefreshLayout.setProgressViewOffset(false, 0, 80);
            // Posted rather than run directly, so the spinner is switched on once the layout is
            // attached, and the load starts only after onCreate has finished and setUpRecyclerView
            // has created mAdapter, which onPostExecute needs.
            mSwipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    mSwipeRefreshLayout.setRefreshing(true);
                    refreshRecyclerView();
                }
            });
        }

        mRecyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        setUpRecyclerView();
    }

    @Override
    public void onRefresh() {
        refreshRecyclerView();
    }

    /**
     * Starts GetTasksArray on the thread pool from Honeycomb on, so it is not queued behind a
     * long-running GetTasksProgress poll, which would block it on the default serial executor.
     */
    private void refreshRecyclerView() {
        try {
            GetTasksArray getTasksTask = new GetTasksArray(this);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                getTasksTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                getTasksTask.execute();
            }
        } catch (Throwable t) {
            SnackBarCreator.createError(R.id.llTasks, this, t.getMessage());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        ActivityUtils.CreateOptionsMenu(this, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The credits dialog is opened by an AsyncTask given the current mService, which may
            // still be null if the billing connection has not arrived yet.
            case R.id.action_buy_credits:
                //Opens the buy credits dialog
                OpenCreditsDialog buyCreditsDialog = new OpenCreditsDialog(this, R.id.llMain, mService, mFirebaseAnalytics);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    buyCreditsDialog.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    buyCreditsDialog.execute();
                }
                return true;
            case android.R.id.home:
                //Go to the previous screen
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        // The billing connection is dropped while paused and rebound in onResume; unbindService
        // throws IllegalArgumentException when the connection is not registered, and that case is
        // ignored.
        super.onPause();
        if (mService !=null) {
            try {
                unbindService(mServiceConn);
            } catch (IllegalArgumentException e) {

            }
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Tasks still inside their undo window are deleted here straight away, instead of waiting
        // for the delayed removal, which is cancelled.
        mAdapter.handler.removeCallbacksAndMessages(null);
        // Each task still in tasksPendingRemoval gets its own DeleteTask, because the removal
        // runnables that would have deleted it were cancelled by the line above.
        for (int i = 0; i < tasksPendingRemoval.size(); i++) {
            DeleteTask deleteTask = new DeleteTask(this, R.id.llTasks, mFirebaseAnalytics);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                deleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, tasksPendingRemoval.get(i));
            } else {
                deleteTask.execute(tasksPendingRemoval.get(i));
            }
        }

        // After ActivityUtils tears down the service connection, unbindService is tried again when
        // mService is still set, ignoring the IllegalArgumentException raised if it is no longer
        // bound.
        new ActivityUtils().destroyService(this, mServiceConn);

        if (mService !=null){
            try {
                unbindService(mServiceConn);
            } catch (IllegalArgumentException e) {

            }
        }
    }

    /**
     * The adapter is created here before any load runs, because its constructor creates the shared
     * tasks, progresses and tasksPendingRemoval lists.
     */
    private void setUpRecyclerView() {
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new MainAdapter();
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setHasFixedSize(true);
        setUpItemTouchHelper();
        setUpAnimationDecoratorHelper();
    }

    private void setUpItemTouchHelper() {
        // Drag flags are 0 and swipe flags allow left and right, so rows can only be swiped, in
        // either direction.
        ItemTouchHelper.SimpleCallback simpleItemTouchCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT){

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // Returning false rejects every move, so rows are never reordered.
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
                int swipedPosition = viewHolder.getAdapterPosition();
                MainAdapter adapter = (MainAdapter) mRecyclerView.getAdapter();
                // A swipe only marks the row pending: the row stays in the list in its undo state,
                // and the real removal is scheduled by pendingRemoval.
                adapter.pendingRemoval(swipedPosition, (TaskViewHolder)viewHolder);
            }

            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                // Draws the red delete background and icon behind the row while it is being
                // swiped; super is not called, so the row's translation and fading are applied by
                // hand below.
                Bitmap deleteIcon = null;
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                    View itemView = viewHolder.itemView;

                    Paint p = new Paint();

                    // A positive dX is a swipe to the right: the red area runs from the left edge
                    // to dX and the icon sits 22 dp from the left; otherwise it runs from right +
                    // dX to the right edge with the icon 22 dp in from the right.
                    if (dX > 0) {
                        deleteIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_delete_white_36dp);
                        p.setARGB(255, 255, 0, 0);
                        c.drawRect(itemView.getLeft(), itemView.getTop(), dX, itemView.getBottom(), p);
                        // The icon is centred vertically: for a row spanning top 200 to bottom 344
                        // and a 96 px icon, it is drawn at 200 + (144 - 96) / 2 = 224.
                        c.drawBitmap(deleteIcon, itemView.getLeft() + HelperMethods.dpToPixel(22), itemView.getTop() + ((float)itemView.getBottom() - (float)itemView.getTop() - deleteIcon.getHeight()) / 2, p);
                    } else {
                        deleteIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_delete_white_36dp);
                        p.setARGB(255,255,0,0);
                        c.drawRect(itemView.getRight() + dX, itemView.getTop(), itemView.getRight(), itemView.getBottom(), p);
                        c.drawBitmap(deleteIcon, itemView.getRight() - HelperMethods.dpToPixel(22) - deleteIcon.getWidth(), itemView.getTop() + ((float)itemView.getBottom() - (float)itemView.getTop() - deleteIcon.getHeight()) / 2, p);
                    }

                    // The row fades as it travels: with dX = -270 on a 1080 px wide row, alpha is
                    // 1 - 270 / 1080 = 0.75, reaching 0 at a full width.
                    final float alpha = 1.0f - Math.abs(dX) / (float) viewHolder.itemView.getWidth();
                    viewHolder.itemView.setAlpha(alpha);
                    viewHolder.itemView.setTranslationX(dX);
                }
            }

            @Override
            public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // avoid swipe if pending delete..
                int position = viewHolder.getAdapterPosition();
                MainAdapter adapter = (MainAdapter) recyclerView.getAdapter();
                if(adapter.isPendingRemoval(position) || !((TaskViewHolder)viewHolder).isSwipeable){
                    return 0;
                }
                return super.getSwipeDirs(recyclerView, viewHolder);
            }
        };
        ItemTouchHelper mItemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
        mItemTouchHelper.attachToRecyclerView(mRecyclerView);
    }

    /**
     * Paints a white strip over the gap left while the item animator closes up a removed row, so
     * the red swipe background does not show through during the animation.
     */
    private void setUpAnimationDecoratorHelper() {
        mRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {

            // we want to cache this and not allocate anything repeatedly in the onDraw method
            Drawable background;
            // The drawable is created once, on the first onDraw, and reused on every later frame.
            boolean initiated;

            private void init() {
                background = new ColorDrawable(Color.WHITE);
                initiated = true;
            }

            @Override
            public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
                if (!initiated) {
                    init();
                }

                // only if animation is in progress
                if (parent.getItemAnimator().isRunning()) {

                    // some items might be animating down and some items might be animating up to close the gap left by the removed item
                    // this is not exclusive, both movement can be happening at the same time
                    // to reproduce this leave just enough items so the first one and the last one would be just a little off screen
                    // then remove one from the middle

                    // find first child with translationY > 0
                    // and last one with translationY < 0
                    // we're after a rect that is not covered in recycler-view views at this point in time
                    View lastViewComingDown = null;
                    View firstViewComingUp = null;

                    // this is fixed
                    int left = 0;
                    int right = parent.getWidth();

                    // this we need to find out
                    int top = 0;
                    int bottom = 0;

                    // find relevant translating views
                    int childCount = parent.getLayoutManager().getChildCount();
                    for (int i = 0; i < childCount; i++) {
                        View child = parent.getLayoutManager().getChildAt(i);
                        if (child.getTranslationY() < 0) {
                            // view is coming down
                            lastViewComingDown = child;
                        } else if (child.getTranslationY() > 0) {
                            // view is coming up
                            if (firstViewComingUp == null) {
                                firstViewComingUp = child;
                            }
                        }
                    }

                    // With the view above ending at 400 and translated by -100, and the view below
                    // starting at 600 and translated by 50, the strip spans from 300 to 650.
                    if (lastViewComingDown != null && firstViewComingUp != null) {
                        // views are coming down AND going up to fill the void
                        top = lastViewComingDown.getBottom() + (int) lastViewComingDown.getTranslationY();
                        bottom = firstViewComingUp.getTop() + (int) firstViewComingUp.getTranslationY();
                    } else if (lastViewComingDown != null) {
                        // views are going down to fill the void
                        top = lastViewComingDown.getBottom() + (int) lastViewComingDown.getTranslationY();
                        bottom = lastViewComingDown.getBottom();
                    } else if (firstViewComingUp != null) {
                        // views are coming up to fill the void
                        top = firstViewComingUp.getTop();
                        bottom = firstViewComingUp.getTop() + (int) firstViewComingUp.getTranslationY();
                    }

                    // If no child is translating, top and bottom stay 0, so the bounds are empty
                    // and nothing visible is drawn.
                    background.setBounds(left, top, right, bottom);
                    background.draw(c);

                }
                super.onDraw(c, parent, state);
            }

        });
    }

    /**
     * Purchase results come back here with request code Resources.BUY_REQUEST; a null intent or a
     * result code other than RESULT_OK is ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // BUY_REQUEST is the request code matched for purchase results. Results with null data or without
        // RESULT_OK are ignored.
        if (requestCode == Resources.BUY_REQUEST)
        {
            if (data != null)
            {
                if (resultCode == RESULT_OK)
                {
                    // A missing RESPONSE_CODE extra reads as 0 and takes the same path as code 0.
                    int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
                    String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                    String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
                    // billing response codes
                    switch (responseCode)
                    {
                        // Code 0 saves the purchase data and signature through Transaction.Save
                        // first, then hands them and mService to BuyCreditsDialog.
                        case 0:
                            Transaction.Save(this, purchaseData, signature, responseCode);
                            new BuyCreditsDialog().onActivityResults(this, responseCode, purchaseData, signature, mService);
                            break;
                        // Codes 1 and 7 are only logged as failed purchases, codes 2 to 6 also
                        // show an error dialog, and a code outside 0 to 7 matches no case and does
                        // nothing.
                        case 1:
                            track_in_app_purchase_event("Failed", "User Canceled");
                            break;
                        case 2:
                            Dialogs.createError(this, R.string.error_purchase_title, R.string.error_purchase_service_unavailable, false);
                            track_in_app_purchase_event("Failed", "Service unavailable");
                            break;
                        case 3:
                            Dialogs.createError(this, R.string.error_purchase_title, R.string.error_purchase_billing_unavailable, false);
                            track_in_app_purchase_event("Failed", "Billing unavailable");
                            break;
                        case 4:
                            Dialogs.createError(this, R.string.error_purchase_title, R.string.error_purchase_item_unavailable, false);
                            track_in_app_purchase_event("Failed", "Item unavailable");
                            break;
                        case 5:
                            Dialogs.createError(this, R.string.error_purchase_title, R.string.error_purchase_developer_error, false);
                            track_in_app_purchase_event("Failed", "Developer error");
                            break;
                        case 6:
                            Dialogs.createError(this, R.string.error_purchase_title, R.string.error_purchase_inapp_api_error, false);
                            track_in_app_purchase_event("Failed", "API error");
                            break;
                        case 7:
                            track_in_app_purchase_event("Failed", "Item already owned");
                            break;
                    }
                }
            }
        }
    }

    /**
     * Logs one google_response_in_app_purchase analytics event carrying the given status and cause
     * strings.
     */
    private void track_in_app_purchase_event(String status, String cause) {
        Bundle bundle = new Bundle();
        bundle.putString("status", status);
        bundle.putString("cause", cause);
        mFirebaseAnalytics.logEvent("google_response_in_app_purchase", bundle);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Rebinds billing on each resume, pairing with the unbind in onPause.
        new ActivityUtils().bindToGooglePlayServices(this, mServiceConn);
    }

    /**
     * isSwipeable is written by onBindViewHolder, pendingRemoval and the undo click, and is read
     * by getSwipeDirs to block swiping.
     */
    public static class TaskViewHolder extends RecyclerView.ViewHolder {
        TextView tvDescription;
        TextView tvTime;
        ProgressBar progressBar;
        AppCompatImageView ivDescription;
        AppCompatImageView ivContinue;
        LinearLayout llUndo;
        LinearLayout llMain;
        public boolean isSwipeable;

        public TaskViewHolder(View itemView) {
            super(itemView);
            isSwipeable = true;
            llMain = (LinearLayout) itemView.findViewById(R.id.llTaskVertical);
            tvDescription = (TextView) itemView.findViewById(R.id.tvTaskDescription);
            tvTime = (TextView) itemView.findViewById(R.id.tvTaskTime);
            progressBar = (ProgressBar) itemView.findViewById(R.id.pbTask);
            ivDescription = (AppCompatImageView) itemView.findViewById(R.id.ivDescription);
            ivContinue = (AppCompatImageView) itemView.findViewById(R.id.ivContinue);
            llUndo = (LinearLayout)itemView.findViewById(R.id.llUndo);
        }
    }

    /**
     * Binds rows from the activity's tasks and progresses lists by position and runs the swipe,
     * undo and timed delete cycle on them.
     */
    class MainAdapter extends RecyclerView.Adapter {

        /**
         * Length of the undo window in milliseconds before a swiped task is removed and deleted.
         */
        private static final int PENDING_REMOVAL_TIMEOUT = 3000;

        /**
         * Created on the main thread along with the adapter in onCreate, so the delayed removals
         * run there too; onDestroy clears all its callbacks.
         */
        private Handler handler = new Handler();
        /**
         * Maps each pending task to its scheduled removal runnable so an undo can cancel exactly
         * that runnable.
         */
        HashMap<ObvotraProcess, Runnable> pendingRunnables = new HashMap<ObvotraProcess, Runnable>();
        /**
         * Highest position that has played the entry animation, starting at -1 so position 0
         * animates.
         */
        private int lastPosition = -1;

        public MainAdapter() {
            tasks = new ArrayList<ObvotraProcess>();
            tasksPendingRemoval = new ArrayList<ObvotraProcess>();
            progresses = new ArrayList<Integer>();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // We need to create a new variable: LayoutInflater
            // which will "inflate" our view from xml
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());

            //Use the inflater to inflate our view
            //we must pass in all the attributes, layout, parent view group and attach to root
            View itemView = inflater.inflate(R.layout.task_item, parent, false);

            // Return a new holder object that holds our view
            // for use by the RecyclerView to manage
            return new TaskViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            final TaskViewHolder viewHolder = (TaskViewHolder) holder;
            // Both lists are read at the same position, relying on them staying index-aligned.
            final ObvotraProcess task = tasks.get(position);
            final Integer progress = progresses.get(position);
            // A row pending removal hides its content and shows only the undo bar on a gray
            // background.
            if (tasksPendingRemoval.contains(task)) {
                viewHolder.ivDescription.setVisibility(View.GONE);
                viewHolder.ivContinue.setVisibility(View.GONE);
                viewHolder.tvDescription.setVisibility(View.GONE);
                viewHolder.tvTime.setVisibility(View.GONE);
                viewHolder.progressBar.setVisibility(View.GONE);
                viewHolder.llUndo.setVisibility(View.VISIBLE);
                viewHolder.itemView.setBackgroundColor(ContextCompat.getColor(TasksActivity.this, R.color.website_main_grayer));
                // The row's click listener is cleared so tapping an undo row does not open its
                // results.
                viewHolder.itemView.setOnClickListener(null);
                viewHolder.llUndo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Undo cancels the scheduled removal, drops the task from the pending list
                        // and rebinds the row, which then recomputes isSwipeable from its
                        // progress.
                        viewHolder.isSwipeable = true;
                        Runnable pendingRemovalRunnable = pendingRunnables.get(task);
                        pendingRunnables.remove(task);
                        if (pendingRemovalRunnable != null) handler.removeCallbacks(pendingRemovalRunnable);
                        tasksPendingRemoval.remove(task);
                        // this will rebind the row in "normal" state
                        notifyItemChanged(tasks.indexOf(task));
                    }
                });
            } else {
                viewHolder.tvDescription.setVisibility(View.VISIBLE);
                viewHolder.tvTime.setVisibility(View.VISIBLE);
                viewHolder.progressBar.setVisibility(View.VISIBLE);
                viewHolder.ivDescription.setVisibility(View.VISIBLE);
                viewHolder.ivContinue.setVisibility(View.VISIBLE);
                viewHolder.llUndo.setVisibility(View.GONE);
                viewHolder.llUndo.setOnClickListener(null);
                viewHolder.itemView.setBackgroundColor(Color.WHITE);

                // The icon and description are set only when customFields holds both "type" and
                // "introduction"; an unknown type gets the plain text icon.
                if (task.getCustomFields() != null) {
                    if (task.getCustomFields().containsKey("type") && task.getCustomFields().containsKey("introduction")) {
                        String type = (String) task.getCustomFields().get("type");
                        String introduction = (String) task.getCustomFields().get("introduction");
                        switch (type) {
                            case "FreeText":
                                viewHolder.ivDescription.setImageResource(R.drawable.ic_text_dkgray);
                                viewHolder.tvDescription.setText(introduction);
                                break;
                            case "Ocr":
                                viewHolder.ivDescription.setImageResource(R.drawable.pic);
                                // Only the part after the last backslash is shown, so
                                // "C:\docs\scan.png" shows "scan.png"; with no backslash
                                // lastIndexOf gives -1 and the whole string is kept.
                                viewHolder.tvDescription.setText(introduction.substring(introduction.lastIndexOf("\\") + 1, introduction.length()));
                                break;
                            case "Url":
                                viewHolder.ivDescription.setImageResource(R.drawable.ww);
                                viewHolder.tvDescription.setText(introduction);
                                break;
                            case "Textual":
                                viewHolder.ivDescription.setImageResource(R.drawable.attach);
                                viewHolder.tvDescription.setText(introduction.substring(introduction.lastIndexOf("\\") + 1, introduction.length()));
                                break;
                            default:
                                viewHolder.ivDescription.setImageResource(R.drawable.ic_text_dkgray);
                                viewHolder.tvDescription.setText(introduction);
                                break;
                        }
                    }
                }
                // Shows the creation time as relative text built by PrettyTime.
                PrettyTime taskTime = new PrettyTime(task.getCreationTimeUTC(), TasksActivity.this);
                viewHolder.tvTime.setText(taskTime.getTime());

                viewHolder.progressBar.setProgress(progress);
                // While a task is below 100 percent its row cannot be swiped and shows the bar; at
                // 100 the bar turns INVISIBLE, which keeps its space in the layout.
                if (progress < 100) {
                    viewHolder.isSwipeable = false;
                    viewHolder.progressBar.setProgress(progress);
                    viewHolder.progressBar.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.isSwipeable = true;
                    viewHolder.progressBar.setVisibility(View.INVISIBLE);
                }
                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent resultsIntent;
                        // Users of the Academic product open EducationReport and all others
                        // ResultsActivity; the task itself travels in the "Process" extra.
                        if (UserType.getProduct(TasksActivity.this) == eProduct.Academic) {
                            resultsIntent = new Intent(TasksActivity.this, EducationReport.class);
                        } else {
                            resultsIntent = new Intent(TasksActivity.this, ResultsActivity.class);
                        }
                        resultsIntent.putExtra("Process",task);
                        startActivity(resultsIntent);
                    }
                });
                // Only normal rows get the entry animation, never undo rows.
                setAnimation(viewHolder.llMain, position);
            }
        }

        /**
         * Animates a row only the first time its position is exceeded: binding 0, 1, 2 animates
         * each, while scrolling back to 1 does not, since 1 is not greater than 2.
         */
        private void setAnimation(View viewToAnimate, int position)
        {
            // If the bound view wasn't previously displayed on screen, it's animated
            if (position > lastPosition)
            {
                Animation animation = AnimationUtils.loadAnimation(TasksActivity.this, R.anim.bottom_up);
                viewToAnimate.startAnimation(animation);
                lastPosition = position;
            }
        }

        @Override
        public int getItemCount() {
            return tasks.size();
        }

        /**
         * A position outside the list, such as -1 for a holder no longer in the adapter, makes
         * tasks.get throw, which is reported as not pending.
         */
        public boolean isPendingRemoval(int position) {
            boolean isPending;
            try
            {
                ObvotraProcess task = tasks.get(position);
                isPending = tasksPendingRemoval.contains(task);
            } catch (IndexOutOfBoundsException ex) {
                isPending = false;
            }
            return isPending;
        }

        /**
         * Locks the swiped row at once, then, only if the task is not already pending, shows its
         * undo state and schedules its removal after PENDING_REMOVAL_TIMEOUT; a repeated call for
         * a pending task changes nothing else.
         */
        public void pendingRemoval(int position, TaskViewHolder viewHolder) {
            final ObvotraProcess task = tasks.get(position);
            viewHolder.isSwipeable = false;
            if (!tasksPendingRemoval.contains(task)) {
                tasksPendingRemoval.add(task);
                // this will redraw row in "undo" state
                notifyItemChanged(position);
                // let's create, store and post a runnable to remove the item
                Runnable pendingRemovalRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // The position is looked up when the runnable fires, because earlier
                        // removals may have shifted rows: a task swiped at position 3 is removed
                        // at 2 if row 1 was removed in the meantime.
                        remove(tasks.indexOf(task));
                    }
                };
                handler.postDelayed(pendingRemovalRunnable, PENDING_REMOVAL_TIMEOUT);
                pendingRunnables.put(task, pendingRemovalRunnable);
            }
        }

        /**
         * Removes the task at the position from the pending set and, under the progresses lock,
         * from both lists, then deletes it on the server through DeleteTask.
         */
        public void remove(int position) {
            ObvotraProcess task = tasks.get(position);
            if (tasksPendingRemoval.contains(task)) {
                tasksPendingRemoval.remove(task);
            }
            if (tasks.contains(task)) {
                // Under the lock the progress poller takes, so it never sees the rows shift.
                synchronized (progresses) {
                    tasks.remove(position);
                    progresses.remove(position);
                }
                notifyItemRemoved(position);
            }
            // The DeleteTask starts whether or not the task was still in the list.
            DeleteTask deleteTask = new DeleteTask(TasksActivity.this, R.id.llTasks, mFirebaseAnalytics);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                deleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
            } else {
                deleteTask.execute(task);
            }
            // When the last row goes, the empty-state view with the no recent tasks message is
            // shown and the list is hidden.
            if (tasks.size() == 0) {
                ErrorView.Create(TasksActivity.this, (LinearLayout)findViewById(R.id.llErrorView), R.drawable.uploadicon, getString(R.string.no_recent_tasks));
                RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
                if (recyclerView != null) {
                    recyclerView.setVisibility(View.GONE);
                }
            }
        }

    }

    /**
     * Loads the full process list once, off the main thread, then publishes it to the adapter and
     * starts progress polling when needed.
     */
    private class GetTasksArray extends AsyncTask<Void, Integer, List<ObvotraProcess>> {

        LoginToken loginToken;
        Activity activity;
        /**
         * Filled on the worker thread and handed to the adapter in onPostExecute, on the main
         * thread, so a layout pass never sees tasks and progresses half loaded.
         */
        List<ObvotraProcess> loadedTasks;
        final List<Integer> loadedProgresses = new ArrayList<Integer>();

        private GetTasksArray(Activity activity) {
            this.activity = activity;
            // The login token is read from shared preferences when the task is constructed, on the
            // calling thread.
            this.loginToken = LoginTokenHelpers.getLoginTokenFromSharedPrefs(activity);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected List<ObvotraProcess> doInBackground(Void... params) {
            // The cloud client is set up for the user's current product and signed with the stored
            // token.
            final ObvotraCloudForMobile obvotraCloud = new ObvotraCloudForMobile(UserType.getProduct(activity));
            obvotraCloud.setToken(loginToken);
            try {
                // AsyncTasksHelper.retry runs the load with the default retry count and sleep time
                // for connection problems; when it returns false, Network.availableOrReload runs
                // on the UI thread.
                if (!AsyncTasksHelper.retry(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The returned array is copied into a LinkedList, and each task's
                            // progress is collected into loadedProgresses in the same order to
                            // keep the two lists aligned.
                            loadedTasks = new LinkedList<>(Arrays.asList(obvotraCloud.getProcesses()));
                            for (int i = 0; i < loadedTasks.size(); i++) {
                                loadedProgresses.add(loadedTasks.get(i).getCurrentProgress());
                            }
                        } catch (CommandFailedException e) {
                            // Command and token failures are handled inside the runnable, so retry
                            // sees the runnable finish normally in those cases.
                            new Exceptions().catchCommandFailedException(TasksActivity.this, e, mFirebaseAnalytics, false, null);
                        } catch (SecurityTokenException e) {
                            new Exceptions().catchSecurityTokenException(TasksActivity.this, e);
                        }
                    }
                }, AsyncTasksHelper.ConnectionProblems, AsyncTasksHelper.DEFAULT_MAX_RETRIES, AsyncTasksHelper.DEFAULT_SLEEP_TIME)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Network.availableOrReload(TasksActivity.this);
                        }
                    });
                }
            }catch (final Throwable throwable) {
                // Any other throwable is shown as a dialog on the UI thread and logged as an
                // analytics event. The method still returns whatever was loaded.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Dialogs.createError(TasksActivity.this, R.string.development_problem_report_sent_title, R.string.development_problem_report_sent_message, false);
                    }
                });
                new Exceptions().trackEvent(activity, throwable, "Throwable thrown while performing internet operation", mFirebaseAnalytics);
            }
            // Null when getProcesses never returned, for example after every retry failed.
            return loadedTasks;
        }

        @Override
        protected void onPostExecute(List<ObvotraProcess> result) {
            // A null result keeps the previous tasks list, so a failed load leaves the current
            // rows on screen.
            if (result != null) {
                tasks = result;
                progresses.addAll(loadedProgresses);
            }
            // An empty list shows the empty-state view.
            if (tasks.size() == 0) {
                ErrorView.Create(activity, (LinearLayout)findViewById(R.id.llErrorView), R.drawable.uploadicon, activity.getString(R.string.no_recent_tasks));
                RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
                if (recyclerView != null) {
                    recyclerView.setVisibility(View.GONE);
                }
            }
            mAdapter.notifyDataSetChanged();
            boolean anyRunning = false;
            // Polling starts if any task is not at 100: progresses [100, 40] starts
            // GetTasksProgress, while [100, 100] or an empty list does not.
            for (int i = 0; i < tasks.size(); i++) {
                if (progresses.get(i) != 100) {
                    anyRunning = true;
                }
            }
            if (anyRunning) {
                GetTasksProgress getTasksProgress = new GetTasksProgress(mAdapter);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    getTasksProgress.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    getTasksProgress.execute();
                }
            }
            // The spinner stops and the pull gesture is disabled after a load, whatever its
            // outcome.
            mSwipeRefreshLayout.setRefreshing(false);
            mSwipeRefreshLayout.setEnabled(false);
        }
    }

    /**
     * Polls each unfinished task's progress in a loop on a worker thread and asks the adapter to
     * redraw a row whenever its value changes.
     */
    public class GetTasksProgress extends AsyncTask<Void, Void, Void> {

        MainAdapter mAdapter;

        public GetTasksProgress(MainAdapter adapter) {
            super();
            this.mAdapter = adapter;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            try {
                if (!AsyncTasksHelper.retry(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Each pass visits every row; the loop ends after a pass in which no
                            // row read below 100, including when the list is empty.
                            Boolean anyRunning = true;
                            while (anyRunning) {
                                anyRunning = false;
                                for (int i = 0; i < progresses.size(); i++) {
                                    // A swiped row can leave the lists on the main thread at any
                                    // time, so rows are read and written under the lock that
                                    // remove() takes, and found again by their task.
                                    final ObvotraProcess task;
                                    synchronized (progresses) {
                                        // The size is checked again under the lock because
                                        // remove() on the main thread may have shrunk the lists
                                        // since the loop condition was tested.
                                        task = i < progresses.size() && progresses.get(i) < 100 ? tasks.get(i) : null;
                                    }
                                    if (task != null) {
                                        Boolean newData = false;
                                        // getCurrentProgress is called outside the lock, so a
                                        // removal on the main thread is not held up while it runs.
                                        Integer progress = task.getCurrentProgress();
                                        synchronized (progresses) {
                                            // The row is found again by its task, since its index
                                            // may have changed while the lock was released.
                                            int index = tasks.indexOf(task);
                                            if (!progresses.get(index).equals(progress)) {
                                                newData = true;
                                            }
                                            progresses.set(index, progress);
                                        }
                                        // Set even when the new value is 100, so one more pass
                                        // runs and sees the row finished.
                                        anyRunning = true;
                                        if (newData) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Adapter notifications must run on the main thread.
                                                    // This background loop therefore posts each change
                                                    // through runOnUiThread, with the row's position
                                                    // at that moment.
                                                    mAdapter.notifyItemChanged(tasks.indexOf(task));
                                                }
                                            });
                                        }
                                    }
                                }
                            }
                        } catch (CommandFailedException e) {
                            new Exceptions().catchCommandFailedException(TasksActivity.this, e, mFirebaseAnalytics, true, null);
                        } catch (SecurityTokenException e) {
                            new Exceptions().catchSecurityTokenException(TasksActivity.this, e);
                        }
                    }
                }, AsyncTasksHelper.ConnectionProblems, AsyncTasksHelper.DEFAULT_MAX_RETRIES, AsyncTasksHelper.DEFAULT_SLEEP_TIME)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Network.availableOrReload(TasksActivity.this);
                        }
                    });
                }
            } catch (final Throwable throwable) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Dialogs.createError(TasksActivity.this, R.string.development_problem_report_sent_title, R.string.development_problem_report_sent_message, false);
                    }
                });
                new Exceptions().trackEvent(TasksActivity.this, throwable, "Throwable thrown while performing internet operation", mFirebaseAnalytics);
            }
            // Nothing is passed to onPostExecute, which does no work; all row updates have already
            // been posted from the loop.
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {

        }
    }

}
