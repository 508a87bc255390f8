/*
 * Opens a local file in an external viewer. It derives a MIME type from the file's extension,
 * wraps the file in a content uri under the "com.obvotra.fileprovider" authority, checks that some
 * app can take it, logs an "open_file" analytics event and starts the viewer.
 */
package com.obvotra.helpers;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.webkit.MimeTypeMap;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.io.IOException;

public class FileHelpers {

    /**
     * Opens the file in another app through GenericFileProvider, typed by its extension.
     *
     * @throws IOException when no installed app can open it
     */
    public static void openFile(Activity activity, File file, FirebaseAnalytics mFirebaseAnalytics) throws IOException {
        String name = file.getName();
        // Takes everything after the last dot, lower-cased: "Report.PDF" gives "pdf". A name with
        // no dot gives the whole name, because lastIndexOf returns -1 and the substring starts at
        // 0.
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        Uri uri = FileProvider.getUriForFile(activity, "com.obvotra.fileprovider", file);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, mimeType != null ? mimeType : "*/*");
        // The chosen viewer gets temporary read access to this one uri only.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // This check comes before logging, so a file that cannot be opened records no event.
        if (intent.resolveActivity(activity.getPackageManager()) == null)
            throw new IOException("No app can open " + name);

        Bundle bundle = new Bundle();
        bundle.putString("type", extension);
        mFirebaseAnalytics.logEvent("open_file", bundle);
        activity.startActivity(intent);
    }
}
