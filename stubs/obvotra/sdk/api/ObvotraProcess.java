// Stand-in for the scanning service's SDK: one scan. It travels in Intent extras, so it keeps only
// values and asks the in-process service (Cloud) for its state.
package obvotra.sdk.api;

import obvotra.sdk.api.exceptions.CommandFailedException;
import obvotra.sdk.api.exceptions.SecurityTokenException;
import obvotra.sdk.api.models.ResultRecord;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

public class ObvotraProcess implements Serializable {
    private final UUID PID;
    private final HashMap<String, String> customFields;
    private final Date creationTimeUTC;
    private final String securityCode;

    ObvotraProcess(UUID pid, HashMap<String, String> customFields, Date creationTimeUTC, String securityCode) {
        this.PID = pid;
        this.customFields = customFields;
        this.creationTimeUTC = creationTimeUTC;
        this.securityCode = securityCode;
    }

    public UUID getPID() {
        return PID;
    }

    /**
     * "type" (FreeText, Url, Textual or Ocr) and "introduction".
     */
    public HashMap<String, String> getCustomFields() {
        return customFields;
    }

    /**
     * The UTC wall clock at creation, read in the default time zone.
     */
    public Date getCreationTimeUTC() {
        return creationTimeUTC;
    }

    public Integer getCurrentProgress() throws CommandFailedException, SecurityTokenException {
        return Cloud.scan(securityCode, PID).progress();
    }

    public ResultRecord[] GetResults() throws CommandFailedException, SecurityTokenException {
        return Cloud.scan(securityCode, PID).resultsDue();
    }

    public void Delete() throws CommandFailedException, SecurityTokenException {
        Cloud.delete(securityCode, PID);
    }
}
