// Stand-in for the scanning service's SDK: a request the service refused, with its error code.
package obvotra.sdk.api.exceptions;

public class CommandFailedException extends Exception {
    private final int obvotraErrorCode;
    private final int httpErrorCode;

    public CommandFailedException(int obvotraErrorCode, int httpErrorCode, String message) {
        super(message);
        this.obvotraErrorCode = obvotraErrorCode;
        this.httpErrorCode = httpErrorCode;
    }

    public int getObvotraErrorCode() {
        return obvotraErrorCode;
    }

    public int getHttpErrorCode() {
        return httpErrorCode;
    }
}
