// Stand-in for the layer over Google Play's billing (IabHelper); billing is not rebuilt.
// It answers unpaid: no payment is ever taken. The store's products and the user's purchases
// stay empty until a test's own call puts them in storeProducts and ownedPurchases.
// Listeners are called on the main thread, as Play's billing calls them.
package billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IabHelper
{
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    public static final Map<String, SkuDetails> storeProducts = new HashMap<>();
    public static final Map<String, Purchase> ownedPurchases = new HashMap<>();

    public interface SetupFinishedListener
    {
        void onSetupFinished(IabResult result);
    }

    public interface InventoryListener
    {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener
    {
        void onPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface ConsumeMultiListener
    {
        void onConsumeMulti(List<Purchase> purchases, List<IabResult> results);
    }

    public interface AcknowledgeListener
    {
        void onAcknowledgeFinished(Purchase purchase, IabResult result);
    }

    public interface AcknowledgeMultiListener
    {
        void onAcknowledgeMulti(List<Purchase> purchases, List<IabResult> results);
    }

    public final Handler handler;

    /**
     * The key is ignored in this stub, unlike the real IabHelper, which keeps it to verify each
     * purchase's signature.
     */
    public IabHelper(Context context, String base64PublicKey)
    {
        handler = new Handler(context.getMainLooper());
    }

    // The stand-in logs nothing
    public void enableDebugLogging(boolean enable)
    {
    }

    /**
     * Setup here always succeeds without contacting anything, unlike the real helper, which binds
     * to Play's billing service and reports failure when that service is unavailable.
     */
    public void startSetup(final SetupFinishedListener listener)
    {
        handler.post(() -> listener.onSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.")));
    }

    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> skus, final InventoryListener listener)
    {
        handler.post(() -> {
            Inventory inventory = new Inventory();
            for (String sku : skus) {
                if (querySkuDetails && storeProducts.containsKey(sku)) {
                    inventory.skuDetails.put(sku, storeProducts.get(sku));
                }
                if (ownedPurchases.containsKey(sku)) {
                    inventory.purchases.put(sku, ownedPurchases.get(sku));
                }
            }
            listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
        });
    }

    // No payment can be taken: the user is taken to have cancelled, unless the product is owned
    public void launchPurchaseFlow(Activity activity, final String sku, int requestCode, final OnIabPurchaseFinishedListener listener)
    {
        handler.post(() -> listener.onPurchaseFinished(ownedPurchases.containsKey(sku)
                ? new IabResult(BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED, "Item already owned")
                : new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled"), null));
    }

    public void consumeAsync(final List<Purchase> purchases, final ConsumeMultiListener listener)
    {
        handler.post(() -> {
            List<IabResult> results = new ArrayList<>();
            for (Purchase purchase : purchases) {
                results.add(ownedPurchases.remove(purchase.getSku()) != null
                        ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku())
                        : notOwned(purchase));
            }
            listener.onConsumeMulti(purchases, results);
        });
    }

    public void acknowledgePurchaseAsync(final Purchase purchase, final AcknowledgeListener listener)
    {
        handler.post(() -> listener.onAcknowledgeFinished(purchase, acknowledge(purchase)));
    }

    public void acknowledgePurchasesAsync(final List<Purchase> purchases, final AcknowledgeMultiListener listener)
    {
        handler.post(() -> {
            List<IabResult> results = new ArrayList<>();
            for (Purchase purchase : purchases) {
                results.add(acknowledge(purchase));
            }
            listener.onAcknowledgeMulti(purchases, results);
        });
    }

    // No purchase flow is ever started, so no activity result is this helper's
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        return false;
    }

    /**
     * Only queued callbacks are dropped in this stub, whereas the real dispose also unbinds from
     * the billing service.
     */
    public void dispose()
    {
        handler.removeCallbacksAndMessages(null);
    }

    public final IabResult acknowledge(Purchase purchase)
    {
        Purchase owned = ownedPurchases.get(purchase.getSku());
        if (owned == null) {
            return notOwned(purchase);
        }
        owned.acknowledged = true;
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful acknowledge of sku " + purchase.getSku());
    }

    public static IabResult notOwned(Purchase purchase)
    {
        return new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned: " + purchase.getSku());
    }
}
