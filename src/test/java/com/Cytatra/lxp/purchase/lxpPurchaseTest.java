/*
 * Drives lxpPurchase against the billing IabHelper on this classpath, whose listeners run on the
 * main looper. Each request is expected to count as pending until the looper is idled, and then to
 * leave one notice to pop: a status, a result flag and tagged string parameters. The tests cover
 * setup, product listing, unpaid payments, acknowledge and consume, and refusal before Setup.
 */
package com.Cytatra.lxp.purchase;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import billing.IabHelper;
import billing.Purchase;
import billing.SkuDetails;

import host.Launcher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class lxpPurchaseTest
{
    final lxpPurchase purchase = new lxpPurchase();

    @Before
    public void emptyStore()
    {
        // These maps are static and outlive each test instance, so they are cleared before every
        // test to keep products and purchases from leaking between tests.
        IabHelper.storeProducts.clear();
        IabHelper.ownedPurchases.clear();
    }

    // Runs what is in flight, and gives the one notice that it sent
    lxpPurchase.NoticeData answer(String status, boolean result)
    {
        // Idling runs the posted billing callbacks. Afterwards no request may be pending and
        // exactly one notice must be waiting, and its status and result are checked before it is
        // returned.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, purchase.GetRequestNum());
        lxpPurchase.NoticeData[] notices = purchase.PopNoticeList();
        assertEquals(1, notices.length);
        assertEquals(status, notices[0].GetStatus());
        assertEquals(result, notices[0].GetResult());
        return notices[0];
    }

    @Test
    public void listsProductsAndTakesNoPayment()
    {
        IabHelper.storeProducts.put("gem", new SkuDetails("gem", "Gems", "A bag of gems", "¥120", 120000000L, "JPY"));
        assertTrue(purchase.Setup(Launcher.launch().get()));
        // The empty subscription id leaves GetSubscriptionStatus false below. In the next test
        // "pass", an owned product, makes it true.
        assertTrue(purchase.RequestStartSetup(""));
        assertEquals(1, purchase.GetRequestNum());
        answer("OnInitialize", true);
        assertFalse(purchase.GetSubscriptionStatus());

        purchase.RequestProduct(new String[] { "gem", "unknown" });
        purchase.RequestPayment("gem", false);
        assertEquals(2, purchase.GetRequestNum());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, purchase.GetNoticeNum());
        lxpPurchase.NoticeData[] notices = purchase.PopNoticeList();
        assertEquals("OnResponseProduct", notices[0].GetStatus());
        // priceAmountMicros 120000000 gives [amount]120000000 and [price_amount]120.0, i.e. the
        // micros divided by one million. With no purchase, the token is empty and the status is
        // -1. The unknown sku yields no entry at all.
        assertArrayEquals(new String[] { "[sku]gem", "[name]Gems", "[desc]A bag of gems", "[price]¥120", "[amount]120000000",
                "[price_amount]120.0", "[currency_code]JPY", "[purchase_token]", "[status]-1" }, notices[0].GetParamators());
        assertEquals("OnResponsePayment", notices[1].GetStatus());
        // IabHelper answers an unowned product's purchase flow as user-cancelled, which arrives as
        // <cancelled>. An all-unknown product list arrives as <empty>.
        assertArrayEquals(new String[] { "<cancelled>" }, notices[1].GetParamators());
        assertEquals(0, purchase.GetRequestNum());
        assertNull(purchase.PopNoticeList());

        purchase.RequestProduct(new String[] { "unknown" });
        assertArrayEquals(new String[] { "<empty>" }, answer("OnResponseProduct", true).GetParamators());
        purchase.Release();
        assertFalse(purchase.Update());
    }

    @Test
    public void ownedProductsAndSubscription()
    {
        Purchase gem = new Purchase("gem", "token1", 1);
        IabHelper.ownedPurchases.put("gem", gem);
        IabHelper.ownedPurchases.put("pass", new Purchase("pass", "token2", 1));
        purchase.Setup(Launcher.launch().get());
        purchase.RequestStartSetup("pass");
        answer("OnInitialize", true);
        assertTrue(purchase.GetSubscriptionStatus());

        purchase.RequestPayment("gem", true);
        // Paying for an owned product gets ITEM_ALREADY_OWNED, which arrives as a failed
        // <already_payment>.
        assertArrayEquals(new String[] { "<already_payment>" }, answer("OnResponsePayment", false).GetParamators());

        purchase.RequestAcknowledge(new String[] { "gem" });
        assertArrayEquals(new String[] { "[sku]gem", "[purchase_token]", "[status]1" },
                answer("OnResponseAcknowledge", true).GetParamators());
        // Acknowledging flags the very Purchase object stored in ownedPurchases, so the gem
        // created above sees it. The status follows ownership: 1, the purchased state, while
        // owned, and -1 once consumed. Consuming again fails with <already_consume>.
        assertTrue(gem.isAcknowledged());

        purchase.RequestConsume(new String[] { "gem" });
        assertArrayEquals(new String[] { "[sku]gem", "[purchase_token]", "[status]-1" },
                answer("OnResponseConsume", true).GetParamators());
        assertFalse(IabHelper.ownedPurchases.containsKey("gem"));
        purchase.RequestConsume(new String[] { "gem" });
        assertArrayEquals(new String[] { "<already_consume>" }, answer("OnResponseConsume", false).GetParamators());
    }

    @Test
    public void requestsBeforeSetupAreRefused()
    {
        assertFalse(purchase.RequestStartSetup("pass"));
        assertFalse(purchase.RequestProduct(new String[] { "gem" }));
        assertFalse(purchase.RequestPayment("gem", false));
        assertFalse(purchase.Update());
    }
}
