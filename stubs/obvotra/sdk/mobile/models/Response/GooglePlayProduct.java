// Stand-in for the scanning service's SDK: a credit package sold through Play billing.
package obvotra.sdk.mobile.models.Response;

public class GooglePlayProduct {
    private final String id;
    private final Integer amount;

    public GooglePlayProduct(String id, Integer amount) {
        this.id = id;
        this.amount = amount;
    }

    public String getId() {
        return id;
    }

    /**
     * The credits the product adds.
     */
    public Integer getAmount() {
        return amount;
    }
}
