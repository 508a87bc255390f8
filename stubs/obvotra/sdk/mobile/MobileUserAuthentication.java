// Stand-in for the scanning service's mobile SDK: login against the in-process service.
package obvotra.sdk.mobile;

import obvotra.sdk.api.Cloud;
import obvotra.sdk.api.exceptions.CommandFailedException;
import obvotra.sdk.api.models.LoginToken;

import java.io.IOException;

public class MobileUserAuthentication {

    public static LoginToken Login(String email, String password) throws CommandFailedException, IOException {
        return Cloud.login(email, password);
    }
}
