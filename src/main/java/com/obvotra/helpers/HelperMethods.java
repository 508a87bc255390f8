/*
 * Static utilities for converting units, extracting a host, copying a stream to a file and
 * checking whether a package is installed.
 */
package com.obvotra.helpers;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.res.Resources;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;

public class HelperMethods {
    /**
     * Scales by the system display density and truncates, so 10 dp at density 2.75 gives 27 px.
     */
    public static int dpToPixel(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static String getDomainName(String url) throws URISyntaxException {
        URI uri = new URI(url);
        String domain = uri.getHost();
        // An address without a host, such as one without a scheme, gives null.
        return domain != null && domain.startsWith("www.") ? domain.substring(4) : domain;
    }

    public static void copyInputStreamToFile(InputStream in, File file) {
        // Both streams are closed on exit, including the caller's stream; any failure is printed
        // and swallowed, so a partly written file can remain.
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buf = new byte[1024];
            int len;
            while ((len = input.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The string is looked up as a package name; NameNotFoundException means it is not installed.
     */
    public static boolean appInstalledOrNot(Activity activity, String uri) {
        PackageManager pm = activity.getPackageManager();
        boolean app_installed = false;
        try {
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }
}
