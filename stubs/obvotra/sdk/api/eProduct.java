// Stand-in for the scanning service's SDK (not served by any registry): the products a client speaks for.
package obvotra.sdk.api;

public enum eProduct {
    Businesses,
    Academic
}
