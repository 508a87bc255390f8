/*
 * Drives the scan flows of MainActivity end to end under Robolectric: pasted text, a document
 * chosen through FilePickerActivity, a photo from the camera, the recent photos or the gallery, a
 * web address, and the education report shown to academic users. setUp must run before any
 * activity is built; it stores firstRun false and fills the "Init" lists of OCR languages and
 * textual file formats. mainOnTab opens the main screen on one page of its ViewPager. Each scan
 * test logs in through Phone, clicks a scan button and reads the outcome from the intent that
 * starts the next screen, whose "Process" extra process unwraps.
 */
package com.obvotra;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.obvotra.account.LoginActivity;
import com.obvotra.helpers.FilePickerActivity;
import com.obvotra.main.MainActivity;
import com.obvotra.results.EducationReport;
import com.obvotra.results.ResultsActivity;
import com.sun.net.httpserver.HttpServer;

import obvotra.sdk.api.ObvotraCloud;
import obvotra.sdk.api.ObvotraProcess;
import obvotra.sdk.api.models.ResultRecord;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    /**
     * Fifteen words and well over 30 characters, so it passes the length check. A text scan of it
     * is expected to take the first ten words, up to "sea", as its introduction, and a photo of it
     * to match at least 10 copied words.
     */
    static final String TEXT = "Rivers carry water from the mountains down to the sea through many valleys and plains";
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = Phone.setUp();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("firstRun", false).commit();
        // Written as Gson JSON arrays, the form SplashScreenTest finds under these keys after a
        // refresh; the file picker shows only the textual formats stored here.
        app.getSharedPreferences("Init", Context.MODE_PRIVATE).edit()
                .putString("OcrLanguages", new Gson().toJson(ObvotraCloud.SupportedOcrLanguages()))
                .putString("SupportedFileFormats", new Gson().toJson(ObvotraCloud.SupportedFiles().getTextual()))
                .commit();
    }

    /**
     * The tab index picks the page: the tests use 0 for files, 1 for text, 2 for photos and 3 for
     * web addresses. The main looper is idled after switching, so work the page posts runs before
     * its views are looked up.
     */
    private static MainActivity mainOnTab(int tab) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) main.findViewById(R.id.container)).setCurrentItem(tab);
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /**
     * The process travels as a Serializable extra under "Process"; its custom fields "type" and
     * "introduction" tell which scan was started and with what.
     */
    private static ObvotraProcess process(Intent results) {
        return (ObvotraProcess) results.getSerializableExtra("Process");
    }

    @Test
    public void textScanChecksTheLengthTheLoginAndTheCredits() throws Exception {
        MainActivity main = mainOnTab(1);
        EditText text = (EditText) main.findViewById(R.id.etMultiline);
        text.setText("Too short to scan");
        main.findViewById(R.id.fab_text_scan).performClick();
        assertEquals("The text must have at least 30 characters", text.getError().toString());

        text.setText(TEXT);
        main.findViewById(R.id.fab_text_scan).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        Phone.logIn(Phone.newAccount(), Phone.PASSWORD);
        main.findViewById(R.id.fab_text_scan).performClick();
        Phone.waitFor(() -> Phone.dialogTexts().contains("This scan needs 1 credits and you have 0 left."));

        // The arguments of buyOnAccountScreen are used as they stand; after it the same click
        // succeeds.
        Phone.buyOnAccountScreen(0, true);
        main.findViewById(R.id.fab_text_scan).performClick();
        Intent results = Phone.waitForStart(main, ResultsActivity.class);
        assertEquals("FreeText", process(results).getCustomFields().get("type"));
        assertEquals("Rivers carry water from the mountains down to the sea", process(results).getCustomFields().get("introduction"));
        assertEquals("", text.getText().toString());
    }

    @Test
    public void filePickerListsFoldersThenSupportedFilesAndClimbsToTheRoot() throws Exception {
        // Files are written under the external storage root; docs is a folder with one file
        // inside.
        File root = Environment.getExternalStorageDirectory();
        new File(root, "docs").mkdirs();
        for (String name : new String[]{"docs/inner.html", "notes.txt", "b.pdf", "photo.jpg"})
            new FileWriter(new File(root, name)).append(TEXT).close();
        FilePickerActivity picker = Robolectric.buildActivity(FilePickerActivity.class).setup().get();
        ListView list = (ListView) picker.findViewById(R.id.list);
        List<String> names = items(list);
        // Folders come before files, and b.pdf and photo.jpg are hidden because they are outside
        // the textual formats setUp stored.
        assertTrue(names.toString(), names.indexOf("docs") < names.indexOf("notes.txt"));
        assertTrue(!names.contains("b.pdf") && !names.contains("photo.jpg"));

        // Tapping the folder lists its contents and puts "Storage/docs" in the subtitle. The Home
        // item climbs one level back to the first listing, and at the root it finishes the picker
        // instead.
        list.performItemClick(null, names.indexOf("docs"), 0);
        assertEquals(Arrays.asList("inner.html"), items(list));
        assertEquals("Storage/docs", ((TextView) picker.findViewById(R.id.tvSubtitle)).getText().toString());
        shadowOf(picker).clickMenuItem(android.R.id.home);
        assertEquals(names, items(list));
        shadowOf(picker).clickMenuItem(android.R.id.home);
        assertTrue(picker.isFinishing());
    }

    /**
     * Reads the adapter's items as strings, one per row, in display order.
     */
    private static List<String> items(ListView list) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            items.add((String) list.getAdapter().getItem(i));
        return items;
    }

    @Test
    public void chosenFileShowsOnTheCardOpensAndIsScanned() throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "notes.txt");
        new FileWriter(file).append(TEXT).close();
        Phone.loggedInWithCredits();
        MainActivity main = mainOnTab(0);
        main.findViewById(R.id.btn_choose_file).performClick();
        // The pick request is handed to the picker, and the picker's result goes back through
        // receiveResult, the way the framework would deliver it to MainActivity.
        Intent pick = shadowOf(main).getNextStartedActivity();
        FilePickerActivity picker = Robolectric.buildActivity(FilePickerActivity.class, pick).setup().get();
        ListView list = (ListView) picker.findViewById(R.id.list);
        list.performItemClick(null, items(list).indexOf("notes.txt"), 0);
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());

        // Once a file is chosen, its card replaces the choose button and shows the file's name.
        assertEquals(View.VISIBLE, main.findViewById(R.id.chosen_file_card).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.btn_choose_file).getVisibility());
        assertEquals("notes.txt", ((TextView) main.findViewById(R.id.chosen_file_name)).getText().toString());
        // With no app registered to view text/plain, the open button only reports that nothing can
        // open the file.
        main.findViewById(R.id.btn_open_file).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Phone.texts(main).contains("No app can open this file"));

        ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = new ActivityInfo();
        viewer.activityInfo.packageName = "com.example.viewer";
        viewer.activityInfo.name = "Viewer";
        // The intent registered here matches what the app builds: ACTION_VIEW on a FileProvider
        // content URI under the app's authority, with type text/plain. The next click then starts
        // it, and its content scheme shows the file is shared by URI, not by path.
        Intent view = new Intent(Intent.ACTION_VIEW);
        view.setDataAndType(android.support.v4.content.FileProvider.getUriForFile(main, "com.obvotra.fileprovider", file), "text/plain");
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(view, viewer);
        main.findViewById(R.id.btn_open_file).performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals("text/plain", opened.getType());
        assertEquals("content", opened.getData().getScheme());

        main.findViewById(R.id.fab_document_scan).performClick();
        Intent results = Phone.waitForStart(main, ResultsActivity.class);
        // A document scan takes the file name as its introduction.
        assertEquals("notes.txt", process(results).getCustomFields().get("introduction"));

        // Clearing restores the choose button, after which a scan only asks for a file first.
        main.findViewById(R.id.btn_clear_file).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_choose_file).getVisibility());
        main.findViewById(R.id.fab_document_scan).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Phone.texts(main).contains("Choose a file first"));
    }

    @Test
    public void photoFromTheCameraIsShownRotatedReadAndScanned() throws Exception {
        // A camera app is registered so the capture intent that btnCamera sends can resolve.
        Phone.loggedInWithCredits();
        Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(capture, camera);
        // An earlier scan whose words the photo repeats.
        MainActivity main = mainOnTab(1);
        ((EditText) main.findViewById(R.id.etMultiline)).setText(TEXT);
        main.findViewById(R.id.fab_text_scan).performClick();
        Phone.waitForStart(main, ResultsActivity.class);

        ((ViewPager) main.findViewById(R.id.container)).setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.btnCamera).performClick();
        Intent taking = shadowOf(main).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, taking.getAction());
        // The camera app writes the photo where the app asked, turned a quarter.
        BufferedImage photo = new BufferedImage(1400, 300, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = photo.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 1400, 300);
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 40));
        g.drawString("Rivers carry water from the mountains down to the sea", 20, 120);
        g.drawString("through many valleys and plains", 20, 200);
        // The image goes to MainActivity.photoPath, where the app expects the capture; the result
        // carries no data, so the app has only that file to read.
        ImageIO.write(photo, "jpg", new File(MainActivity.photoPath));
        ExifInterface exif = new ExifInterface(MainActivity.photoPath);
        // EXIF orientation 90 on a 1400 by 300 image: once applied, the shown bitmap is 300 wide
        // and 1400 high before any scaling, which the taller-than-wide check proves.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        shadowOf(main).receiveResult(taking, Activity.RESULT_OK, null);

        assertEquals(View.VISIBLE, main.findViewById(R.id.flAfterChoosing).getVisibility());
        BitmapDrawable shown = (BitmapDrawable) ((ImageView) main.findViewById(R.id.ivChosenPhoto)).getDrawable();
        assertTrue(shown.getBitmap().getHeight() > shown.getBitmap().getWidth());
        // Idling lets the language dialog appear; it lists English from the languages setUp
        // stored, and the positive button accepts it.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Phone.dialogTexts().toString(), Phone.dialogTexts().contains("English"));
        Phone.tapDialogButton(android.content.DialogInterface.BUTTON_POSITIVE);

        main.findViewById(R.id.fab_photo_scan).performClick();
        // The photo scan is typed "Ocr"; the test waits for progress 100 before reading results,
        // and every match must have at least 10 words copied from the earlier text scan.
        Intent results = Phone.waitForStart(main, ResultsActivity.class);
        assertEquals("Ocr", process(results).getCustomFields().get("type"));
        Phone.waitFor(() -> process(results).getCurrentProgress() == 100);
        ResultRecord[] found = process(results).GetResults();
        assertTrue(found.length >= 1);
        for (ResultRecord result : found)
            assertTrue(result.getNumberOfCopiedWords() >= 10);
    }

    /** The phone's media store: the camera's photos, newest first. */
    public static class Photos extends ContentProvider {
        /**
         * Static, so the test and the provider instance Robolectric creates share one list; a
         * path's index is its _ID, and the list keeps the order in which photos were added.
         */
        static final List<String> paths = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (int i = 0; i < paths.size(); i++)
                if (uri.getLastPathSegment().equals("media") || uri.getLastPathSegment().equals(String.valueOf(i))) {
                    Object[] row = new Object[projection.length];
                    for (int c = 0; c < projection.length; c++)
                        row[c] = projection[c].equals(MediaStore.Images.Media.DATA) ? paths.get(i) : projection[c].equals(MediaStore.Images.Media._ID) ? i : null;
                    cursor.addRow(row);
                }
            return cursor;
        }

        /**
         * Only query carries data; the rest return fixed values, since the tests never write to
         * the store.
         */
        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return "image/jpeg"; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
    }

    @Test
    public void photoFromTheRecentCameraPhotosOrTheGalleryIsShown() throws Exception {
        // Three blank 400 by 300 JPEGs in DCIM/Camera, the first marked as rotated 90 degrees.
        File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        camera.mkdirs();
        // The list is cleared first, so indices 0 to 2 match IMG_1 to IMG_3 even if another test
        // filled it.
        Photos.paths.clear();
        for (int i = 1; i <= 3; i++) {
            File photo = new File(camera, "IMG_" + i + ".jpg");
            ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "jpg", photo);
            Photos.paths.add(photo.getPath());
        }
        ExifInterface exif = new ExifInterface(Photos.paths.get(0));
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        // Registered under MediaStore.AUTHORITY before the main screen opens, so the media queries
        // the photo page makes reach Photos.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, Robolectric.setupContentProvider(Photos.class));

        MainActivity main = mainOnTab(2);
        assertEquals(View.VISIBLE, main.findViewById(R.id.llRecentPhotos).getVisibility());
        // The first thumbnail is turned 90 degrees, from the EXIF tag on IMG_1.
        assertEquals(90f, main.findViewById(R.id.iv_recently_taken_1).getRotation(), 0);
        // Picking a thumbnail shows the preview and the scan button; the negative button of the
        // dialog that follows cancels the choice and brings back the main photo layout.
        main.findViewById(R.id.iv_recently_taken_2).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.flAfterChoosing).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.fab_photo_scan).getVisibility());
        Phone.tapDialogButton(android.content.DialogInterface.BUTTON_NEGATIVE);
        assertEquals(View.VISIBLE, main.findViewById(R.id.llMainPhotoFragment).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.flAfterChoosing).getVisibility());

        // The gallery is asked for images with ACTION_PICK. The returned URI ends in 2, which
        // Photos resolves to paths.get(2), and that path is what MainActivity then holds as
        // photoPath.
        main.findViewById(R.id.btnOpenGallery).performClick();
        Intent pick = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/2")));
        assertEquals(Photos.paths.get(2), MainActivity.photoPath);
        assertEquals(View.VISIBLE, main.findViewById(R.id.flAfterChoosing).getVisibility());
    }

    @Test
    public void webAddressIsCheckedPrefixedAndScanned() throws Exception {
        // Port 0 lets the system pick a free port on the loopback interface, read back through
        // getAddress().getPort().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/page", exchange -> {
            // The page length in bytes goes into the response headers before the body is written.
            byte[] page = ("<html><head><style>p {}</style></head><body><p>" + TEXT + "</p></body></html>").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.start();
        try {
            Phone.loggedInWithCredits();
            MainActivity main = mainOnTab(3);
            EditText url = (EditText) main.findViewById(R.id.etUrl);
            // Text that is not an address fails in the field itself, before any request.
            url.setText("not an address");
            main.findViewById(R.id.fab_url_scan).performClick();
            assertEquals("This web address is not valid", url.getError().toString());

            // Passes the field's check, but no web address may hold two '#'.
            url.setText("127.0.0.1:" + server.getAddress().getPort() + "/page#a#b");
            main.findViewById(R.id.fab_url_scan).performClick();
            Phone.waitFor(() -> Phone.dialogTexts().contains("Invalid address"));
            Phone.tapDialogButton(android.content.DialogInterface.BUTTON_POSITIVE);

            // The address has no scheme; the scan is expected to go through, keep the address as
            // typed for its introduction, and then clear the field.
            String address = "127.0.0.1:" + server.getAddress().getPort() + "/page";
            url.setText(address);
            main.findViewById(R.id.fab_url_scan).performClick();
            Intent results = Phone.waitForStart(main, ResultsActivity.class);
            assertEquals("Url", process(results).getCustomFields().get("type"));
            assertEquals(address, process(results).getCustomFields().get("introduction"));
            assertEquals("", url.getText().toString());
        } finally {
            // Stopping with no delay in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void academicUsersGetTheEducationReport() throws Exception {
        // User type "1" is the academic type; with it, the text scan opens EducationReport instead
        // of ResultsActivity.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_user_type", "1").commit();
        Phone.loggedInWithCredits();
        MainActivity main = mainOnTab(1);
        ((EditText) main.findViewById(R.id.etMultiline)).setText(TEXT);
        main.findViewById(R.id.fab_text_scan).performClick();
        Intent report = Phone.waitForStart(main, EducationReport.class);

        // The report screen is built from the same intent, so it carries the same process.
        EducationReport screen = Robolectric.buildActivity(EducationReport.class, report).setup().get();
        WebView page = (WebView) screen.findViewById(R.id.webView);
        // Its WebView loads the education-ui page for the process id without a header, and sends
        // the stored token's temporary security code as a Bearer Authorization header.
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("/education-ui/" + process(report).getPID() + "/1?header=false"));
        assertEquals("Bearer " + com.obvotra.helpers.LoginTokenHelpers.getLoginTokenFromSharedPrefs(screen).getTemporarySecurityCode(),
                shadowOf(page).getLastAdditionalHttpHeaders().get("Authorization"));
    }
}
