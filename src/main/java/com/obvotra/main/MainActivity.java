/*
 * Runs the app's main screen: a four-tab pager for submitting a document file, pasted text, a
 * photo or a web address, plus the navigation drawer, the buy-credits action and the OCR language
 * dialog. Each tab is a PlaceholderFragment whose buttons start the file picker, camera or gallery
 * through the activity, so those results all come back to MainActivity.onActivityResult, which
 * rewires that tab's views and scan button. Static fields such as photoPath, imageUri,
 * chosenLanguage, loginToken, mService and mFirebaseAnalytics carry state between the activity,
 * its static helpers and the nested fragment, and the scan buttons read them only when clicked.
 * The billing service is bound in onResume and unbound in onPause and onDestroy, and the login
 * token is re-read on every resume to refresh the drawer and show login or logout notices.
 */
package com.obvotra.main;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import carbon.widget.Button;

import com.android.vending.billing.IInAppBillingService;
import com.astuetz.PagerSlidingTabStrip;
import com.obvotra.R;
import com.obvotra.account.BuyCreditsDialog;
import com.obvotra.asynctasks.AsyncTasksHelper;
import com.obvotra.asynctasks.CreateFileProcess;
import com.obvotra.asynctasks.CreatePhotoProcess;
import com.obvotra.asynctasks.CreateUrlProcess;
import com.obvotra.asynctasks.Exceptions;
import com.obvotra.asynctasks.Init;
import com.obvotra.asynctasks.OpenCreditsDialog;
import com.obvotra.customviews.SquareImageView;
import com.obvotra.gcm.GCMClientManager;
import com.obvotra.helpers.AccountHelpers;
import com.obvotra.helpers.ActivityUtils;
import com.obvotra.helpers.AppRater;
import com.obvotra.helpers.Dialogs;
import com.obvotra.helpers.FileHelpers;
import com.obvotra.helpers.FilePickerActivity;
import com.obvotra.helpers.LanguageHelpers;
import com.obvotra.helpers.LoginTokenHelpers;
import com.obvotra.helpers.MarshmallowPermission;
import com.obvotra.helpers.NavDrawer;
import com.obvotra.helpers.Permissions;
import com.obvotra.helpers.PhotoHelpers;
import com.obvotra.helpers.Resources;
import com.obvotra.helpers.SnackBarCreator;
import com.obvotra.helpers.Transaction;
import com.obvotra.settings.UserType;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;

import obvotra.sdk.api.models.LoginToken;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Main screen with four tabs (document, text, photo, url).
 * Static variables are used to communicate with the fragments (chosen photo uri / path).
 */
public class MainActivity extends AppCompatActivity {

    /**
     * static login variables - used to communicate with different fragments & to sync them
     * with the MainActivity
     */

    private static LoginToken loginToken;
    /**
     * Content URI of the latest photo source: the FileProvider URI handed to the camera, or the
     * URI returned by the gallery picker. It is static so the static dispatchTakePictureIntent can
     * set it.
     */
    public static Uri imageUri;
    /**
     * File path of the photo the photo scan uploads. createImageFile sets it before the camera
     * opens, the gallery branch of onActivityResult overwrites it, and setPhotoToImageView reads
     * it for the rotation angle and the upload. Being static, it outlives a recreated activity
     * instance within the same process.
     */
    public static String photoPath;
    /**
     * Must differ from SELECT_PICTURE, Resources.FILE_PICKER and Resources.BUY_REQUEST, which share
     * onActivityResult.
     */
    static final int REQUEST_TAKE_PHOTO = 1;

    /**
     * Decoded photo waiting to be shown; setPhotoToImageView does nothing while it is null, so
     * onActivityResult assigns it before calling that method.
     */
    public Bitmap currentPhotoBitmap;

    /**
     * Language key chosen in the OCR language dialog, for example "en" for English. The photo scan
     * buttons read it when clicked, so it holds the result of the last OK press in this process,
     * or null if there has been none.
     */
    static String chosenLanguage;
    /**
     * Navigation drawer and its view
     */
    DrawerLayout mDrawer;
    /**
     * Navigation view inside the drawer; onResume clears its menu and inflates the logged-in or
     * logged-out variant on each resume.
     */
    NavigationView nvDrawer;

    /**
     * tabs - the tab strip for the 4 main tabs (document, text, photo, url)
     */
    PagerSlidingTabStrip tabs;

    /**
     * Request code for the gallery picker. The fragment passes it to the activity's
     * startActivityForResult, and the gallery branch of onActivityResult matches on it.
     */
    private static int SELECT_PICTURE = 2;
    /**
     * Tab icon selectors indexed by pager position, in the order document, text, photo, url. The
     * array length must stay equal to SectionsPagerAdapter.getCount, because getPageIconResId
     * indexes it directly with the position.
     */
    private int ICONS[] = {R.drawable.tab_document_selector, R.drawable.tab_text_selector,
            R.drawable.tab_photo_selector, R.drawable.tab_url_selector};
    /**
     * Static so the static helpers and the nested fragment can log events and pass it to tasks; it
     * is assigned in onCreate, before any of them can run.
     */
    private static FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Billing service proxy, set by mServiceConn once a bind completes and cleared on disconnect.
     * Every scan and purchase task receives the value current at click time, which can still be
     * null if no bind has completed yet.
     */
    static IInAppBillingService mService;

    /**
     * onCreate -
     * builds the tab strip, handles the first run and sets up the toolbar and the view pager
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        AppBarLayout main_app_bar_layout = (AppBarLayout) findViewById(R.id.main_app_bar_layout);
        // The tab strip is built in code rather than inflated from the layout, then appended as
        // the last child of the app bar.
        tabs = new PagerSlidingTabStrip(this);
        // Height 140 here and indicator height 15 below are raw pixel values, not dp, so the
        // strip's physical size varies with screen density.
        tabs.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                140));
        // Tabs expand to share the full strip width equally instead of sizing to their icons.
        tabs.setShouldExpand(true);
        tabs.setIndicatorColor(ContextCompat.getColor(this, R.color.website_main));
        tabs.setIndicatorHeight(15);
        tabs.setBackgroundColor(ContextCompat.getColor(this, R.color.main_gray));
        main_app_bar_layout.addView(tabs);


        firstRun();
        AppRater.app_launched(this);

        // Assigned before checksVerifiedOrReload and before any fragment or dialog can use it,
        // since those all receive or read this static.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        ActivityUtils.checksVerifiedOrReload(this, R.id.main_content, mFirebaseAnalytics);
        // Storage access is requested up front because the document, camera and gallery paths all
        // read photos and files by absolute path.
        Permissions.verifyStoragePermissions(this);
        GCMClientManager.GCMRegister(this);
        /**
         * Set the toolbar as the app supporters action bar and change the title text to empty
         * string ("") in order to see the logo (obvotra logo).
         */
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setLogo(R.drawable.logo);
            toolbar.setTitle("");
            setSupportActionBar(toolbar);

