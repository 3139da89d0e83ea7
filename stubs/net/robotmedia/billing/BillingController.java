package net.robotmedia.billing;

import android.content.Context;
import android.util.Log;

import net.robotmedia.billing.helper.AbstractBillingObserver;
import net.robotmedia.billing.model.Transaction;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the in-app billing controller of the robotmedia billing library
 * (net.robotmedia.billing.BillingController). It answers unpaid, at once, to every registered
 * observer: billing is supported, subscriptions are not, restoring finds no purchase, and a
 * purchase request is answered RESULT_USER_CANCELED with no purchase state. Only a test's own
 * call of notifyPurchaseStateChanged delivers a state such as PURCHASED.
 */
public class BillingController {
    private static final String TAG = BillingController.class.getSimpleName();

    private static final List<AbstractBillingObserver> observers =
            new CopyOnWriteArrayList<AbstractBillingObserver>();

    public static void registerObserver(AbstractBillingObserver observer) {
        observers.add(observer);
    }

    public static void unregisterObserver(AbstractBillingObserver observer) {
        observers.remove(observer);
    }

    public static void checkBillingSupported(Context context) {
        for (AbstractBillingObserver observer : observers) {
            observer.onBillingChecked(true);
        }
    }

    public static void checkSubscriptionSupported(Context context) {
        for (AbstractBillingObserver observer : observers) {
            observer.onSubscriptionChecked(false);
        }
    }

    /** Nothing was bought, so nothing is restored; the observers then report the restore done. */
    public static void restoreTransactions(Context context) {
        Log.v(TAG, "Transactions restored: none");
        context.getSharedPreferences("billing", Context.MODE_PRIVATE).edit()
                .putBoolean("transactions_restored", true).apply();
    }

    public static void requestPurchase(Context context, String itemId, boolean confirm,
                                       String developerPayload) {
        Log.v(TAG, "Purchase of " + itemId + " not paid");
        for (AbstractBillingObserver observer : observers) {
            observer.onRequestPurchaseResponse(itemId, BillingRequest.ResponseCode.RESULT_USER_CANCELED);
        }
    }

    /** For tests: delivers a purchase state, as the store would, to the registered observers. */
    public static void notifyPurchaseStateChanged(String itemId, Transaction.PurchaseState state) {
        for (AbstractBillingObserver observer : observers) {
            observer.onPurchaseStateChanged(itemId, state);
        }
    }
}
