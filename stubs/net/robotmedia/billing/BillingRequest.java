package net.robotmedia.billing;

/**
 * Stand-in for the in-app billing request of the robotmedia billing library
 * (net.robotmedia.billing.BillingRequest): the answers a purchase request can get.
 */
public class BillingRequest {
    public enum ResponseCode {
        RESULT_OK, RESULT_USER_CANCELED, RESULT_SERVICE_UNAVAILABLE, RESULT_DEVELOPER_ERROR, RESULT_ERROR
    }
}