            // With setSupportActionBar in place, a tap on this navigation icon arrives in
            // onOptionsItemSelected as android.R.id.home, which opens the drawer.
            toolbar.setNavigationIcon(ContextCompat.getDrawable(this, R.drawable.ic_menu_black_24dp));
        }

        /**
         * Get the login token from sharedPrefs and show the login snackbar if the user is logged in.
         */

        loginToken = LoginTokenHelpers.getLoginTokenFromSharedPrefs(this);

        // The login snackbar shows at start only if a saved token exists. onResume compares
        // against this same value right afterwards, so the notice is not shown twice on a fresh
        // start.
        if (loginToken != null) {
            SnackBarCreator.createLogin(R.id.main_content, this);
        }

        /**
         * The {@link android.support.v4.view.PagerAdapter} that will provide
         * fragments for each of the sections. We use a
         * {@link FragmentPagerAdapter} derivative, which will keep every
         * loaded fragment in memory.
         */
        SectionsPagerAdapter mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        /**
         * The {@link ViewPager} that will host the section contents.
         */
        ViewPager mViewPager = (ViewPager) findViewById(R.id.container);

        if (mViewPager != null) {
            mViewPager.setAdapter(mSectionsPagerAdapter);
            // Page margin is 4 dp converted to pixels for the current display and truncated to
            // int; for example at density 2.0 it becomes 8 pixels, at 1.5 it becomes 6.
            mViewPager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4,
                    getResources().getDisplayMetrics()));
            mViewPager.setCurrentItem(0);

            /**
             * onPageChangeListener is used to clear
             * focus when a user moves between the different tabs and to hide the keyboard
             */
            if (tabs != null) {

                // The strip takes over the pager's page-change callbacks once setViewPager has run
                // and passes them to the listener set on the strip below, so that listener must be
                // set on the strip, not on the pager.
                tabs.setViewPager(mViewPager);
                // The strip's first child is the LinearLayout holding one view per tab, in pager
                // order. The first tab is marked selected by hand because onPageSelected only
                // fires when the page changes away from the starting one.
                LinearLayout tabStrip = (LinearLayout) tabs.getChildAt(0);
                tabStrip.getChildAt(0).setSelected(true);

                tabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                    // Index of the tab view currently marked selected; it starts at 0 to match the
                    // manual selection made just above.
                    private int previousPage = 0;


                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    }

                    @Override
                    public void onPageSelected(int position) {
                        // Hide keyboard when moving between tabs / views
                        View view = MainActivity.this.getCurrentFocus();
                        // The focused view is captured first because its window token is what
                        // hideSoftInputFromWindow needs; with nothing focused there is no keyboard
                        // to hide.
                        if (view != null) {
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        }
                        LinearLayout tabStrip = (LinearLayout) tabs.getChildAt(0);
                        // Selection is moved by hand between tab views: for a swipe from page 0 to
                        // page 2, child 0 is unselected, child 2 is selected, and previousPage
                        // becomes 2 for the next change.
                        tabStrip.getChildAt(previousPage).setSelected(false);
                        tabStrip.getChildAt(position).setSelected(true);

                        previousPage = position;

                        // Focus is cleared only after the keyboard is hidden, so a text field on
                        // the tab just left does not keep focus while another tab is shown.
                        if (view != null) {
                            view.clearFocus();
                        }
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {
                    }
                });
            }
        }
    }

    /**
     * Runs UserType.create once per install. The firstRun flag defaults to true when absent and is
     * written as false right after, so later launches skip the call; apply writes to disk in the
     * background but updates the in-memory preferences at once.
     */
    private void firstRun() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        boolean firstRun = sharedPref.getBoolean("firstRun", true);
        if (firstRun) {
            UserType.create(this);
            sharedPref.edit().putBoolean("firstRun", false).apply();
        }
    }


    /**
     * onCreateOptionsMenu - inflates a menu with items for using in the action bar
     * onOptionsItemSelected - handles the actions for the items (drawer toggle and buying credits)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true makes the menu that ActivityUtils builds appear in the action bar.
        ActivityUtils.CreateOptionsMenu(this, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        switch (menuItem.getItemId()) {
            // Home is the toolbar's navigation icon. mDrawer is assigned in onResume, which runs
            // before the user can tap anything, so it is set by the time this case is reached.
            case android.R.id.home: {
                mDrawer.openDrawer(GravityCompat.START);
                ActivityUtils.hideKeyboard(this);
                return true;
            }
            // Starts a fresh bind and runs OpenCreditsDialog right away. Binding completes
            // asynchronously, so the mService passed here is the one delivered by an earlier bind,
            // such as the one in onResume, or null if none has completed.
            case R.id.action_buy_credits:
                new ActivityUtils().bindToGooglePlayServices(this, mServiceConn);
                OpenCreditsDialog openCreditsDialog = new OpenCreditsDialog(this, R.id.llMain, mService, mFirebaseAnalytics);
                // From Honeycomb on, plain execute runs AsyncTasks one after another on a single
                // background thread; the thread pool lets this task run alongside other tasks.
                // Older versions only offer execute.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    openCreditsDialog.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                else
                    openCreditsDialog.execute();
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // unbindService does not trigger onServiceDisconnected, which fires only when the
        // connection is lost, so mService can be non-null while nothing is bound. unbindService
        // throws IllegalArgumentException for a connection that is not registered, and that case
        // is caught here.
        if (mService != null) {
            try {
                unbindService(mServiceConn);
            } catch (IllegalArgumentException e) {
                //
            }
        }
    }

    /**
     * One connection object is used for every bind and unbind in this activity; unbindService only
     * accepts the same object that was bound.
     */
    ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service) {
            // Wraps the raw binder in the AIDL proxy through which billing calls are made.
            mService = IInAppBillingService.Stub.asInterface(service);
        }
    };

    /**
     * onActivityResult - handles the results of choosing a file or a photo and of in-app purchases,
     * and then updates the ui (open the scan fab button / update the name of the chosen file /
     * put a photo in the image view holder and try to rotate it).
     * request Code:
     * 201 - get a file from the file picker
     * 1 - take a picture with camera
     * 2 - choose a photo from the image gallery
     * 1001 - in-app purchase
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {


        super.onActivityResult(requestCode, resultCode, data);

        // Each request code here must stay distinct: FILE_PICKER (201), REQUEST_TAKE_PHOTO (1),
        // SELECT_PICTURE (2), and BUY_REQUEST (1001) for purchases.
        if (requestCode == Resources.FILE_PICKER && resultCode == Activity.RESULT_OK && data != null) {
            // The picker returns a java.io.File as a Serializable extra under the key "file"; when
            // it is null the document tab is left as it was.
            final File chosenFile = (File) data.getExtras().get("file");


            if (chosenFile != null) {

                // The document tab's views are looked up through the activity window, because the
                // fragment itself does not receive this result. The browse button is hidden and
                // the chosen-file card is shown in its place.
                final Button btn_browse = (Button) findViewById(R.id.btn_choose_file);
                btn_browse.setVisibility(View.GONE);
                final CardView cardView = (CardView) findViewById(R.id.chosen_file_card);
                cardView.setVisibility(View.VISIBLE);
                AppCompatImageView iv_file_type = (AppCompatImageView) findViewById(R.id.iv_file_type);
                String filename = chosenFile.getName();

                // The icon is picked from the file name's suffix, first match wins: "notes.docx"
                // gets the doc icon, "page.html" the HTML icon, and a suffix not listed, such as
                // ".odt", gets the generic file icon.
                if (filename.endsWith(".pdf")) {
                    iv_file_type.setImageResource(R.drawable.file_type_pdf);

                } else if (filename.endsWith(".doc") || filename.endsWith(".docx")) {
                    iv_file_type.setImageResource(R.drawable.file_type_doc);

                } else if (filename.endsWith(".txt")) {
                    iv_file_type.setImageResource(R.drawable.file_type_txt);

                } else if (filename.endsWith(".htm") || filename.endsWith(".html")) {
                    iv_file_type.setImageResource(R.drawable.file_type_html);

                } else if (filename.endsWith(".rtf")) {
                    iv_file_type.setImageResource(R.drawable.file_type_rtf);
                } else {
                    iv_file_type.setImageResource(R.drawable.file);
                }

                TextView chosen_file_name = (TextView) findViewById(R.id.chosen_file_name);
                if (chosen_file_name != null) {
                    chosen_file_name.setText(chosenFile.getName());
                }
                // The open button passes the chosen file to FileHelpers.openFile; an IOException
                // from it, which the tracked message ties to having no app able to open the file,
                // is logged to analytics and shown as an error snackbar.
                AppCompatImageButton btn_open_file = (AppCompatImageButton) findViewById(R.id.btn_open_file);
                btn_open_file.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        try {
                            FileHelpers.openFile(MainActivity.this, chosenFile, mFirebaseAnalytics);
                        } catch (IOException e) {
                            new Exceptions().trackEvent(MainActivity.this, e,
                                    "IO exception while opening file, no suitable handler",
                                    mFirebaseAnalytics);
                            SnackBarCreator.createError(R.id.fragment_document, MainActivity.this, getString(R.string.no_file_opener_found));
                        }
                    }
                });
                // The scan button turns gray to show it is ready, and its listener is replaced.
                // The fragment's original listener only reports that no file was chosen; this one
                // uploads the chosen file's path.
                final FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab_document_scan);
                if (fab != null) {
                    fab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.main_gray)));
                    fab.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The upload task starts only when this check returns true. It
                            // receives the static loginToken as last read in onCreate or onResume,
                            // together with the current mService.
                            if (AccountHelpers.checkIfLoggedInOrLogin(MainActivity.this)) {

                                CreateFileProcess createFileProcess = new CreateFileProcess(MainActivity.this,
                                        loginToken, R.id.fragment_document, chosenFile.getPath(), mService, mFirebaseAnalytics);

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                                    createFileProcess.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                else
                                    createFileProcess.execute();

                            }
                        }
                    });

                    // Clear the file and set up the FAB listener again to default.
                    AppCompatImageButton btn_clear_file = (AppCompatImageButton) findViewById(R.id.btn_clear_file);
                    // Clearing hides the card, shows the browse button again, resets the tint to
                    // white and installs a listener that only reports no file chosen, returning
                    // the tab to the state the fragment first set up.
                    btn_clear_file.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            cardView.setVisibility(View.INVISIBLE);
                            btn_browse.setVisibility(View.VISIBLE);
                            fab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(MainActivity.this, R.color.white)));
                            fab.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    SnackBarCreator.createError(R.id.fragment_document, MainActivity.this, getString(R.string.file_was_not_chosen));
                                }
                            });
                        }
                    });
                }
            }
        }
        // Photo taken with the camera, saved at photoPath
        else if (requestCode == REQUEST_TAKE_PHOTO && resultCode == RESULT_OK) {

            try {
                // photoPath was set by createImageFile before the camera started, so the photo is
                // read back from that path. A NullPointerException or any other exception on the
                // way leads to the same open-photo error snackbar.
                currentPhotoBitmap = PhotoHelpers.getBitmapFromLocalPath(photoPath, 0);
                setPhotoToImageView();
            } catch (NullPointerException e) {
                SnackBarCreator.createError(R.id.photo_fragment_main_layout, MainActivity.this, getString(R.string.open_photo_failed));
            } catch (Exception e) {
                SnackBarCreator.createError(R.id.photo_fragment_main_layout, MainActivity.this, getString(R.string.open_photo_failed));
            }


        } else if (requestCode == SELECT_PICTURE && resultCode == RESULT_OK && data != null) {

            // The gallery returns a content URI. Its MediaStore DATA column is queried to turn it
            // into a file path, because the preview, rotation and upload all work on paths.
            imageUri = data.getData();
            String[] projection = {MediaStore.Images.Media.DATA};
            // Cleared first, so a failed lookup does not leave an earlier photo's path to be used.
            photoPath = null;

            Cursor cursor = null;
            try {
                cursor = getContentResolver().query(imageUri, projection, null, null, null);
                if (cursor != null) {
                    // On an empty result moveToFirst fails and getString throws
                    // CursorIndexOutOfBoundsException, which is tracked and reported below; the
                    // finally block closes the cursor on every path.
                    cursor.moveToFirst();
                    int columnIndex = cursor.getColumnIndex(projection[0]);
                    photoPath = cursor.getString(columnIndex);
                }
            } catch (CursorIndexOutOfBoundsException e) {
                new Exceptions().trackEvent(MainActivity.this, e,
                        "User choose a photo from the gallery and the cursor couldn't find it.",
                        mFirebaseAnalytics);
                SnackBarCreator.createError(R.id.photo_fragment_main_layout, MainActivity.this, getString(R.string.chosen_image_was_not_found_or_invalid));
            } finally {
                if (cursor != null)
                    cursor.close();
            }
            // Three outcomes follow the lookup: no path gives a tracked error, a path to a missing
            // or non-image file is reset to empty with an error, and a valid image is decoded,
            // resized and shown.
            if (photoPath == null || photoPath.equals("")) {
                new Exceptions().trackEvent(MainActivity.this, null,
                        "Path received from gallery is null or empty",
                        mFirebaseAnalytics);
                SnackBarCreator.createError(R.id.photo_fragment_main_layout, MainActivity.this, getString(R.string.chosen_image_was_not_found_or_invalid));
            } else {
                final File imgFile = new File(photoPath);
                if (imgFile.exists() && PhotoHelpers.isImage(imgFile)) {
                    // The decoded bitmap is resized before being stored in currentPhotoBitmap, and
                    // setPhotoToImageView then builds the preview from it.
                    currentPhotoBitmap = PhotoHelpers.getResizedBitmap(BitmapFactory.decodeFile(photoPath));
                    setPhotoToImageView();
                } else {
                    // The rejected path is replaced by an empty string so a later scan does not
                    // pick up the invalid file.
                    photoPath = "";
                    SnackBarCreator.createError(R.id.photo_fragment_main_layout, MainActivity.this, getString(R.string.chosen_image_was_not_found_or_invalid));
                }
            }
        }
        // In-App purchase
        if (requestCode == Resources.BUY_REQUEST && data != null && resultCode == RESULT_OK) {

            // This is a separate if rather than part of the chain above; with distinct request
            // codes at most one of the branches runs. getIntExtra yields 0 when RESPONSE_CODE is
            // absent, which is the value handled as success below.
            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            // Code 0 means the purchase succeeded. The purchase data and signature are first
            // stored with Transaction.Save, then passed together with the billing service to
            // BuyCreditsDialog.onActivityResults.
            if (responseCode == 0) {
                Transaction.Save(this, purchaseData, dataSignature, responseCode);
                BuyCreditsDialog buyCreditsDialog = new BuyCreditsDialog();
                buyCreditsDialog.onActivityResults(this, responseCode, purchaseData, dataSignature, mService);
            } else {
                // Failures are logged to analytics with status "Failed" and a cause. Codes 1 and 7
                // are only logged, codes 2 to 6 also show an error dialog, and any other code is
                // ignored.
                switch (responseCode) {
                    case 1:
                        // User canceled
                        track_in_app_purchase_event("Failed",
                                "User Canceled");
                        break;
                    case 2:
                        // Service unavailable
                        Dialogs.createError(this, R.string.error_purchase_title,
                                R.string.error_purchase_service_unavailable, false);
                        track_in_app_purchase_event("Failed",
                                "Service unavailable");
                        break;
                    case 3:
                        // Billing unavailable
                        Dialogs.createError(this, R.string.error_purchase_title,
                                R.string.error_purchase_billing_unavailable, false);
                        track_in_app_purchase_event("Failed",
                                "Billing unavailable");
                        break;
                    case 4:
                        // Item unavailable
                        Dialogs.createError(this, R.string.error_purchase_title,
                                R.string.error_purchase_item_unavailable, false);
                        track_in_app_purchase_event("Failed",
                                "Item unavailable");
                        break;
                    case 5:
                        // Developer error
                        Dialogs.createError(this, R.string.error_purchase_title,
                                R.string.error_purchase_developer_error, false);
                        track_in_app_purchase_event("Failed",
                                "Developer error");
                        break;
                    case 6:
                        // Fatal error during the API action
                        Dialogs.createError(this, R.string.error_purchase_title,
                                R.string.error_purchase_inapp_api_error, false);
                        track_in_app_purchase_event("Failed",
                                "API error");
                        break;
                    case 7:
                        // Failure to purchase since item is already owned
                        track_in_app_purchase_event("Failed",
                                "Item already owned");
                        break;
                    default:
                        break;

                }
            }
        }
    }

    /**
     * Creates an empty, uniquely named JPEG file in the app's external pictures folder and records
     * its absolute path in photoPath before returning it. Throws IOException when the file cannot
     * be created, in which case photoPath is left unchanged.
     */
    private static File createImageFile(Activity activity) throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // The name is "JPEG_", the local time in yyyyMMdd_HHmmss form and "_", after which
        // createTempFile inserts a number that keeps the name unique and appends ".jpg".
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Remember the path for reading the photo back
        photoPath = image.getAbsolutePath();

        return image;
    }

    /**
     * Starts the camera app writing into a new file. Nothing happens when no app handles
     * ACTION_IMAGE_CAPTURE, and a file creation failure only shows a snackbar. The activity starts
     * the intent, so the result arrives in MainActivity.onActivityResult under REQUEST_TAKE_PHOTO.
     */
    private static void dispatchTakePictureIntent(Activity activity) {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(activity.getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile(activity);
            } catch (IOException ex) {
                // Error occurred while creating the File
                SnackBarCreator.createError(R.id.photo_fragment_main_layout, activity, activity.getString(R.string.photo_file_failed));
            }

            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The file is shared through a FileProvider content URI. The authority string must
                // equal the provider authority the app declares, and the file must lie in a path
                // that provider covers, or getUriForFile throws IllegalArgumentException.
                imageUri = FileProvider.getUriForFile(activity, "com.obvotra.fileprovider", photoFile);
                // EXTRA_OUTPUT makes the camera write the full photo into the file. The camera app
                // also needs write access to the URI: from Lollipop the intent copies EXTRA_OUTPUT
                // into its ClipData itself, so the flag suffices; on Jelly Bean to KitKat the
                // ClipData is set by hand so the flag covers it; older versions grant the
                // permission to every package that can handle the intent.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                // Give write permission to Uri
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    takePictureIntent.setClipData(ClipData.newUri(activity.getContentResolver(), "A photo", imageUri));
                    takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                } else {
                    List<ResolveInfo> resInfoList = activity.getPackageManager()
                            .queryIntentActivities(takePictureIntent, PackageManager.MATCH_DEFAULT_ONLY);
                    for (ResolveInfo resolveInfo : resInfoList) {
                        String packageName = resolveInfo.activityInfo.packageName;
                        activity.grantUriPermission(packageName, imageUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    }
                }
                // REQUEST_TAKE_PHOTO routes the result to the camera branch of onActivityResult,
                // which reads the photo back from photoPath.
                activity.startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
            }
        }
    }

    private static String getRealPathFromURI(Activity activity, Uri contentUri) {
        Cursor cursor = activity.getContentResolver().query(contentUri, null, null, null, null);
        if (cursor == null) {
            return contentUri.getPath();
        } else {
            cursor.moveToFirst();
            int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            String result = cursor.getString(index);
            cursor.close();
            return result;
        }
    }

    /**
     * Logs one "google_response_in_app_purchase" event carrying the given status and cause; it
     * relies on mFirebaseAnalytics having been set in onCreate.
     */
    private void track_in_app_purchase_event(String status, String cause){
        Bundle bundle = new Bundle();
        bundle.putString("status", status);
        bundle.putString("cause", cause);
        mFirebaseAnalytics.logEvent("google_response_in_app_purchase", bundle);
    }

    /**
     * A placeholder fragment containing the view of one section.
     */
    public static class PlaceholderFragment extends Fragment {
        private static final String ARG_SECTION_NUMBER = "section_number";
        /**
         * Thumbnails and paths of the three newest camera photos, kept on the fragment instance.
         * When the same instance builds its view again, the MediaStore query runs again only if
         * one of the thumbnails is missing.
         */
        private Bitmap recentPhoto1, recentPhoto2, recentPhoto3;
        private String imagePath1, imagePath2, imagePath3;

        /**
         * The fragment's own token, separate from MainActivity's static loginToken; it is read
         * from shared preferences in onCreateView and again just before each URL scan.
         */
        LoginToken loginToken;

        public PlaceholderFragment() {
        }

        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        public static PlaceholderFragment newInstance(int sectionNumber) {
            // The section number travels in the arguments bundle, so it survives the framework
            // recreating the fragment through the empty constructor.
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        // bucket id for all the photos in the camera dir
        public static final String CAMERA_IMAGE_BUCKET_NAME =
                Environment.getExternalStorageDirectory().toString()
                        + "/DCIM/Camera";
        /**
         * Computed once when the class loads: the lower-cased camera folder path hashed with
         * String.hashCode and written as a decimal string. onCreateView matches it against the
         * MediaStore BUCKET_ID column to select camera photos.
         */
        public static final String CAMERA_IMAGE_BUCKET_ID_PHOTOS =
                getBucketId(CAMERA_IMAGE_BUCKET_NAME);

        /**
         * The result depends only on the path's characters ignoring case, so "/DCIM/Camera" and
         * "/dcim/camera" give the same id.
         */
        public static String getBucketId(String path) {
            return String.valueOf(path.toLowerCase().hashCode());
        }

        /**
         * There are 4 different main layouts - one for the photos, one for the text, one for the url
         * and one for the uploading of the document.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                                 Bundle savedInstanceState) {

            // Section numbers are pager position plus one: 1 document, 2 text, 3 photo, 4 url. For
            // example the third tab, position 2, gets section 3 and the photo layout; any other
            // number leaves view null.
            loginToken = LoginTokenHelpers.getLoginTokenFromSharedPrefs(getActivity());
            View view = null;
            int section = getArguments().getInt(ARG_SECTION_NUMBER);

            if (section == 3) {
                // Initialize and layout the photo layout.
                view = inflater.inflate(R.layout.fragment_main_photo, container, false);

                /**
                 * Retrieve the most recent three photo files for the user from the
                 * default camera dir
                 */
                if (recentPhoto1 == null || recentPhoto2 == null || recentPhoto3 == null) {
                    // Camera-folder images are requested newest first by DATE_TAKEN. Only column
                    // 1, the file path, is read; each path is decoded and then shrunk with
                    // PhotoHelpers.getSmallBitmap.
                    final String[] projection = {MediaStore.Images.Media._ID,
                            MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                            MediaStore.Images.ImageColumns.DATE_TAKEN,
                            MediaStore.Images.Media.MIME_TYPE
                    };

                    String[] selectionArgs = new String[]{
                            CAMERA_IMAGE_BUCKET_ID_PHOTOS

                    };
                    final String selection = MediaStore.Images.Media.BUCKET_ID + " = ?";
                    final String orderBy = MediaStore.Images.Media.DATE_TAKEN + " DESC";

                    Cursor cursor = null;
                    try {
                        cursor =
                                getActivity().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, orderBy);
                        // An empty result skips all three reads and leaves the thumbnails null.
                        if (cursor != null && cursor.moveToFirst() && cursor.getCount() > 0) {
                            // static columns: 0 - _id, 1 - _data, 2 - folder, 3 - date_taken,
                            //                  4 - _mime_type
                            try {

                                imagePath1 = cursor.getString(1);

                                // A null or empty path leaves recentPhoto1 null, which hides the
                                // whole recent-photos row further down.
                                if (imagePath1 != null && !imagePath1.equals("")) {
                                    final Bitmap originalBitmap = BitmapFactory.decodeFile(imagePath1);
                                    recentPhoto1 = PhotoHelpers.getSmallBitmap(originalBitmap);
                                }
                            } catch (NullPointerException e) {
                                //
                            }
                            // With fewer than three rows, moveToNext goes past the end and the
                            // next getString throws CursorIndexOutOfBoundsException. That
                            // exception is caught by the outer handler, leaving the later photos
                            // null, and the cursor is closed in its finally.
                            cursor.moveToNext();
                            try {
                                imagePath2 = cursor.getString(1);

                                if (imagePath2 != null && !imagePath2.equals("")) {
                                    final Bitmap originalBitmap = BitmapFactory.decodeFile(imagePath2);
                                    recentPhoto2 = PhotoHelpers.getSmallBitmap(originalBitmap);
                                }

                            } catch (NullPointerException e) {
                                //
                            }
                            cursor.moveToNext();
                            try {
                                imagePath3 = cursor.getString(1);

                                if (imagePath3 != null && !imagePath3.equals("")) {
                                    final Bitmap originalBitmap = BitmapFactory.decodeFile(imagePath3);
                                    recentPhoto3 = PhotoHelpers.getSmallBitmap(originalBitmap);
                                }
                            } catch (NullPointerException e) {
                                //
                            }
                        }
                    } catch (CursorIndexOutOfBoundsException e) {
                    } finally {
                        if (cursor != null)
                            cursor.close();
                    }

                }

                /**
                 * Show the 3 most recent photos in the recently taken photo layout,
                 * or hide that layout if they are not all available.
                 */

                if (recentPhoto1 == null || recentPhoto2 == null || recentPhoto3 == null) {

                    // The row is all or nothing: if any of the three thumbnails is missing, both
                    // the row and its header are hidden, so with only two camera photos neither is
                    // shown.
                    LinearLayout ll = (LinearLayout) view.findViewById(R.id.llRecentPhotos);

                    TextView headerRecently = (TextView) view.findViewById(R.id.text_view_header_recently_taken);
                    if (ll != null && headerRecently != null) {
                        ll.setVisibility(View.GONE);
                        headerRecently.setVisibility(View.GONE);
                    }
                } else {
                    // Each thumbnail view is rotated by PhotoHelpers.getRotationAngle for its
                    // path, and stays unrotated if that throws IOException. A tap shows the full
                    // photo through setPhotoToImageViewFromPath.
                    SquareImageView recentlyTaken = (SquareImageView) view.findViewById(R.id.iv_recently_taken_1);
                    recentlyTaken.setImageBitmap(recentPhoto1);
                    try {
                        recentlyTaken.setRotation(PhotoHelpers.getRotationAngle(imagePath1));
                    } catch (IOException e) {
                        //
                    }
                    recentlyTaken.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // The path is checked again at tap time, and a null or empty one shows
                            // the not-found error instead of opening the preview.
                            if (imagePath1 == null || imagePath1.equals("")) {
                                SnackBarCreator.createError(R.id.photo_fragment_main_layout, PlaceholderFragment.this.getActivity(), getActivity().getString(R.string.chosen_image_was_not_found_or_invalid));
                            } else {
                                MainActivity.setPhotoToImageViewFromPath(getActivity(), imagePath1);
                            }
                        }
                    });


                    // Same setup as the first thumbnail, for the second newest photo and
                    // imagePath2.
                    SquareImageView recentlyTaken2 = (SquareImageView) view.findViewById(R.id.iv_recently_taken_2);
                    recentlyTaken2.setImageBitmap(recentPhoto2);
                    try {
                        recentlyTaken2.setRotation(PhotoHelpers.getRotationAngle(imagePath2));
                    } catch (IOException e) {
                        //
                    }
                    recentlyTaken2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (imagePath2 == null || imagePath2.equals("")) {
                                SnackBarCreator.createError(R.id.photo_fragment_main_layout, PlaceholderFragment.this.getActivity(), getActivity().getString(R.string.chosen_image_was_not_found_or_invalid));
                            } else {
                                MainActivity.setPhotoToImageViewFromPath(getActivity(), imagePath2);
                            }
                        }
                    });


                    // Same setup as the first thumbnail, for the third newest photo and
                    // imagePath3.
                    SquareImageView recentlyTaken3 = (SquareImageView) view.findViewById(R.id.iv_recently_taken_3);
                    recentlyTaken3.setImageBitmap(recentPhoto3);
                    try {
                        recentlyTaken3.setRotation(PhotoHelpers.getRotationAngle(imagePath3));
                    } catch (IOException e) {
                        //
                    }
                    recentlyTaken3.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (imagePath3 == null || imagePath3.equals("")) {
                                SnackBarCreator.createError(R.id.photo_fragment_main_layout, PlaceholderFragment.this.getActivity(), getActivity().getString(R.string.chosen_image_was_not_found_or_invalid));
                            } else {
                                MainActivity.setPhotoToImageViewFromPath(getActivity(), imagePath3);
                            }
                        }
                    });
                }


                android.widget.Button btnCamera = (android.widget.Button) view.findViewById(R.id.btnCamera);
                android.widget.Button btnOpenGallery = (android.widget.Button) view.findViewById(R.id.btnOpenGallery);

                final MarshmallowPermission marshmallowPermission = new MarshmallowPermission(getActivity());

                /**
                 * If the user clicked the camera button, check if it has permissions
                 * and open camera if it has. If it doesn't, check if its marshmallow - if it
                 * is - request the permissions. Otherwise open the camera and take a photo.
                 */
                btnCamera.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Without camera permission, Marshmallow and later ask for it and stop, so
                        // the user taps again after granting; earlier versions grant permissions
                        // at install time and go straight to the camera.
                        if (!marshmallowPermission.checkPermissionForCamera()) {
                            //Request permissions
                            if (marshmallowPermission.checkMarshmallow()) {
                                marshmallowPermission.requestPermissionForCamera();
                            } else {
                                dispatchTakePictureIntent(getActivity());
                            }
                        } else {
                            dispatchTakePictureIntent(getActivity());
                        }

                    }
                });

                /**
                 * Open the gallery to pick a photo.
                 */
                btnOpenGallery.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // ACTION_PICK on the external images URI opens a gallery picker. It is
                        // started from the activity so the result reaches the SELECT_PICTURE
                        // branch there; with no gallery app, ActivityNotFoundException becomes an
                        // error snackbar.
                        Intent intent = new Intent(Intent.ACTION_PICK,
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        try {
                            getActivity().startActivityForResult(intent, SELECT_PICTURE);
                        } catch (ActivityNotFoundException e) {
                            SnackBarCreator.createError(R.id.photo_fragment_main_layout, PlaceholderFragment.this.getActivity(), getActivity().getString(R.string.open_gallery_failed));
                        }
                    }
                });

            } else {

                if (getArguments().getInt(ARG_SECTION_NUMBER) == 1) {
                    view = inflater.inflate(R.layout.fragment_main_document, container, false);
                    // Open the file picker activity and get a result back.
                    android.widget.Button btnBrowseFile = (android.widget.Button) view.findViewById(R.id.btn_choose_file);
                    btnBrowseFile.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // This is our main "file picker" Intent - its the one that shows our file list.
                            Intent intent = new Intent(getActivity(), FilePickerActivity.class);
                            // Request code FILE_PICKER must match the file-picker branch of
                            // MainActivity.onActivityResult, which expects a File under the extra
                            // "file".
                            getActivity().startActivityForResult(intent, Resources.FILE_PICKER);
                        }
                    });

                    // Until a file is chosen this button only reports that none was; the
                    // file-picker branch of onActivityResult replaces this listener after a pick.
                    FloatingActionButton fabDocument = (FloatingActionButton) view.findViewById(R.id.fab_document_scan);
                    fabDocument.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            SnackBarCreator.createError(R.id.fragment_document, getActivity(), getString(R.string.file_was_not_chosen));
                        }
                    });
                } else if (getArguments().getInt(ARG_SECTION_NUMBER) == 4) {
                    view = inflater.inflate(R.layout.fragment_main_url, container, false);
                    final FloatingActionButton fabUrl = (FloatingActionButton) view.findViewById(R.id.fab_url_scan);
                    final EditText etUrl = (EditText) view.findViewById(R.id.etUrl);

                    final android.widget.Button btn_clear_url = (android.widget.Button) view.findViewById(R.id.btn_url_clear);
                    // Clearing the field also hides the clear button, since the text is now empty.
                    btn_clear_url.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            etUrl.getText().clear();
                            btn_clear_url.setVisibility(View.INVISIBLE);
                        }
                    });

                    etUrl.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            // The clear button shows whenever there is text, and the scan button
                            // turns gray only while the whole text matches Patterns.WEB_URL, so
                            // typing "example.com" turns it gray. Any error set by a failed
                            // attempt is removed on the next edit.
                            if (etUrl.length() > 0)
                                btn_clear_url.setVisibility(View.VISIBLE);
                            else
                                btn_clear_url.setVisibility(View.INVISIBLE);
                            if (Patterns.WEB_URL.matcher(etUrl.getText()).matches()) {
                                fabUrl.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(PlaceholderFragment.this.getActivity(), R.color.main_gray)));
                            } else {
                                fabUrl.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(PlaceholderFragment.this.getActivity(), R.color.white)));
                            }
                            etUrl.setError(null);
                        }
                    });

                    /**
                     * Makes sure that the typed url address is valid, prefixes "http://" if needed
                     * and starts the url scan.
                     */
                    etUrl.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                            boolean handled = false;
                            String url;
                            // Only the keyboard's Go action is handled; for other actions false is
                            // returned so the system applies its default handling.
                            if (actionId == EditorInfo.IME_ACTION_GO) {
                                handled = true;
                                if (!Patterns.WEB_URL.matcher(etUrl.getText()).matches()) {
                                    etUrl.requestFocus();
                                    etUrl.setError(getString(R.string.invalid_url));
                                } else {
                                    if (AccountHelpers.checkIfLoggedInOrLogin(getActivity())) {
                                        url = etUrl.getText().toString();
                                        if (!(url.startsWith("http"))) {
                                            url = "http://" + url;
                                        }

                                        if (AccountHelpers.checkIfLoggedInOrLogin(getActivity())) {
                                            // The token is read again just before the task is
                                            // created, so it matches what shared preferences hold
                                            // at that moment rather than when the view was built.
                                            loginToken = LoginTokenHelpers.getLoginTokenFromSharedPrefs(getActivity());
                                            CreateUrlProcess createUrlProcess = new CreateUrlProcess(getActivity(),
                                                    etUrl, loginToken, R.id.main_content, mService, mFirebaseAnalytics);

                                            // On Honeycomb and later the prefixed url is passed to
                                            // the task running on the thread pool, as for the
                                            // other scan tasks.
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                                                createUrlProcess.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
                                            else
                                                createUrlProcess.execute(etUrl.getText().toString());
                                        }

                                        // Hide the keyboard if a view has focus
                                        View view = getActivity().getCurrentFocus();
                                        // After submitting, the keyboard is hidden using the
                                        // window token of whichever view has focus.
                                        if (view != null) {
                                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                                        }
                                    }
                                }

                            }
                            return handled;
                        }
                    });

                    // The scan button runs the same validation, prefixing and submission as the
                    // keyboard's Go action above.
                    fabUrl.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!Patterns.WEB_URL.matcher(etUrl.getText()).matches()) {
                                etUrl.requestFocus();
                                etUrl.setError(getString(R.string.invalid_url));
                            } else {
                                if (AccountHelpers.checkIfLoggedInOrLogin(getActivity())) {
                                    String url = etUrl.getText().toString();
                                    if (!(url.startsWith("http"))) {
                                        url = "http://" + url;
                                    }

                                    if (AccountHelpers.checkIfLoggedInOrLogin(getActivity())) {
                                        loginToken = LoginTokenHelpers.getLoginTokenFromSharedPrefs(getActivity());
                                        CreateUrlProcess createUrlProcess = new CreateUrlProcess(getActivity(),
                                                etUrl, loginToken, R.id.main_content, mService, mFirebaseAnalytics);

                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                                            createUrlProcess.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
                                        else
                                            createUrlProcess.execute(etUrl.getText().toString());
                                    }

                                    // Hide the keyboard if a view has focus
                                    View view = getActivity().getCurrentFocus();
                                    if (view != null) {
                                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                                    }
                                }
                            }
                        }
                    });


                } else if (getArguments().getInt(ARG_SECTION_NUMBER) == 2) {

                    view = inflater.inflate(R.layout.fragment_main_text, container, false);
                    final FloatingActionButton fabTextButton = (FloatingActionButton) view.findViewById(R.id.fab_text_scan);
                    final EditText multiText = (EditText) view.findViewById(R.id.etMultiline);

                    final TextView clearMultilineTextView = (TextView) view.findViewById(R.id.clearMultilineTextView);
                    // Threshold for the gray ready tint: the tint changes only above 70
                    // characters, so 70 characters stay white and 71 turn gray. The scan button's
                    // listener does not consult this value.
                    final Integer minimumTextLength = 70;
                    clearMultilineTextView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            multiText.getText().clear();
                            clearMultilineTextView.setVisibility(View.INVISIBLE);
                        }
                    });

                    // Show the clear button if there is text and update the tint of the scan button.
                    multiText.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            if (multiText.length() > 0)
                                clearMultilineTextView.setVisibility(View.VISIBLE);
                            else
                                clearMultilineTextView.setVisibility(View.INVISIBLE);
                            if (multiText.length() > minimumTextLength) {
                                fabTextButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(
                                        PlaceholderFragment.this.getActivity(), R.color.main_gray)));
                            }
                            else {
                                fabTextButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(
                                        PlaceholderFragment.this.getActivity(), R.color.white)));
                            }
                            multiText.setError(null);
                        }
                    });

                    multiText.setError(null);
                    fabTextButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // AsyncTasksHelper.scanText receives the EditText itself rather than a
                            // copy of its text, along with the current mService.
                            AsyncTasksHelper.scanText(getActivity(), R.id.main_content,
                                    multiText, mService, mFirebaseAnalytics);
                        }
                    });
                }
            }
            return view;
        }
    }

    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages, and provides the tabs icons.
     * <p>
     * There are four section (fragments) - document, text, photo and url.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter implements PagerSlidingTabStrip.IconTabProvider {

        /**
         * Private, so only this activity creates the adapter; the class is an inner, non-static
         * one so getPageIconResId can read the activity's ICONS array.
         */
        private SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getPageIconResId(int position) {
            // Positions 0 to 3 map to the document, text, photo and url icon selectors.
            return ICONS[position];
        }

        /**
         * Pager positions start at 0 and section numbers at 1, hence the plus one passed to
         * newInstance.
         */
        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            // Return a PlaceholderFragment (defined as a static inner class above).
            return PlaceholderFragment.newInstance(position + 1);
        }

        /**
         * Must match ICONS.length and the four section numbers that onCreateView handles.
         */
        @Override
        public int getCount() {
            // Show 4 total pages.
            return 4;
        }

        /**
         * No titles are returned because the strip shows the icons from getPageIconResId instead.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            return null;
        }
    }

    /**
     * Switches the photo tab from the chooser to a preview of currentPhotoBitmap, opens the
     * language dialog and arms the scan button to upload photoPath. It does nothing if the bitmap
     * or any of the needed views is missing, for instance while the photo tab's view is not
     * attached.
     */
    public void setPhotoToImageView() {

        final ImageView imageView = (ImageView) findViewById(R.id.ivChosenPhoto);
        final AppCompatImageView clear_photo = (AppCompatImageView) findViewById(R.id.clear_photo);
        final FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab_photo_scan);
        final FrameLayout flAfterChoose = (FrameLayout) findViewById(R.id.flAfterChoosing);
        final LinearLayout llBeforeChoosing = (LinearLayout) findViewById(R.id.llMainPhotoFragment);

        if (currentPhotoBitmap != null && imageView != null && llBeforeChoosing != null && flAfterChoose != null && fab != null && clear_photo != null) {
            // Resize the bitmap before any rotation is applied
            final Bitmap scaled = PhotoHelpers.getResizedBitmap(currentPhotoBitmap);

            // Try and rotate bitmap photo according to the user's camera's rotation angle
            Bitmap rotated;
            // The resized bitmap is rotated by the angle read from photoPath; on failure the
            // unrotated bitmap is shown and a toast is displayed, so a preview appears either way.
            try {
                rotated = PhotoHelpers.RotateBitmap(scaled, PhotoHelpers.getRotationAngle(photoPath));
            } catch (IOException e) {
                rotated = scaled;
                Toast.makeText(this, getString(R.string.open_photo_failed), Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                rotated = scaled;
                Toast.makeText(this, getString(R.string.start_scan_failed), Toast.LENGTH_LONG).show();
            }

            imageView.setImageBitmap(rotated);
            llBeforeChoosing.setVisibility(View.GONE);
            flAfterChoose.setVisibility(View.VISIBLE);
            fab.setVisibility(View.VISIBLE);

            // Clearing only swaps the layouts back; photoPath, currentPhotoBitmap and
            // chosenLanguage keep their values until the next pick replaces them.
            clear_photo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    llBeforeChoosing.setVisibility(View.VISIBLE);
                    flAfterChoose.setVisibility(View.GONE);
                    fab.setVisibility(View.GONE);
                }
            });

            // The language dialog opens as soon as the preview appears; its OK button sets
            // chosenLanguage, which the scan button reads when clicked. If no OCR language list is
            // stored yet, languagePicker starts Init instead and shows no dialog.
            languagePicker(this);
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (AccountHelpers.checkIfLoggedInOrLogin(MainActivity.this)) {

                        // The token is re-read at click time so the upload uses what shared
                        // preferences hold at the moment of the scan.
                        loginToken = LoginTokenHelpers.getLoginTokenFromSharedPrefs(MainActivity.this);
                        CreatePhotoProcess createPhotoProcess = new CreatePhotoProcess(MainActivity.this,
                                chosenLanguage, loginToken, R.id.photo_fragment_main_layout, photoPath, mService, mFirebaseAnalytics);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                            createPhotoProcess.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        else
                            createPhotoProcess.execute();

                    }
                }
            });

        }
    }

    /**
     * Shows a dialog for choosing the OCR language and returns it, or returns null when no dialog
     * is shown. The list comes from a JSON string array stored under "OcrLanguages" in the "Init"
     * preferences, turned into key-to-name pairs by LanguageHelpers. OK stores the chosen key in
     * chosenLanguage, while Cancel and back restore the photo chooser layout.
     */
    public static AlertDialog languagePicker(final Activity activity) {

        final SharedPreferences sp = activity.getSharedPreferences("Init", Context.MODE_PRIVATE);
        Map<String, String> langs;
        final ArrayAdapter<String> adapter;
        final AppCompatCheckBox checkBox;
        final String presetLang;

        final String langsJson = sp.getString("OcrLanguages", "");
        // With no stored list the Init task is started and null is returned at once; a later call,
        // once the list has been stored, shows the dialog.
        if (langsJson.equals("")) {
            final Init init = new Init(activity, mFirebaseAnalytics, true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                init.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            else
                init.execute();
            return null;
        } else {
            final Gson parser = new Gson();
            // The spinner lists the dictionary's values, the display names, in the map's iteration
            // order; the keys are only recovered when OK is pressed.
            final String[] lang_mapping = parser.fromJson(langsJson, String[].class);
            langs = LanguageHelpers.getNamesDictionary(lang_mapping);

            // When getNamesDictionary gives null, the list falls back to the single pair "en" to
            // "English".
            if (langs != null)
                adapter = new ArrayAdapter<>(activity, R.layout.spinner_item,
                        langs.values().toArray(new String[0]));
            else {
                // Default backup language - English
                langs = new HashMap<>();
                langs.put("en", "English");
                adapter = new ArrayAdapter<>(activity, R.layout.spinner_item,
                        langs.values().toArray(new String[0]));
            }
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        }

        // The activity's ll_main is passed only to produce layout parameters; attachToRoot is
        // false, so the view is added to the dialog and not to the activity.
        final LinearLayout v = (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.lang_dialog, (ViewGroup) activity.findViewById(R.id.ll_main), false);

        final AppCompatSpinner spinner = (AppCompatSpinner) v.findViewById(R.id.spinner);
        spinner.setAdapter(adapter);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        presetLang = prefs.getString("language_chooser", "English");
        // The spinner starts on the saved default name, "English" unless one was saved;
        // getPosition looks it up by display name, not by key.
        spinner.setSelection(adapter.getPosition(presetLang));
        checkBox = (AppCompatCheckBox) v.findViewById(R.id.cb_lang_dialog);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The save-as-default checkbox appears only when the selection differs from the
                // saved default, since choosing the default again leaves nothing to save.
                if (adapter.getPosition(presetLang) != position)
                    checkBox.setVisibility(View.VISIBLE);
                else
                    checkBox.setVisibility(View.GONE);
            }

            public void onNothingSelected(AdapterView<?> parent) {
                // do nothing
            }
        });


        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        dialog.setView(v);
        try {
            final Map<String, String> finalLangs = langs;
            // The dialog can be cancelled; back and Cancel both show the chooser again and hide
            // the preview and scan button. The views are looked up at that moment, and any
            // exception from a missing view is ignored.
            return dialog.setCancelable(true)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Back button was pressed - go back to the photo choosing view
                            final FrameLayout flAfterChoose = (FrameLayout) activity.findViewById(R.id.flAfterChoosing);
                            final LinearLayout llBeforeChoosing = (LinearLayout) activity.findViewById(R.id.llMainPhotoFragment);
                            final FloatingActionButton fab = (FloatingActionButton) activity.findViewById(R.id.fab_photo_scan);
                            try {
                                llBeforeChoosing.setVisibility(View.VISIBLE);
                                flAfterChoose.setVisibility(View.GONE);
                                fab.setVisibility(View.GONE);
                            } catch (Exception e) {
                                //
                            }
                        }
                    })
                    .setNegativeButton(activity.getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // User cancelled the dialog - go back to the photo choosing view
                                    final FrameLayout flAfterChoose = (FrameLayout) activity.findViewById(R.id.flAfterChoosing);
                                    final LinearLayout llBeforeChoosing = (LinearLayout) activity.findViewById(R.id.llMainPhotoFragment);
                                    final FloatingActionButton fab = (FloatingActionButton) activity.findViewById(R.id.fab_photo_scan);
                                    try {
                                        llBeforeChoosing.setVisibility(View.VISIBLE);
                                        flAfterChoose.setVisibility(View.GONE);
                                        fab.setVisibility(View.GONE);
                                    } catch (Exception e) {
                                        //
                                    }

                                }
                            })
                    .setPositiveButton(activity.getString(R.string.ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    try {
                                        // The selected name is mapped back to its key, for example
                                        // "English" to "en"; if that lookup fails in any way the
                                        // key falls back to "en".
                                        chosenLanguage = LanguageHelpers.getKeyByValue(finalLangs,
                                                spinner.getSelectedItem().toString());
                                    } catch (Exception e) {
                                        chosenLanguage = "en";
                                    }
                                    // The name is saved as the new default only when the checkbox
                                    // was visible and ticked, so the spinner starts on it the next
                                    // time the dialog opens.
                                    if (checkBox.getVisibility() == View.VISIBLE) {
                                        if (checkBox.isChecked()) {
                                            SharedPreferences.Editor prefsEditor = prefs.edit();
                                            prefsEditor.putString("language_chooser", spinner.getSelectedItem().toString());
                                            prefsEditor.apply();
                                        }
                                    }
                                }
                            }).show();
        } catch (WindowManager.BadTokenException e) {
            // show throws BadTokenException when the activity's window is no longer valid, for
            // example after the activity has finished; the dialog is dropped and null is returned.
            return null;
        } catch (NullPointerException e) {
            return null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        /**
         * Bind to the billing service, refresh the login token and set up the drawer menu
         * according to the login state.
         */

        new ActivityUtils().bindToGooglePlayServices(this, mServiceConn);

        // Re-read on every resume, so a login or logout done in another screen is reflected here
        // and in the drawer. A login or logout made since the last resume gets its snackbar.
        LoginToken previousToken = loginToken;
        loginToken = LoginTokenHelpers.getLoginTokenFromSharedPrefs(this);
        // For example after logging in from another screen, previousToken is null and the new
        // token is not, so the login snackbar shows; right after onCreate both hold the same saved
        // value and nothing is shown.
        if (previousToken == null && loginToken != null)
            SnackBarCreator.createLogin(R.id.main_content, this);
        else if (previousToken != null && loginToken == null)
            SnackBarCreator.createLogout(R.id.main_content, this);
// Setup drawer view
        mDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        nvDrawer = (NavigationView) findViewById(R.id.nvView);
        NavDrawer navDrawer = new NavDrawer();
        // setupDrawerContent is told the login state, and the menu is then replaced with the
        // matching variant; clearing first keeps items from an earlier resume from piling up.
        navDrawer.setupDrawerContent(nvDrawer, this, loginToken != null);

        if (loginToken != null) {
            nvDrawer.getMenu().clear();
            nvDrawer.inflateMenu(R.menu.nav_drawer_logged_in);
        } else {
            nvDrawer.getMenu().clear();
            nvDrawer.inflateMenu(R.menu.nav_drawer_not_logged_in);
        }
        // Forces onCreateOptionsMenu to run again, so ActivityUtils.CreateOptionsMenu builds the
        // action bar menu anew after the login state may have changed.
        invalidateOptionsMenu();
    }

    /**
     * Shows the photo at the given path in the photo fragment and sets up its clear and scan buttons.
     * Called when one of the recently taken photos is clicked.
     */
    public static void setPhotoToImageViewFromPath(final Activity activity, final String path) {
        // Views are found through the given activity because this method is static and is called
        // from the fragment. photoPath and currentPhotoBitmap are left untouched; the scan button
        // uploads the path given here instead.
        final AppCompatImageView imageView = (AppCompatImageView) activity.findViewById(R.id.ivChosenPhoto);
        final AppCompatImageView clear_photo = (AppCompatImageView) activity.findViewById(R.id.clear_photo);
        final FrameLayout flAfterChoose = (FrameLayout) activity.findViewById(R.id.flAfterChoosing);
        final LinearLayout llBeforeChoosing = (LinearLayout) activity.findViewById(R.id.llMainPhotoFragment);
        final FloatingActionButton fab = (FloatingActionButton) activity.findViewById(R.id.fab_photo_scan);


        File file = new File(path);

        // A missing file or one PhotoHelpers.isImage rejects leaves the tab unchanged without any
        // message.
        if (file.exists() && PhotoHelpers.isImage(file)) {
            final Bitmap currentPhotoBitmap = BitmapFactory.decodeFile(path);
            final Bitmap scaled = PhotoHelpers.getResizedBitmap(currentPhotoBitmap);

            Bitmap rotated = null;
            try {
                rotated = PhotoHelpers.RotateBitmap(scaled, PhotoHelpers.getRotationAngle(path));
            } catch (IOException e) {
                rotated = scaled;
                Toast.makeText(activity, activity.getString(R.string.open_photo_failed), Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                rotated = scaled;
                Toast.makeText(activity, activity.getString(R.string.start_scan_failed), Toast.LENGTH_LONG).show();
            }

            // rotated is assigned on every path above, so this check only fails when RotateBitmap
            // itself returns null, which shows the not-found error instead of a preview.
            if (rotated != null) {
                imageView.setImageBitmap(rotated);
                llBeforeChoosing.setVisibility(View.GONE);
                flAfterChoose.setVisibility(View.VISIBLE);
                fab.setVisibility(View.VISIBLE);

                clear_photo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        llBeforeChoosing.setVisibility(View.VISIBLE);
                        flAfterChoose.setVisibility(View.GONE);
                        fab.setVisibility(View.GONE);
                    }
                });

                languagePicker(activity);
                fab.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (AccountHelpers.checkIfLoggedInOrLogin(activity)) {

                            // Assigns MainActivity's static token, the same field the document
                            // tab's scan reads, so both paths see the latest saved value.
                            loginToken = LoginTokenHelpers.getLoginTokenFromSharedPrefs(activity);
                            CreatePhotoProcess createPhotoProcess = new CreatePhotoProcess(activity,
                                    chosenLanguage, loginToken, R.id.photo_fragment_main_layout, path, mService, mFirebaseAnalytics);

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                                createPhotoProcess.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            else
                                createPhotoProcess.execute();

                        }
                    }
                });
            } else SnackBarCreator.createError(R.id.photo_fragment_main_layout, activity, activity.getString(R.string.chosen_image_was_not_found_or_invalid));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unbinds again in case onPause did not; the IllegalArgumentException thrown for a
        // connection that is already unbound is caught, as in onPause.
        if (mService != null) {
            try {
                unbindService(mServiceConn);
            } catch (IllegalArgumentException e) {
                //
            }
        }
    }
}
