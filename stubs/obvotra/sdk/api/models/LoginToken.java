// Stand-in for the scanning service's SDK: the token a login returns (the app keeps it as JSON).
package obvotra.sdk.api.models;

import java.util.Date;

public class LoginToken {
    private String TemporarySecurityCode;
    private Date Expire;

    public LoginToken(String temporarySecurityCode, Date expire) {
        TemporarySecurityCode = temporarySecurityCode;
        Expire = expire;
    }

    public String getTemporarySecurityCode() {
        return TemporarySecurityCode;
    }

    public Date getExpire() {
        return Expire;
    }
}
