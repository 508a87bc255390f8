// Stand-in for the scanning service's mobile SDK client. It does the service's work in process
// (obvotra.sdk.api.Cloud): web pages are fetched with java.net, files read from disk and photos
// read by Debian's tesseract.
package obvotra.sdk.mobile;

import obvotra.sdk.api.Cloud;
import obvotra.sdk.api.ObvotraCloud;
import obvotra.sdk.api.ObvotraProcess;
import obvotra.sdk.api.eProduct;
import obvotra.sdk.api.exceptions.CommandFailedException;
import obvotra.sdk.api.exceptions.SecurityTokenException;
import obvotra.sdk.api.models.LoginToken;
import obvotra.sdk.mobile.models.AdvancedProcessOptions;
import obvotra.sdk.mobile.models.Response.CheckPlanResponse;
import obvotra.sdk.mobile.models.Response.GooglePlayProduct;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;

public class ObvotraCloudForMobile {
    /** The service's product this client speaks for; the stand-in serves both alike. */
    private final eProduct product;
    private LoginToken token;

    public ObvotraCloudForMobile(eProduct product) {
        this.product = product;
    }

    public void setToken(LoginToken token) {
        this.token = token;
    }

    private String code() {
        return token == null ? null : token.getTemporarySecurityCode();
    }

    public void Signup(String firstName, String lastName, String email, String password) throws CommandFailedException, IOException {
        Cloud.signup(firstName, lastName, email, password);
    }

    public Integer getCredits() throws CommandFailedException, SecurityTokenException {
        return Cloud.credits(code());
    }

    public CheckPlanResponse CheckPlan() throws CommandFailedException, SecurityTokenException, IOException {
        return Cloud.plan(code());
    }

    public boolean VerifyToken() throws CommandFailedException, IOException {
        return Cloud.isValid(code());
    }

    public GooglePlayProduct[] ListProducts() throws CommandFailedException, SecurityTokenException, IOException {
        Cloud.verify(code());
        return Cloud.products();
    }

    public void Order(String purchaseData, String signature) throws CommandFailedException, SecurityTokenException, IOException {
        Cloud.order(code(), purchaseData, signature);
    }

    public ObvotraProcess CreateByText(String text, AdvancedProcessOptions options) throws CommandFailedException, SecurityTokenException {
        return Cloud.create(code(), text, null, "FreeText", null, options.getAndroidInProgressResults());
    }

    /**
     * Fetches the page (short timeouts) and scans its text. A failed fetch gives code 5.
     */
    public ObvotraProcess CreateByUrl(URI url, AdvancedProcessOptions options) throws CommandFailedException, SecurityTokenException {
        Cloud.verify(code());
        String page;
        try {
            HttpURLConnection connection = (HttpURLConnection) url.toURL().openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            if (connection.getResponseCode() >= 400)
                throw new IOException("HTTP " + connection.getResponseCode());
            page = read(connection.getInputStream());
        } catch (IOException | IllegalArgumentException e) {
            throw new CommandFailedException(5, 400, "Failed opening " + url + ": " + e.getMessage());
        }
        return Cloud.create(code(), stripHtml(page), url.toString(), "Url",
                url.toString().replaceFirst("^https?://", ""), options.getAndroidInProgressResults());
    }

    /**
     * Scans a text or HTML file. Other types give code 10.
     */
    public ObvotraProcess CreateByFile(File file, AdvancedProcessOptions options) throws CommandFailedException, SecurityTokenException, IOException {
        String extension = extension(file);
        if (!Arrays.asList(ObvotraCloud.SupportedFiles().getTextual()).contains(extension))
            throw new CommandFailedException(10, 415, "Files of type ." + extension + " are not supported.");
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        if (extension.startsWith("htm"))
            text = stripHtml(text);
        return Cloud.create(code(), text, null, "Textual", file.getName(), options.getAndroidInProgressResults());
    }

    /**
     * Reads the photo's text with tesseract in the given language (ISO 639-1) and scans it.
     */
    public ObvotraProcess CreateByOCR(File file, String language, AdvancedProcessOptions options) throws CommandFailedException, SecurityTokenException, IOException {
        String extension = extension(file);
        if (!Arrays.asList(ObvotraCloud.SupportedFiles().getOcr()).contains(extension))
            throw new CommandFailedException(10, 415, "Photos of type ." + extension + " are not supported.");
        if (language == null || !Arrays.asList(ObvotraCloud.SupportedOcrLanguages()).contains(language))
            throw new CommandFailedException(25, 400, "The language " + language + " is not supported.");
        Cloud.verify(code());
        Process tesseract = new ProcessBuilder("tesseract", file.getPath(), "stdout", "-l",
                new Locale(language).getISO3Language()).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        String text = read(tesseract.getInputStream());
        if (text.trim().isEmpty())
            throw new CommandFailedException(7, 422, "No text could be read from the photo.");
        return Cloud.create(code(), text, null, "Ocr", file.getName(), options.getAndroidInProgressResults());
    }

    public ObvotraProcess[] getProcesses() throws CommandFailedException, SecurityTokenException {
        return Cloud.processes(code());
    }

    /**
     * The text of an HTML page: scripts, styles and tags dropped, common entities decoded.
     */
    private static String stripHtml(String html) {
        return html.replaceAll("(?is)<(script|style)[^>]*>.*?</\\1>", " ").replaceAll("<[^>]+>", " ")
                .replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&#39;", "'").replace("&amp;", "&");
    }

    private static String extension(File file) {
        String name = file.getName();
        return name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
        in.close();
        return out.toString("UTF-8");
    }
}
