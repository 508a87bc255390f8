// Stand-in for the scanning service's SDK: the login token is missing, unknown or expired.
package obvotra.sdk.api.exceptions;

public class SecurityTokenException extends Exception {
    public SecurityTokenException(String message) {
        super(message);
    }
}
