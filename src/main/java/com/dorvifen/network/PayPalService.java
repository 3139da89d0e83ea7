/*
 * Starts a PayPal checkout for one comics and reacts to its outcome. buy initializes the PayPal
 * library on first use, builds a US dollar payment to a fixed recipient and starts the checkout
 * activity with a ResultDelegate carrying the comics id. On success the delegate marks the comics
 * bought and starts its download; failure and cancellation are only logged.
 */
package com.dorvifen.network;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.paypal.android.MEP.PayPal;
import com.paypal.android.MEP.PayPalPayment;
import com.paypal.android.MEP.PayPalResultDelegate;
import com.dorvifen.ComicsApplication;

import java.io.Serializable;
import java.math.BigDecimal;

public class PayPalService {
    private static final String TAG = PayPalService.class.getSimpleName();
    private static final String RECIPIENT_EMAIL = "merchant@payments.example";
    private static final String APP_ID = "YOUR_PAYPAL_APP_ID";


    /**
     * Keeps only the comics id, so each checkout's callbacks act on the comics it was started for.
     */
    private static class ResultDelegate implements PayPalResultDelegate, Serializable {
        private static final long serialVersionUID = 10001L;
        private final long comicsId;

        public ResultDelegate(long comicsId) {
            this.comicsId = comicsId;
        }

        @Override
        public void onPaymentSucceeded(String payKey, String paymentStatus) {
            Log.v(TAG, "payment succeeded: " + paymentStatus);
            // Marking the comics bought comes first; if setBought throws, the download never
            // starts, and any exception is logged instead of reaching the PayPal library.
            try {
                // make bought flag
                ComicsApplication.getInstance().getComicsStorage().
                        setBought(comicsId, true);
                // download comices
                ComicsApplication.getInstance().getComicsLoader().
                        beginDownloadComics(comicsId);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
        }

        @Override
        public void onPaymentFailed(String paymentStatus, String correlationID,
                                    String payKey, String errorID, String errorMessage) {
            Log.v(TAG, "payment failed: "+errorMessage);
        }

        @Override
        public void onPaymentCanceled(String paymentStatus) {
            Log.v(TAG, "payment canceled");
        }
    }

    public static void buy(Context context, long comicsId,
                           String price) {
        // Lazy initialization with the application context; if init throws, the message is shown
        // as a toast and no checkout starts.
        if (PayPal.getInstance() == null) {
            try {
                init(context.getApplicationContext());
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
                Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
                return;
            }
        }

        // new BigDecimal(price) throws NumberFormatException for a price that is not a plain
        // decimal string; it propagates to the caller.
        PayPalPayment payment = new PayPalPayment();
        // set amount
        payment.setSubtotal(new BigDecimal(price));
        payment.setCurrencyType("USD"); // set US dollars
        payment.setRecipient(RECIPIENT_EMAIL); // set merchant paypal email
        payment.setPaymentType(1); // Set the payment type
        // start PayPal payment view
        Intent checkoutIntent = PayPal.getInstance().checkout(payment, context,
                new ResultDelegate(comicsId));
        Log.d(TAG, "start PayPal checkout activity");
        context.startActivity(checkoutIntent);
    }

    /**
     * Applies fixed settings, then throws IllegalStateException if the library reports itself
     * uninitialized; buy catches that and shows it.
     */
    public static void init(Context context) {
        int server = 1; // PayPal server environment
        PayPal pp = PayPal.initWithAppID(context, APP_ID, server);
        pp.setLanguage("en_US"); // Sets the language for the library.
        pp.setFeesPayer(0); // sets who pays any transaction fees.
        pp.setShippingEnabled(false);
        pp.setDynamicAmountCalculationEnabled(false);

        if (!pp.isLibraryInitialized()) {
            throw new IllegalStateException("Can't initialize PayPal");
        }
    }

}
