/*
 * Lets the user browse external storage and pick one document, which it returns to the caller as
 * the result. Each refresh(directory) call lists the readable subfolders of that directory first,
 * then its readable files whose extension is supported, and records the directory in currentFile.
 * Tapping a folder refreshes into it, and tapping a file finishes with RESULT_OK and the File
 * under the extra "file". The toolbar home button moves up one level, or closes the picker at the
 * storage root. The list of supported extensions comes from shared preferences, with the class
 * constants as the fallback.
 */
package com.obvotra.helpers;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obvotra.R;
import com.obvotra.customviews.ErrorView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;

public class FilePickerActivity extends AppCompatActivity {
    /**
     * The directory now on screen; tapped names are resolved against it and the home button climbs
     * from it.
     */
    private File currentFile;
    /**
     * Subtitle text: the directory path, with the external storage root prefix replaced by a
     * localized label.
     */
    private String currentPath;
    private ListView list;
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Extension suffixes, dot included, used as the fallback filter when no format list is stored
     * and always used to pick row icons.
     */
    public static final String PDF = ".pdf";
    public static final String DOC = ".doc";
    public static final String DOCX = ".docx";
    public static final String HTM = ".htm";
    public static final String HTML = ".html";
    public static final String TXT = ".txt";
    public static final String RTF = ".rtf";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_picker);
        ActivityUtils.setToolbar(this);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        list = (ListView) findViewById(R.id.list);
        list.setPadding(20, 20, 20, 20);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows hold bare names, so the full File is rebuilt from the current directory.
                String selectedFileString = (String) list.getItemAtPosition(position);
                File chosenFile = getChosenFile(selectedFileString);
                if (chosenFile.isDirectory()) {
                    refresh(chosenFile);
                } else {
                    // File is Serializable, so it can travel in the result intent under the key
                    // "file".
                    Intent fileIntent = new Intent();
                    fileIntent.putExtra("file", chosenFile);
                    setResult(RESULT_OK, fileIntent);
                    finish();
                }
            }
        });
        // Browsing always starts at the external storage root, which is also where the home button
        // stops and closes the picker.
        refresh(Environment.getExternalStorageDirectory());
    }

    @Override
    public void onResume()
    {
        super.onResume();
        ActivityUtils.checksVerifiedOrReload(this, R.id.llFilePicker,mFirebaseAnalytics);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Paths are compared as strings; at the root the picker closes with no result,
                // otherwise it shows the parent folder.
                if (currentFile.getPath().equals(Environment.getExternalStorageDirectory().getPath()))
                    finish();
                else {
                    currentFile = currentFile.getParentFile();
                    currentPath = currentFile.getPath();
                    refresh(currentFile);
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Rebuilds the whole list for the given directory and updates currentFile and the subtitle, so
     * every navigation step goes through here.
     */
    private void refresh(File directory) {
        currentPath = directory.getPath();
        currentFile = directory;

        // For example, with root R and directory R/Download, the subtitle becomes the main-folder
        // label followed by /Download.
        if (currentPath.startsWith(Environment.getExternalStorageDirectory().getPath()))
            currentPath = getString(R.string.file_picker_main_folder) + currentPath.substring(Environment.getExternalStorageDirectory().getPath().length(), currentPath.length());

        if (directory.exists()) {

            // Only readable folders are listed, so the user cannot step into one that cannot be
            // listed.
            final File[] dirs = directory.listFiles(new FileFilter() {
                public boolean accept(File file) {
                    return (file.isDirectory() && file.canRead());
                }

            });

            final File[] files = directory.listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {

                    // Directories are excluded here because the first listing already holds them.
                    boolean isFileSupported = !file.isDirectory() && file.canRead();
                    if (isFileSupported) {
                        // The stored value is expected to be a JSON array of extensions without
                        // the leading dot.
                        SharedPreferences prefs = getSharedPreferences("Init", MODE_PRIVATE);
                        String json = prefs.getString("SupportedFileFormats", "");

                        Gson gson = new Gson();
                        String[] supportedFormats = gson.fromJson(json, String[].class);

                        // When the stored value yields no array, the seven built-in extensions
                        // decide.
                        if (supportedFormats == null) {
                            return file.getName().toLowerCase().endsWith(PDF) ||
                                    file.getName().toLowerCase().endsWith(DOC) ||
                                    file.getName().toLowerCase().endsWith(DOCX) ||
                                    file.getName().toLowerCase().endsWith(HTM) ||
                                    file.getName().toLowerCase().endsWith(HTML) ||
                                    file.getName().toLowerCase().endsWith(TXT) ||
                                    file.getName().toLowerCase().endsWith(RTF);
                        } else {
                            for (int i = 0; i < supportedFormats.length; i++) {
                                // A dot is prepended to each stored entry and the file name is
                                // lowercased, so a stored "pdf" matches "Report.PDF".
                                if (file.getName().toLowerCase().endsWith("." + supportedFormats[i]))
                                    return true;
                            }
                        }
                    }

                    return false;
                }
            });

            String[] fileList;
            if (dirs != null && files != null)
                fileList = new String[dirs.length + files.length];
            else
                fileList = new String[0];

            // Folders fill the first positions and files follow, each group sorted by path;
            // getView relies on this order to tell folders from files.
            int i = 0;
            if (dirs != null) {
                Arrays.sort(dirs);
                for (File dir : dirs)
                    fileList[i++] = dir.getName();
            }
            if (files != null) {
                Arrays.sort(files);
                for (File file : files)
                    fileList[i++] = file.getName();
            }

            TextView tvPath = (TextView) findViewById(R.id.tvSubtitle);
            tvPath.setText(currentPath);

            LinearLayout errorLayout = (LinearLayout) findViewById(R.id.llErrorView);

            // A folder with nothing to show displays the error view with the no-files message;
            // otherwise that view is hidden.
            if (dirs != null && files != null && dirs.length + files.length == 0) {
                if (errorLayout != null)
                    errorLayout.setVisibility(View.VISIBLE);

                ErrorView.Create(this,
                        (LinearLayout) findViewById(R.id.llErrorView),
                        R.drawable.no_files,
                        getString(R.string.no_files_to_scan));
            } else {
                if (errorLayout != null)
                    errorLayout.setVisibility(View.GONE);
            }

            // Each row is a single-line TextView with an icon on its left.
            ArrayAdapter adapter = new ArrayAdapter<String>(this, R.layout.file_picker_item, fileList) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);
                    TextView textView = (TextView) view;
                    textView.setSingleLine(true);

                    // Positions below the folder count are folders, because of the order in which
                    // fileList was filled.
                    if (dirs == null || position < dirs.length)
                        textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.folder, 0, 0, 0);
                    else {
                        // Icons follow the lowercased extension; .doc and .docx share one icon,
                        // and extensions outside the constants get the generic file icon.
                        String text = textView.getText().toString();
                        text = text.toLowerCase();

                        if (text.endsWith(PDF))
                            textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.file_type_pdf, 0, 0, 0);
                        else if (text.endsWith(DOC))
                            textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.file_type_doc, 0, 0, 0);
                        else if (text.endsWith(DOCX))
                            textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.file_type_doc, 0, 0, 0);
                        else if (text.endsWith(TXT))
                            textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.file_type_txt, 0, 0, 0);
                        else if (text.endsWith(HTM) || text.endsWith(HTML))
                            textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.file_type_html, 0, 0, 0);
                        else if (text.endsWith(RTF))
                            textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.file_type_rtf, 0, 0, 0);
                        else
                            textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.file, 0, 0, 0);
                    }

                    textView.setCompoundDrawablePadding(25);

                    return view;
                }
            };

            // Setting a new adapter replaces the previous directory's rows.
            list.setAdapter(adapter);
        }
    }

    /**
     * Joins a listed name onto the directory now on screen.
     */
    private File getChosenFile(String fileChosen) {
        return new File(currentFile, fileChosen);
    }

}
