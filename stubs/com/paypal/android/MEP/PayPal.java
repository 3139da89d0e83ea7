package com.paypal.android.MEP;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

/**
 * Stand-in for the PayPal mobile payments library (com.paypal.android.MEP.PayPal). It takes no
 * money: checkout tells the delegate the payment was canceled, and its intent only opens the
 * PayPal web page, from which no payment ever reaches the app.
 */
public class PayPal {
    private static final String TAG = PayPal.class.getSimpleName();

    private static PayPal instance;

    private String language;
    private int feesPayer;
    private boolean shippingEnabled;
    private boolean dynamicAmountCalculationEnabled;

    /** Null until initWithAppID has run. */
    public static PayPal getInstance() {
        return instance;
    }

    public static synchronized PayPal initWithAppID(Context context, String appId, int server) {
        Log.v(TAG, "init " + appId + " on server " + server);
        instance = new PayPal();
        return instance;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setFeesPayer(int feesPayer) {
        this.feesPayer = feesPayer;
    }

    public void setShippingEnabled(boolean shippingEnabled) {
        this.shippingEnabled = shippingEnabled;
    }

    public void setDynamicAmountCalculationEnabled(boolean enabled) {
        this.dynamicAmountCalculationEnabled = enabled;
    }

    /** An instance exists only once initWithAppID made it. */
    public boolean isLibraryInitialized() {
        return true;
    }

    public Intent checkout(PayPalPayment payment, Context context, PayPalResultDelegate delegate) {
        Log.v(TAG, "checkout " + payment.subtotal + " " + payment.currencyType + ": not paid");
        delegate.onPaymentCanceled("CANCELED");
        return new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.paypal.com/"));
    }
}
