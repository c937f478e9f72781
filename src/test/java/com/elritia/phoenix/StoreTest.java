/*
 * Drives DDStoreGoogle where Play Billing cannot connect and reads the outcome from engine log
 * lines: store-state changes, reachability, debug messages and purchase results. The tests cover
 * several behaviours. Setup starts only once products are set, and a failed setup waits for new
 * products while a disconnect retries. Purchases, restores, consumes and acknowledges are refused
 * while the store is not ready. Prices are reported just before the ready state. A purchase update
 * for an unrelated product is reported as an error and leaves the purchase in flight in place.
 */
package com.elritia.phoenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class StoreTest extends AppTestCase
{
    /**
     * Keeps engine log lines that start with the prefix, in log order.
     */
    private List<String> lines(String prefix)
    {
        List<String> found = new ArrayList<>();
        for (String line : engineLog())
            if (line.startsWith(prefix))
                found.add(line);
        return found;
    }

    private List<String> states()
    {
        List<String> found = new ArrayList<>();
        for (String line : lines("DDStore.nativeStoreStateChanged("))
            found.add(line.substring("DDStore.nativeStoreStateChanged(".length(), line.length() - 1));
        return found;
    }

    private void assertTransactionsRefused(DDStoreGoogle store)
    {
        // Refusal shows in the return codes and in completions with false. None of these calls may
        // produce a purchase-error line.
        assertEquals(3, store.buy("gems_100", false));
        assertEquals(6, store.restorePurchases());
        store.consume("order-1", "token-1");
        store.acknowledge("order-2", "token-2");
        assertTrue(engineLog().contains("DDStore.nativeConsumeCompleted(order-1, false)"));
        assertTrue(engineLog().contains("DDStore.nativeAcknowledgeCompleted(order-2, false)"));
        assertEquals(List.of(), lines("DDStore.nativePurchaseError"));
    }

    @Test
    public void setupFailsWithoutPlayBillingAndTransactionsAreRefused()
    {
        DDStoreGoogle store = DDStoreGoogle.getInstance();
        store.setProducts(new String[]{"gems_100", "coins_500"});
        frames(3);
        // Three frames after the products arrive take the store from 0 through 1 and 3 to 4, and
        // reachability is reported once as false.
        assertEquals(List.of("0", "1", "3", "4"), states());
        assertEquals(List.of("DDStore.nativeStoreReachable(false)"), lines("DDStore.nativeStoreReachable"));
        assertTransactionsRefused(store);
    }

    @Test
    public void nothingStartsOrIsAcceptedBeforeTheProductsArrive()
    {
        frames(3);
        // Without setProducts, the frames leave the store in state 0 and no setupIAB attempt is
        // logged.
        assertEquals(List.of("0"), states());
        assertEquals(List.of(), lines("DDStore.nativeDebugLog(DDStoreGoogle.setupIAB"));
        assertTransactionsRefused(DDStoreGoogle.getInstance());
    }

    @Test
    public void failedSetupWaitsForNewProductsAndADisconnectRetries()
    {
        DDStoreGoogle store = DDStoreGoogle.getInstance();
        store.setProducts(new String[]{"gems_100"});
        frames(5);
        // After the failure, five more frames bring no second attempt.
        assertEquals(1, lines("DDStore.nativeDebugLog(DDStoreGoogle.setupIAB").size());

        // The billing library also reports a disconnect after this second failure.
        store.setProducts(new String[]{"gems_100", "coins_500"});
        frames(5);
        // New products start setup again from state 1 and it fails the same way.
        assertEquals(List.of("0", "1", "3", "4", "1", "3", "4"), states());

        store.setStoreStateIABInitSuccess();
        store.setStoreStateTemporarilyDisconnected();
        frames(5);
        // Forcing success and then a temporary disconnect gives 5, then 2, and a third setupIAB
        // attempt that fails as 3 and 4.
        assertEquals(List.of("0", "1", "3", "4", "1", "3", "4", "5", "2", "3", "4"), states());
        assertEquals(3, lines("DDStore.nativeDebugLog(DDStoreGoogle.setupIAB").size());
    }

    @Test
    public void pricesAreQueriedAfterSetupAndReportedBeforeTheStoreIsReady()
    {
        DDStoreGoogle store = DDStoreGoogle.getInstance();
        store.setProducts(new String[]{"gems_100"});
        frames(1);
        store.setStoreStateIABInitSuccess();
        frames(1);
        // Once setup succeeds, the next frame moves through 5 to 6 and sends the product query.
        assertEquals(List.of("0", "1", "3", "4", "5", "6"), states());
        assertTrue(engineLog().contains("DDStore.nativeDebugLog(DDStoreGoogle.queryAllProducts() sending query for products)"));

        // Orphaned products are reported with the queried ones. Neither has Play details, so each
        // goes out as false, null, null and 0 ahead of the change to state 8.
        store.m_orphanedProducts.add(new DDStore.Product());
        store.m_orphanedProducts.get(0).m_productID = "bonus";
        store.setStoreStateGetPricesSuccess();
        List<String> reported = lines("DDStore.native");
        assertEquals(List.of("DDStore.nativeProductInfo(gems_100, false, null, null, 0)", "DDStore.nativeProductInfo(bonus, false, null, null, 0)",
                "DDStore.nativeDebugLog(DDStore.setStoreState(8))", "DDStore.nativeStoreStateChanged(8)"), reported.subList(reported.size() - 4, reported.size()));
        // Ready, but no product details came from Play, so a purchase is still refused.
        assertEquals(3, store.buy("gems_100", false));
    }

    @Test
    public void aPurchasedRecordForAnUnknownProductIsReportedAgainstItAndLeavesTheActivePurchase() throws Exception
    {
        DDStoreGoogle store = DDStoreGoogle.getInstance();
        store.setProducts(new String[]{"gems_100"});
        frames(3);
        // Play is absent here, so the purchase in flight is set as buy's queued action sets it.
        Constructor<ProductDetails> details = ProductDetails.class.getDeclaredConstructor(String.class);
        details.setAccessible(true);
        Field active = DDStoreGoogle.class.getDeclaredField("m_activePurchaseProductDetails");
        active.setAccessible(true);
        active.set(store, details.newInstance("{\"productId\":\"gems_100\",\"type\":\"inapp\"}"));

        // The billing library's purchases-updated callback brings a record for an old product.
        Method updated = DDStoreGoogle.class.getDeclaredMethod("onBoughtPurchasesUpdated", BillingResult.class, List.class);
        updated.setAccessible(true);
        // The record names old_pack with purchaseState 1, while the purchase in flight is
        // gems_100.
        updated.invoke(store, BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
                List.of(new Purchase("{\"orderId\":\"GPA.1\",\"productIds\":[\"old_pack\"],\"purchaseState\":1,\"purchaseToken\":\"t\"}", "sig")));
        frames(1);
        assertEquals(List.of("DDStore.nativePurchaseError(old_pack, 1)"), lines("DDStore.nativePurchaseError"));
        // The mismatch does not clear the in-flight product details.
        assertNotNull(active.get(store));
    }
}
