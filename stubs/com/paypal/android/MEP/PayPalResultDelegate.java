package com.paypal.android.MEP;

/**
 * Stand-in for the PayPal result callback (com.paypal.android.MEP.PayPalResultDelegate).
 */
public interface PayPalResultDelegate {
    void onPaymentSucceeded(String payKey, String paymentStatus);

    void onPaymentFailed(String paymentStatus, String correlationID, String payKey, String errorID,
                         String errorMessage);

    void onPaymentCanceled(String paymentStatus);
}
