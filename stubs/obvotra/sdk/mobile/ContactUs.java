// Stand-in for the scanning service's mobile SDK: messages to support go to the stand-in's outbox.
package obvotra.sdk.mobile;

import obvotra.sdk.api.Cloud;
import obvotra.sdk.api.exceptions.CommandFailedException;
import obvotra.sdk.api.exceptions.SecurityTokenException;

import java.io.IOException;

public class ContactUs {

    public static void Send(String email, String message) throws CommandFailedException, SecurityTokenException, IOException {
        Cloud.contact(email, message);
    }
}
