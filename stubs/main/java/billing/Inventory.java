// Stand-in for Google Play billing's layer (IabHelper): the products and purchases a query found.
package billing;

import java.util.HashMap;
import java.util.Map;

public class Inventory
{
    public final Map<String, SkuDetails> skuDetails = new HashMap<>();
    public final Map<String, Purchase> purchases = new HashMap<>();

    public boolean hasDetails(String sku)
    {
        return skuDetails.containsKey(sku);
    }

    public SkuDetails getSkuDetails(String sku)
    {
        return skuDetails.get(sku);
    }

    public boolean hasPurchase(String sku)
    {
        return purchases.containsKey(sku);
    }

    public Purchase getPurchase(String sku)
    {
        return purchases.get(sku);
    }
}
