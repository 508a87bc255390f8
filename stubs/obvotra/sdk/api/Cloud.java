// Stand-in for the scanning service's cloud, run in process: accounts, tokens, credits, orders and
// scans, kept in memory for the life of the process and shared by every SDK object. Each new scan
// is compared with the earlier ones (its internal database) and then runs for SCAN_TIME, its results
// coming due in turn. It refuses what the service refuses, with the error codes the app handles.
package obvotra.sdk.api;

import android.os.Bundle;

import com.android.vending.billing.BillingService;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import obvotra.sdk.api.exceptions.CommandFailedException;
import obvotra.sdk.api.exceptions.SecurityTokenException;
import obvotra.sdk.api.models.LoginToken;
import obvotra.sdk.api.models.ResultRecord;
import obvotra.sdk.mobile.models.Response.CheckPlanResponse;
import obvotra.sdk.mobile.models.Response.GooglePlayProduct;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Cloud {
    /** Consecutive words two texts must share before they count as copied. */
    static final int RUN = 5;
    static final int WORDS_PER_CREDIT = 250;
    static final long TOKEN_LIFETIME = 48L * 60 * 60 * 1000;
    static final long SCAN_TIME = 4000;
    private static final Pattern WORD = Pattern.compile("[\\p{L}\\p{N}]+");

    private static class Account {
        String firstName, lastName, password;
        int credits;
        String plan = "Free";
        boolean subscription;
    }

    private static class Session {
        String email;
        Date expire;
    }

    static class Scan {
        ObvotraProcess process;
        String email;
        String url;
        List<String> words;
        ResultRecord[] results;
        long started;

        /** When result i comes due: the results come in turn within the scan's time. */
        long due(int i) {
            return started + SCAN_TIME * (i + 1) / (results.length + 1);
        }

        int progress() {
            return (int) Math.min(100, (System.currentTimeMillis() - started) * 100 / SCAN_TIME);
        }

        ResultRecord[] resultsDue() {
            int due = 0;
            while (due < results.length && due(due) <= System.currentTimeMillis())
                due++;
            return Arrays.copyOf(results, due);
        }
    }

    private static final Map<String, Account> accounts = new HashMap<>();
    private static final Map<String, Session> sessions = new HashMap<>();
    private static final List<Scan> scans = new ArrayList<>();
    private static final Set<String> orderedTokens = new HashSet<>();
    private static final List<String[]> outbox = new ArrayList<>();

    public static synchronized void signup(String firstName, String lastName, String email, String password) throws CommandFailedException {
        if (accounts.containsKey(email))
            throw new CommandFailedException(34, 409, "The email " + email + " is already signed up.");
        Account account = new Account();
        account.firstName = firstName;
        account.lastName = lastName;
        account.password = password;
        accounts.put(email, account);
    }

    public static synchronized LoginToken login(String email, String password) throws CommandFailedException {
        Account account = accounts.get(email);
        if (account == null || !account.password.equals(password))
            throw new CommandFailedException(2, 401, "Invalid email or password.");
        Session session = new Session();
        session.email = email;
        session.expire = new Date(System.currentTimeMillis() + TOKEN_LIFETIME);
        String code = UUID.randomUUID().toString();
        sessions.put(code, session);
        return new LoginToken(code, session.expire);
    }

    public static synchronized boolean isValid(String securityCode) {
        Session session = securityCode == null ? null : sessions.get(securityCode);
        return session != null && session.expire.after(new Date());
    }

    private static Account account(String securityCode) throws SecurityTokenException {
        if (!isValid(securityCode))
            throw new SecurityTokenException("The login token is missing, unknown or expired.");
        return accounts.get(sessions.get(securityCode).email);
    }

    public static synchronized void verify(String securityCode) throws SecurityTokenException {
        account(securityCode);
    }

    public static synchronized int credits(String securityCode) throws SecurityTokenException {
        return account(securityCode).credits;
    }

    public static synchronized CheckPlanResponse plan(String securityCode) throws SecurityTokenException {
        Account account = account(securityCode);
        return new CheckPlanResponse(account.subscription, account.plan);
    }

    /**
     * Plans are not sold in the app; only a test's own call changes one.
     */
    public static synchronized void setPlan(String email, String plan, boolean subscription) {
        accounts.get(email).plan = plan;
        accounts.get(email).subscription = subscription;
    }

    public static GooglePlayProduct[] products() {
        List<GooglePlayProduct> products = new ArrayList<>();
        for (String[] row : BillingService.products())
            products.add(new GooglePlayProduct(row[0], Integer.parseInt(row[1])));
        return products.toArray(new GooglePlayProduct[0]);
    }

    /**
     * The purchase check: credits a product only for a purchase Play billing recorded as paid, whose
     * signature matches, and that was not ordered before.
     */
    public static synchronized void order(String securityCode, String purchaseData, String signature)
            throws CommandFailedException, SecurityTokenException {
        Account account = account(securityCode);
        try {
            JSONObject purchase = new JSONObject(purchaseData);
            String token = purchase.getString("purchaseToken");
            String[] product = BillingService.product(purchase.getString("productId"));
            if (product != null && BillingService.isPaid(token) && BillingService.sign(purchaseData).equals(signature)
                    && orderedTokens.add(token)) {
                account.credits += Integer.parseInt(product[1]);
                return;
            }
        } catch (JSONException | NullPointerException e) {
            // Falls through to the refusal below.
        }
        throw new CommandFailedException(1, 400, "The purchase could not be verified.");
    }

    /**
     * Charges the scan, compares it with every earlier scan and keeps it. Each result is also
     * pushed to pushId when one is given, from a background thread as it comes due.
     */
    public static synchronized ObvotraProcess create(String securityCode, String text, String url, String type,
                                              String introduction, String pushId)
            throws CommandFailedException, SecurityTokenException {
        Account account = account(securityCode);
        List<String> original = new ArrayList<>();
        Matcher matcher = WORD.matcher(text);
        while (matcher.find())
            original.add(matcher.group());
        if (original.isEmpty())
            throw new CommandFailedException(11, 400, "There is no text to scan.");
        int cost = (original.size() + WORDS_PER_CREDIT - 1) / WORDS_PER_CREDIT;
        if (account.credits < cost)
            throw new CommandFailedException(17, 402, "This scan needs " + cost + " credits and you have "
                    + account.credits + " left.");
        account.credits -= cost;

        HashMap<String, String> fields = new HashMap<>();
        fields.put("type", type);
        fields.put("introduction", introduction != null ? introduction : join(original, 0, Math.min(10, original.size())));
        Scan scan = new Scan();
        scan.process = new ObvotraProcess(UUID.randomUUID(), fields, utcWallClock(), securityCode);
        scan.email = sessions.get(securityCode).email;
        scan.url = url;
        scan.words = new ArrayList<>();
        for (String word : original)
            scan.words.add(word.toLowerCase(Locale.ROOT));
        scan.results = compare(scan, original);
        scan.started = System.currentTimeMillis();
        scans.add(scan);

        if (pushId != null)
            new Thread(() -> {
                for (int i = 0; i < scan.results.length; i++) {
                    try {
                        Thread.sleep(Math.max(0, scan.due(i) - System.currentTimeMillis()));
                    } catch (InterruptedException e) {
                        return;
                    }
                    ResultRecord result = scan.results[i];
                    Bundle data = new Bundle();
                    data.putString("PID", scan.process.getPID().toString());
                    data.putString("percents", result.getPercents().toString());
                    data.putString("numberOfCopiedWords", result.getNumberOfCopiedWords().toString());
                    data.putString("CompareUrl", result.getEmbededComparison());
                    data.putString("url", result.getURL());
                    GoogleCloudMessaging.push(pushId, data);
                }
            }).start();
        return scan.process;
    }

    private static ResultRecord[] compare(Scan scan, List<String> original) {
        List<ResultRecord> results = new ArrayList<>();
        for (Scan earlier : scans) {
            Set<String> runs = new HashSet<>();
            for (int i = 0; i + RUN <= earlier.words.size(); i++)
                runs.add(join(earlier.words, i, i + RUN));
            boolean[] copied = new boolean[scan.words.size()];
            for (int i = 0; i + RUN <= scan.words.size(); i++)
                if (runs.contains(join(scan.words, i, i + RUN)))
                    Arrays.fill(copied, i, i + RUN, true);
            int count = 0;
            for (boolean word : copied)
                if (word)
                    count++;
            if (count > 0) {
                String source = earlier.url != null ? earlier.url : earlier.process.getCustomFields().get("introduction");
                results.add(new ResultRecord(earlier.url, count * 100 / copied.length, count,
                        comparison(source, original, copied), source,
                        scan.process.getCustomFields().get("introduction"),
                        earlier.process.getPID().toString(), earlier.process.getCustomFields().get("type")));
            }
        }
        return results.toArray(new ResultRecord[0]);
    }

    /**
     * A data: URL of a page showing the new text with the copied words marked.
     */
    private static String comparison(String source, List<String> words, boolean[] copied) {
        StringBuilder html = new StringBuilder("<html><body><h3>")
                .append(source.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
                .append("</h3><p>");
        for (int i = 0; i < words.size(); i++)
            html.append(copied[i] ? "<mark>" + words.get(i) + "</mark> " : words.get(i) + " ");
        html.append("</p></body></html>");
        try {
            return "data:text/html;charset=utf-8," + URLEncoder.encode(html.toString(), "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    static synchronized Scan scan(String securityCode, UUID pid) throws CommandFailedException, SecurityTokenException {
        account(securityCode);
        for (Scan scan : scans)
            if (scan.process.getPID().equals(pid))
                return scan;
        throw new CommandFailedException(1, 404, "No such scan.");
    }

    static synchronized void delete(String securityCode, UUID pid) throws CommandFailedException, SecurityTokenException {
        scans.remove(scan(securityCode, pid));
    }

    /**
     * The caller's scans, newest first.
     */
    public static synchronized ObvotraProcess[] processes(String securityCode) throws SecurityTokenException {
        account(securityCode);
        String email = sessions.get(securityCode).email;
        List<ObvotraProcess> processes = new ArrayList<>();
        for (int i = scans.size() - 1; i >= 0; i--)
            if (scans.get(i).email.equals(email))
                processes.add(scans.get(i).process);
        return processes.toArray(new ObvotraProcess[0]);
    }

    public static synchronized void contact(String email, String message) throws CommandFailedException {
        if (email == null || !email.contains("@"))
            throw new CommandFailedException(1, 400, "The email address is not valid.");
        outbox.add(new String[]{email, message});
    }

    /**
     * Messages sent through ContactUs, oldest first, as {email, message}.
     */
    public static synchronized List<String[]> outbox() {
        return new ArrayList<>(outbox);
    }

    private static String join(List<String> words, int from, int to) {
        StringBuilder joined = new StringBuilder();
        for (int i = from; i < to; i++)
            joined.append(i > from ? " " : "").append(words.get(i));
        return joined.toString();
    }

    /**
     * The UTC wall clock read in the default time zone, which is how the app compares it.
     */
    private static Date utcWallClock() {
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(utc.format(new Date()));
        } catch (ParseException e) {
            throw new IllegalStateException(e);
        }
    }
}
