// Stand-in for the scanning service's SDK: what the service reads. OCR is Debian's tesseract.
package obvotra.sdk.api;

import obvotra.sdk.api.exceptions.CommandFailedException;
import obvotra.sdk.api.models.SupportedFiles;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ObvotraCloud {

    public static SupportedFiles SupportedFiles() throws CommandFailedException {
        return new SupportedFiles(new String[]{"txt", "htm", "html"},
                new String[]{"png", "jpg", "jpeg", "bmp", "tif", "tiff"});
    }

    /**
     * The languages the installed tesseract reads, as ISO 639-1 codes.
     */
    public static String[] SupportedOcrLanguages() throws CommandFailedException {
        List<String> languages = new ArrayList<>();
        try {
            Process process = new ProcessBuilder("tesseract", "--list-langs").redirectErrorStream(true).start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
            for (String line; (line = reader.readLine()) != null; ) {
                for (String code : Locale.getISOLanguages())
                    if (new Locale(code).getISO3Language().equals(line.trim()))
                        languages.add(code);
            }
            process.waitFor();
        } catch (IOException | InterruptedException e) {
            throw new CommandFailedException(9, 503, "Text recognition is not available: " + e.getMessage());
        }
        return languages.toArray(new String[0]);
    }
}
