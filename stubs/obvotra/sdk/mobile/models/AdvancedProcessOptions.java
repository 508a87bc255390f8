// Stand-in for the scanning service's SDK: options sent with a new scan.
package obvotra.sdk.mobile.models;

public class AdvancedProcessOptions {
    private String androidInProgressResults;

    /**
     * The push registration id that in-progress results are sent to.
     */
    public void setAndroidInProgressResults(String registrationId) {
        androidInProgressResults = registrationId;
    }

    public String getAndroidInProgressResults() {
        return androidInProgressResults;
    }
}
