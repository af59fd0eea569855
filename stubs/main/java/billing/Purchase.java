// Stand-in for Google Play billing's layer (IabHelper): a product that the user owns.
// Its state 1 is purchased. The stand-in signs nothing.
package billing;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase
{
    public final String sku;
    public final String token;
    public final int purchaseState;
    public boolean acknowledged = false;

    public Purchase(String sku, String token, int purchaseState)
    {
        this.sku = sku;
        this.token = token;
        this.purchaseState = purchaseState;
    }

    public String getSku()
    {
        return sku;
    }

    public String getToken()
    {
        return token;
    }

    public int getPurchaseState()
    {
        return purchaseState;
    }

    public boolean isAcknowledged()
    {
        return acknowledged;
    }

    /**
     * The order id and signature are fixed empty strings in this stub, unlike Play purchases,
     * which carry both.
     */
    public String getOrderId()
    {
        return "";
    }

    public String getSignature()
    {
        return "";
    }

    public String getOriginalJson()
    {
        try {
            return new JSONObject().put("productId", sku).put("purchaseToken", token)
                    .put("purchaseState", purchaseState).put("acknowledged", acknowledged).toString();
        } catch (JSONException e) {
            return "";
        }
    }
}
