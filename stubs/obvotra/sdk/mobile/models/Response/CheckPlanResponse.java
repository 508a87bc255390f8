// Stand-in for the scanning service's SDK: the account's plan.
package obvotra.sdk.mobile.models.Response;

public class CheckPlanResponse {
    public boolean IsSubscription;
    public String Plan;

    public CheckPlanResponse(boolean isSubscription, String plan) {
        IsSubscription = isSubscription;
        Plan = plan;
    }
}
