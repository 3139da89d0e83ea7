/*
 * Holds the payment checkout takes; each setter only stores its value.
 */
package com.paypal.android.MEP;

import java.math.BigDecimal;

/**
 * Stand-in for a PayPal payment (com.paypal.android.MEP.PayPalPayment): what checkout is asked to take.
 */
public class PayPalPayment {
    BigDecimal subtotal;
    String currencyType;
    String recipient;
    int paymentType;

    public void setSubtotal(BigDecimal subtotal) {
        this.subtotal = subtotal;
    }

    public void setCurrencyType(String currencyType) {
        this.currencyType = currencyType;
    }

    public void setRecipient(String recipient) {
        this.recipient = recipient;
    }

    public void setPaymentType(int paymentType) {
        this.paymentType = paymentType;
    }
}
