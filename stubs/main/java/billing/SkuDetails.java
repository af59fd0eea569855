// Stand-in for Google Play billing's layer (IabHelper): a product that the store holds.
package billing;

public class SkuDetails
{
    public final String sku;
    public final String title;
    public final String description;
    public final String price;
    public final long priceAmountMicros;
    public final String priceCurrencyCode;

    public SkuDetails(String sku, String title, String description, String price, long priceAmountMicros, String priceCurrencyCode)
    {
        this.sku = sku;
        this.title = title;
        this.description = description;
        this.price = price;
        this.priceAmountMicros = priceAmountMicros;
        this.priceCurrencyCode = priceCurrencyCode;
    }

    public String getTitle()
    {
        return title;
    }

    public String getDescription()
    {
        return description;
    }

    public String getPrice()
    {
        return price;
    }

    public long getPriceAmountMicros()
    {
        return priceAmountMicros;
    }

    public String getPriceCurrencyCode()
    {
        return priceCurrencyCode;
    }
}
