package net.robotmedia.billing.helper;

import android.app.Activity;
import android.content.Context;

import net.robotmedia.billing.BillingRequest;
import net.robotmedia.billing.model.Transaction;

/**
 * Stand-in for the billing observer of the robotmedia billing library
 * (net.robotmedia.billing.helper.AbstractBillingObserver): BillingController hands it the answers
 * of the billing stand-in. Whether transactions were restored is kept in the activity's
 * "billing" preferences, where BillingController.restoreTransactions records it.
 */
public abstract class AbstractBillingObserver {
    private final Activity activity;

    public AbstractBillingObserver(Activity activity) {
        this.activity = activity;
    }

    public boolean isTransactionsRestored() {
        return activity.getSharedPreferences("billing", Context.MODE_PRIVATE)
                .getBoolean("transactions_restored", false);
    }

    public abstract void onBillingChecked(boolean supported);

    public abstract void onSubscriptionChecked(boolean supported);

    public abstract void onRequestPurchaseResponse(String itemId, BillingRequest.ResponseCode response);

    public abstract void onPurchaseStateChanged(String itemId, Transaction.PurchaseState state);
}
