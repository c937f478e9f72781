/*
 * Connects the shared store logic to the Google Play Billing Library. It builds and connects a
 * BillingClient, queries prices for one-time (INAPP) products, launches purchase flows, and
 * forwards consume, acknowledge, restore and resume requests. Outcomes go back through base-class
 * calls such as doValidatePurchase, doPurchaseError, doRestoreRequest and the setStoreState
 * methods. Most billing calls and result handling are queued with addAsyncAction and run in order
 * on the UI thread. onProductsResponse fills m_productDetails at the same indices as m_products,
 * and buy depends on that alignment. m_activePurchaseProductDetails tracks the purchase being
 * launched so that errors arriving without a product list can still name a product.
 */
package com.elritia.phoenix;

import android.app.Activity;
import android.util.Base64;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;

/**
 * Google Play flavour of DDStore, created through createInstance and afterwards reached through
 * the static getInstance.
 */
public class DDStoreGoogle extends DDStore
{
    /**
     * Holds the object from the latest createInstance call; stays null until that method has run.
     */
    private static DDStoreGoogle s_instance;

    private BillingClient m_billingClient = null; // the communication with the billing library
    /**
     * An entry stays null when the last successful price query returned no details for that
     * product, or returned details without a one-time offer; buy rejects such products.
     */
    private ProductDetails[] m_productDetails = null; // same size and same items as m_products
    /**
     * Set inside buy's queued action just before the billing flow launches. It is cleared by a
     * failed launch, by signalPurchaseErrorForActivePurchaseProduct, or by handlePurchase once a
     * record containing its product ID arrives.
     */
    private ProductDetails m_activePurchaseProductDetails = null;
    /**
     * Callers on any thread may add to this queue while the UI thread drains it, which is why a
     * concurrent queue is used.
     */
    private ConcurrentLinkedQueue<Runnable>    m_asyncQueue = new ConcurrentLinkedQueue<>();
    
    public static DDStoreGoogle createInstance()
    {
        // s_instance is assigned before initialise() runs, so getInstance already returns the new
        // object during initialisation.
        s_instance = new DDStoreGoogle();
        s_instance.initialise();
        return s_instance;
    }
    
    public static DDStoreGoogle getInstance()
    {
        return s_instance;
    }

    /**
     * Used when reporting errors from onBoughtPurchasesUpdated; for example "Gems_100" becomes
     * "gems_100".
     */
    @Override
    protected String convertProductID(String p_productID)
    {
        // product IDs are handed to the app in lower case
        return p_productID.toLowerCase();
    }

    // ====================================================================================================
    // ----------------------------------------------------------------------------------------------------
    // implementation of functions declared in the base class
    // ----------------------------------------------------------------------------------------------------
    // ====================================================================================================

    @Override
    protected int setupIAB()
    {
        // A null or CLOSED client falls through to building a new client below; a closed
        // BillingClient cannot be reconnected. Any other state is handled here with the existing
        // client.
        if (m_billingClient != null && m_billingClient.getConnectionState() != BillingClient.ConnectionState.CLOSED)
        {
            if (m_billingClient != null && m_billingClient.getConnectionState() == BillingClient.ConnectionState.DISCONNECTED)
            {
                logMsg("DDStoreGoogle.setupIAB() existing billing client DISCONNECTED");
                // Restarting the connection is queued so that it runs on the UI thread; the result
                // arrives in m_stateListener.
                addAsyncAction(()-> {
                    m_billingClient.startConnection(m_stateListener);
                });
                // Returns the in-progress state both when a connection has just been requested and
                // while one is connecting (see below), so callers get the same code until setup
                // finishes.
                return STORE_STATE_IAB_INIT_IN_PROGRESS;
            }

            if (m_billingClient != null && m_billingClient.getConnectionState() == BillingClient.ConnectionState.CONNECTING)
            {
                logMsg("DDStoreGoogle.setupIAB() existing billing client CONNECTING");
                return STORE_STATE_IAB_INIT_IN_PROGRESS;
            }

            if (m_billingClient != null && m_billingClient.getConnectionState() == BillingClient.ConnectionState.CONNECTED)
            {
                logMsg("DDStoreGoogle.setupIAB() existing billing client CONNECTED");
                return STORE_STATE_IAB_INIT_SUCCESS;
            }

            // Reached only for a non-CLOSED state that is none of DISCONNECTED, CONNECTING or
            // CONNECTED.
            return STORE_STATE_IAB_INIT_FAILED;
        }

        logMsg("DDStoreGoogle.setupIAB() new Billing Client");
        addAsyncAction(()-> {
            // The client is built inside the queued action, so m_billingClient is still null until
            // the UI thread runs it. During that window, queryAllProducts returns false and the
            // other requests are rejected.
            BillingClient.Builder builder = BillingClient.newBuilder(DCCore.getInstance().getActivity());
            builder.setListener(new PurchasesUpdatedListener() {
                public void onPurchasesUpdated(BillingResult result, List<Purchase> purchaseItems) {
                    onBoughtPurchasesUpdated(result, purchaseItems);
                }
            });

            // Without this, purchases in the PENDING state would not be delivered; with it, they
            // reach handlePurchase and become doPendingPurchase calls.
            builder.enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build());
            builder.enableAutoServiceReconnection();
            m_billingClient = builder.build();
            // onBillingSetupFinished in m_stateListener reports whether this setup succeeded or
            // failed.
            m_billingClient.startConnection(m_stateListener);
        });
        
        return STORE_STATE_IAB_INIT_IN_PROGRESS;
    }

    // send request for all product information
    @Override
    protected boolean queryAllProducts()
    {
        // Returns false without queueing anything when the client or product list is missing. A
        // true result only means the query was queued, not that prices have arrived.
        if (m_billingClient == null || m_products == null)
        {
            logMsg("DDStoreGoogle.queryAllProducts() early return billingClientNull=" + (m_billingClient == null) + " productsNull=" + (m_products == null));
            return false;
        }

        logMsg("DDStoreGoogle.queryAllProducts()");
        
        addAsyncAction(()-> {
            logMsg("DDStoreGoogle.queryAllProducts() running async action");
            ArrayList<QueryProductDetailsParams.Product> productList = new ArrayList<>();
            for (Product p : m_products) {
                // Entries without a usable ID are skipped instead of being sent as empty product
                // IDs.
                if (p == null || p.m_productID == null || p.m_productID.isEmpty()) {
                    continue;
                }
                QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(p.m_productID)
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build();
                productList.add(product);
            }

            // If every entry was skipped, no query is sent and success is reported at once. For
            // example, two products with empty IDs give success with no prices set.
            if (!productList.isEmpty()) {
                QueryProductDetailsParams.Builder params = QueryProductDetailsParams.newBuilder();
                params.setProductList(productList);
                logMsg("DDStoreGoogle.queryAllProducts() sending query for products");

                // The reply is handled in onProductsResponse, which fills m_productDetails and
                // updates prices.
                m_billingClient.queryProductDetailsAsync(params.build(), new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult queryProductDetailsResult) {
                        onProductsResponse(billingResult, queryProductDetailsResult);
                    }
                });
            } else {
                logMsg("DDStoreGoogle.queryAllProducts() completed successfully");
                setStoreStateGetPricesSuccess();
            }
        });
        
        return true;
    }

    // restore purchase history
    @Override
    protected int restore()
    {
        // Returns 6 when transactions can't be processed yet or product details were never loaded.
        // A return of 0 only means the query was sent; the outcome comes later through
        // onPurchasesRestoreResponse.
        if (!isReadyToProcessTransactions()) {
            return 6;
        } else if (m_billingClient == null || m_products == null || m_productDetails == null) {
            return 6;
        }

        logMsg("DDStoreGoogle.restore()");

        QueryPurchasesParams.Builder params = QueryPurchasesParams.newBuilder();
        params.setProductType(BillingClient.ProductType.INAPP);
        // Unlike most calls here, this query is issued directly on the caller's thread rather than
        // through addAsyncAction.
        m_billingClient.queryPurchasesAsync(params.build(), new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchaseItems) {
                onPurchasesRestoreResponse(billingResult, purchaseItems);
            }
        });

        return 0;
    }

    @Override
    public int buy(String p_productID, boolean p_alreadyOwnedItemsProcessed)
    {        
        logMsg("DDStoreGoogle.buy(" + p_productID + ")");
        
        // Every rejection before the flow is queued returns 3, including a product that is
        // unknown, invalid, or has no ProductDetails.
        if (!isReadyToProcessTransactions()) {
            return 3;
        } else if (m_billingClient == null || m_products == null || m_productDetails == null) {
            return 3;
        }

        Product product = getProduct(p_productID);
        if (product == null || !product.m_valid) {
            return 3;
        }

        // getProductIndex must give a slot inside m_productDetails that onProductsResponse
        // actually filled, since that ProductDetails object is what the billing flow needs.
        final int productIndex = getProductIndex(p_productID);
        if (productIndex < 0 || productIndex >= m_productDetails.length || m_productDetails[productIndex] == null) {
            return 3;
        }
        
        // A return of 0 means only that the launch was queued. The result of the purchase arrives
        // later in onBoughtPurchasesUpdated.
        addAsyncAction(()-> {
            // Recorded before launching so that a launch failure, or a later error callback
            // without a purchase list, can be reported against this product.
            m_activePurchaseProductDetails = m_productDetails[productIndex];

            Activity activity = DCCore.getInstance().getActivity();
            List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = List.of(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(m_activePurchaseProductDetails)
                            .build()
            );

            BillingFlowParams params = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(productDetailsParamsList)
                    .build();

            int responseCode = m_billingClient.launchBillingFlow(activity, params).getResponseCode();

            // A failed launch is reported right away, mapped through
            // billingResponseToDDStoreError. Clearing the active product afterwards leaves nothing
            // for later callbacks to attribute.
            if (responseCode != BillingClient.BillingResponseCode.OK) {
                logMsg("DDStoreGoogle.buy() FAILED launching billing flow");
                signalPurchaseErrorForActivePurchaseProduct(billingResponseToDDStoreError(responseCode));
                m_activePurchaseProductDetails = null;
            }
        });

        return 0;
    }

    @Override
    public void consume(final String p_transactionID, final String p_purchaseToken)
    {
        // Every failure is reported through nativeConsumeCompleted with false. Before the request
        // is queued, that report happens synchronously; afterwards, it comes from
        // DDStoreConsumeListener.
        logMsg("DDStoreGoogle.consume(" + p_transactionID + ", " + p_purchaseToken + ")");
        
        if (!isReadyToProcessTransactions()) {
            logMsg("DDStoreGoogle.consume(..) cannot purchase");
            nativeConsumeCompleted(p_transactionID, false);
            return;
        } else if (m_billingClient == null) {
            logMsg("DDStoreGoogle.consume(..) no billing client");
            nativeConsumeCompleted(p_transactionID, false);
            return;
        }

        logMsg("DDStoreGoogle.consume(..) adding async action");
        addAsyncAction(()-> {
            ConsumeParams consumeParams =
                    ConsumeParams.newBuilder()
                            .setPurchaseToken(p_purchaseToken)
                            .build();

            // The consume callback only returns the purchase token, so the listener carries the
            // transaction ID the native side expects back.
            m_billingClient.consumeAsync(consumeParams, new DDStoreConsumeListener(this, p_transactionID));
        });
    }

    @Override
    public void acknowledge(final String p_transactionID, final String p_purchaseToken)
    {
        // Follows the same pattern as consume: immediate false on a precondition failure,
        // otherwise a queued acknowledgePurchase whose result reaches DDStoreAcknowledgeListener.
        logMsg("DDStoreGoogle.acknowledge(" + p_transactionID + ", " + p_purchaseToken + ")");
        
        if (!isReadyToProcessTransactions()) {
            logMsg("DDStoreGoogle.acknowledge(..) cannot purchase");
            nativeAcknowledgeCompleted(p_transactionID, false);
            return;
        } else if (m_billingClient == null) {
            logMsg("DDStoreGoogle.acknowledge(..) no billing client");
            nativeAcknowledgeCompleted(p_transactionID, false);
            return;
        }

        logMsg("DDStoreGoogle.acknowledge(..) adding async action");
        
        addAsyncAction(()-> {
            AcknowledgePurchaseParams acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(p_purchaseToken)
                            .build();

            m_billingClient.acknowledgePurchase(acknowledgePurchaseParams, new DDStoreAcknowledgeListener(this, p_transactionID));
        });
    }

    /**
     * Re-queries owned INAPP purchases so that any completed or pending while the app was away go
     * through handlePurchase. The guards return silently, and nothing is reported back to the
     * caller.
     */
    public void resume()
    {
        QueryPurchasesParams.Builder params;

        if (!isReadyToProcessTransactions()) {
            return;
        } else if (m_billingClient == null || m_products == null || m_productDetails == null) {
            return;
        }

        logMsg("DDStoreGoogle.resume()");

        params = QueryPurchasesParams.newBuilder();
        params.setProductType(BillingClient.ProductType.INAPP);
        // Like restore, this query is issued on the caller's thread; only the handling of its
        // results is queued.
        m_billingClient.queryPurchasesAsync(params.build(), new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchaseItems) {
                onPurchasesResumeResponse(billingResult, purchaseItems);
            }
        });
    }

    // ====================================================================================================
    // ----------------------------------------------------------------------------------------------------
    // private functions
    // ----------------------------------------------------------------------------------------------------
    // ====================================================================================================

    // checkResultForUnreachable
    // examine the result of any billingClient operation response, and based on the response code, determine if we have
    // an error that could have been triggered by poor network connectivity. 
    // this will allow us to flag the store as temporarily unreachable, instead of waiting for a failure
    private void checkResultForUnreachable(BillingResult p_result)
    {        
        // Only SERVICE_UNAVAILABLE and BILLING_UNAVAILABLE mark the store unreachable. Every other
        // code, success or failure, marks it reachable.
        switch (p_result.getResponseCode())
        {
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
            {
                logMsg("DDStoreGoogle.checkResultForUnreachable() Is UNREACHABLE");
                setStoreReachable(false);
                break;
            }
            // These errors are not treated as connectivity problems, so the store still counts as
            // reachable; only the log line differs from the default case.
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
            case BillingClient.BillingResponseCode.ERROR:
            {
                logMsg("DDStoreGoogle.checkResultForUnreachable() Is in ERROR");
                setStoreReachable(true);
                break;
            }
            default:
            {
                logMsg("DDStoreGoogle.checkResultForUnreachable() Is REACHABLE");
                setStoreReachable(true);
                break;
            }
        }
    }

    /**
     * A non-static inner class, yet it is handed the store instance explicitly and calls back
     * through that reference.
     */
    public class DDStoreAcknowledgeListener implements AcknowledgePurchaseResponseListener
    {
        private final DDStoreGoogle m_ddStoreGoogle;
        private final String m_transactionID;

        public DDStoreAcknowledgeListener(DDStoreGoogle p_ddStoreGoogle, String p_transactionID)
        {
            m_ddStoreGoogle = p_ddStoreGoogle;
            m_transactionID = p_transactionID;
        }

        @Override
        public void onAcknowledgePurchaseResponse(BillingResult p_result)
        {
            logMsg("DDStoreGoogle.DDStoreAcknowledgeListener.onAcknowledgePurchaseResponse(): " + p_result.getDebugMessage());
            m_ddStoreGoogle.checkResultForUnreachable(p_result);
            // Reachability is updated before success is decided, so even a failed acknowledgement
            // can flip the store back to reachable.
            boolean wasSuccessful = (p_result.getResponseCode() == BillingClient.BillingResponseCode.OK);

            // if we received response that item is not owned, treat it as successful acknowledgement
            if (!wasSuccessful && (p_result.getResponseCode() == BillingClient.BillingResponseCode.ITEM_NOT_OWNED)) {
                wasSuccessful = true;
            }

            // Reported straight from the library callback, not through m_asyncQueue.
            m_ddStoreGoogle.nativeAcknowledgeCompleted(m_transactionID, wasSuccessful);
        }
    }

    /**
     * Mirrors DDStoreAcknowledgeListener for consumption: ITEM_NOT_OWNED counts as success, and
     * the result goes to nativeConsumeCompleted with the stored transaction ID.
     */
    public class DDStoreConsumeListener implements ConsumeResponseListener
    {
        private final DDStoreGoogle m_ddStoreGoogle;
        private final String m_transactionID;

        public DDStoreConsumeListener(DDStoreGoogle p_ddStoreGoogle, String p_transactionID)
        {
            m_ddStoreGoogle = p_ddStoreGoogle;
            m_transactionID = p_transactionID;
        }

        @Override
        public void onConsumeResponse(BillingResult p_result, String purchaseToken)
        {
            logMsg("DDStoreGoogle.DDConsumeListener.onConsumeResponse(): " + p_result.getDebugMessage());
            m_ddStoreGoogle.checkResultForUnreachable(p_result);
            boolean wasSuccessful = (p_result.getResponseCode() == BillingClient.BillingResponseCode.OK);

            // if we received response that item is not owned, treat it as successful consumption
            if (!wasSuccessful && (p_result.getResponseCode() == BillingClient.BillingResponseCode.ITEM_NOT_OWNED)) {
                wasSuccessful = true;
            }

            m_ddStoreGoogle.nativeConsumeCompleted(m_transactionID, wasSuccessful);
        }
    }

    /**
     * A PURCHASED record is validated once per product ID, and a PENDING record is reported once
     * per product ID. Any other state reports error 1 against the active purchase. For example, a
     * PURCHASED record for products [a, b] where only a is known gives doValidatePurchase for a
     * and doPurchaseError for b.
     */
    private void handlePurchase(Purchase p_purchaseRecord, boolean p_alreadyAcknowledged)
    {
        final int purchaseState = p_purchaseRecord.getPurchaseState();
        logMsg("DDStoreGoogle.handlePurchase(" + p_purchaseRecord.getOrderId() + ", " + p_alreadyAcknowledged + ") = " + purchaseState);

        if (purchaseState == Purchase.PurchaseState.PURCHASED) {
            List<String> productIDs = p_purchaseRecord.getProducts();

            for (String productID : productIDs) {
                Product product = getProduct(productID);

                if (product != null && product.m_valid) {
                    // base64 encoded copy of the original receipt JSON
                    byte[] byteArray = Base64.encode(p_purchaseRecord.getOriginalJson().getBytes(), Base64.DEFAULT);
                    @SuppressWarnings("CharsetObjectCanBeUsed") String encodedStringFromByteArray = new String(byteArray);

                    logMsg("DDStore.doValidatePurchase(null, " +
                            p_purchaseRecord.getOrderId() + ", " +
                            p_purchaseRecord.getDeveloperPayload() + ", " +
                            p_purchaseRecord.getPurchaseToken() + ", " +
                            product.m_currencyCode + ", " +
                            product.m_currencyMicros + ", " +
                            encodedStringFromByteArray + ", " +
                            p_purchaseRecord.getSignature() + ", " +
                            p_alreadyAcknowledged + ")");

                    doValidatePurchase(productID,
                            p_purchaseRecord.getOrderId(),
                            p_purchaseRecord.getDeveloperPayload(),
                            p_purchaseRecord.getPurchaseToken(),
                            product.m_currencyCode,
                            product.m_currencyMicros,
                            encodedStringFromByteArray,
                            p_purchaseRecord.getSignature(),
                            p_alreadyAcknowledged);
                } else {
                    // An unknown ID is reported against itself, so a purchase in flight for
                    // another product is left in place.
                    doPurchaseError(productID, 1);
                }
            }
        } else if (purchaseState == Purchase.PurchaseState.PENDING) {
            List<String> productIDs = p_purchaseRecord.getProducts();

            for (String productID : productIDs) {
                logMsg("DDStore.doPendingPurchase(" + productID + ", " + p_purchaseRecord.getOrderId() + ")");
                doPendingPurchase(productID, p_purchaseRecord.getOrderId());
            }
        } else {
            // unspecified purchase state
            signalPurchaseErrorForActivePurchaseProduct(1);
        }

        // The tracked purchase ends only when this record includes its product. Records for other
        // products, such as ones found by resume, leave it in place.
        if (m_activePurchaseProductDetails != null) {
            if (p_purchaseRecord.getProducts().contains(m_activePurchaseProductDetails.getProductId())) {
                m_activePurchaseProductDetails = null;
            }
        }
    }

    /**
     * A UI-thread drain is scheduled only when the queue was empty at the time of adding.
     * Otherwise an already scheduled drain picks the action up. For example, if two actions are
     * added before the first drain runs, one runOnUiThread call runs both, in order of adding.
     */
    private void addAsyncAction(final Runnable p_action)
    {
        boolean wasEmpty;
        // The check and the add hold the queue's lock, as does the drain's remove, so a drain
        // can't take the last action in between and leave this one without a drain.
        synchronized (m_asyncQueue) {
            wasEmpty = m_asyncQueue.isEmpty();
            m_asyncQueue.add(p_action);
        }

        if(wasEmpty)
        {
            DCCore.runOnUiThread(() -> {
                // queued actions are run in order on the UI thread
                while(!m_asyncQueue.isEmpty()) {
                    // Actions added while the drain is running are picked up by the same loop,
                    // because it re-checks isEmpty after each run.
                    Runnable action;
                    synchronized (m_asyncQueue) {
                        action = m_asyncQueue.remove();
                    }
                    action.run();
                }
            });
        }
    }
    
    /**
     * With no purchase being tracked, the error is still reported, with a null product ID.
     */
    private void signalPurchaseErrorForActivePurchaseProduct(int p_errorCode) {
        if (m_activePurchaseProductDetails != null) {
            doPurchaseError(m_activePurchaseProductDetails.getProductId(), p_errorCode);
            m_activePurchaseProductDetails = null;
        } else {
            doPurchaseError(null, p_errorCode);
        }
    }

    // ====================================================================================================
    // ----------------------------------------------------------------------------------------------------
    // CALLBACK FUNCTIONS. Functions which are called when a callback happens from the billing library.
    // ----------------------------------------------------------------------------------------------------
    // ====================================================================================================

    private final BillingClientStateListener m_stateListener = new BillingClientStateListener()
    {
        // The setup result decides between the IAB init success and failure states. Reachability
        // is updated first, so BILLING_UNAVAILABLE both fails init and marks the store
        // unreachable.
        @Override
        public void onBillingSetupFinished(BillingResult p_result)
        {
            logMsg("DDStoreGoogle.m_stateListener.onBillingSetupFinished(): " + p_result.getDebugMessage() +
                    " " + p_result.getResponseCode() + " " + p_result.getOnPurchasesUpdatedSubResponseCode());

            checkResultForUnreachable(p_result);

            if (p_result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                logMsg("DDStoreGoogle.m_stateListener.onBillingSetupFinished() setting State STORE_STATE_IAB_INIT_SUCCESS");
                setStoreStateIABInitSuccess();
            } else {
                logMsg("DDStoreGoogle.m_stateListener.onBillingSetupFinished() Billing Response Code was NOT OK");
                setStoreStateIABInitFailed();
            }
        }

        // Only the store state changes here. A later setupIAB call sees the DISCONNECTED client
        // and queues startConnection again.
        @Override
        public void onBillingServiceDisconnected()
        {
            logMsg("DDStoreGoogle.m_stateListener.onBillingServiceDisconnected()");
            setStoreStateTemporarilyDisconnected();
        }
    };

    /**
     * A failed query sets the prices-failed state and leaves m_productDetails and product prices
     * untouched.
     */
    private void onProductsResponse(BillingResult p_result, QueryProductDetailsResult p_productDetailsResult)
    {
        logMsg("DDStoreGoogle.onProductsResponse(): " + p_result.getDebugMessage());
        checkResultForUnreachable(p_result);

        if (p_result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            setStoreStateGetPricesFailed();
            return;
        }
        
        addAsyncAction(()-> {
            // A fresh array replaces the old one on every successful query. Products missing from
            // this response lose their earlier details, and buy then rejects them, while their
            // m_valid flag keeps its earlier value.
            m_productDetails = new ProductDetails[m_products.size()];

            for (ProductDetails productDetails : p_productDetailsResult.getProductDetailsList()) {
                String productID = productDetails.getProductId();

                ProductDetails.OneTimePurchaseOfferDetails details = productDetails.getOneTimePurchaseOfferDetails();
                // Products without a one-time offer have no price to copy, so they are neither
                // matched nor orphaned.
                if (details == null) {
                    continue;
                }

                // first we need to find if we have this product in our current list of products
                boolean addSuccess = false;
                for (int i = 0; i < m_products.size(); i++) {
                    Product product = m_products.get(i);
                    // Matching is an exact, case-sensitive comparison with the store's product ID.
                    // Example: with m_products [x, y] and details returned for y and z, the result
                    // is m_productDetails [null, details of y], and z becomes an orphan.
                    if (productID.equals(product.m_productID)) {
                        // store the product detail for later use.
                        m_productDetails[i] = productDetails;
                        // mark as valid - we got the price
                        product.m_valid = true;
                        product.m_price = details.getFormattedPrice();
                        product.m_currencyCode = details.getPriceCurrencyCode();
                        product.m_currencyMicros = details.getPriceAmountMicros();
                        product.m_lastSuccessfulRefreshTime = System.currentTimeMillis();
                        addSuccess = true;
                        logMsg("[" + i + "] " + productID + " = " + product.m_price + " (micro " + product.m_currencyCode + " " + product.m_currencyMicros + ")");
                        break;
                    }
                }

                // if we didn't match any of our current list of products, it is an orphaned one
                if (!addSuccess) {
                    Product product = new Product();
                    product.m_valid = true;
                    product.m_productID = productID;
                    product.m_price = details.getFormattedPrice();
                    product.m_currencyCode = details.getPriceCurrencyCode();
                    product.m_currencyMicros = details.getPriceAmountMicros();
                    product.m_lastSuccessfulRefreshTime = System.currentTimeMillis();
                    logMsg("[ORPHAN] " + productID + " = " + product.m_price + " (micro " + product.m_currencyCode + " " + product.m_currencyMicros + ")");
                    // Orphans get prices but no ProductDetails slot, so buy cannot start a flow
                    // for them.
                    m_orphanedProducts.add(product);
                }
            }
            // Success is reported even when the response held no usable details.
            setStoreStateGetPricesSuccess();
        });
    }

    private void onPurchasesRestoreResponse(BillingResult p_result, List<Purchase> p_list)
    {
        // handle error
        logMsg("DDStoreGoogle.onPurchasesRestoreResponse(): " + p_result.getDebugMessage());
        checkResultForUnreachable(p_result);

        // Both a non-OK result and an empty product list end the restore with doRestoreFailure(1),
        // and no receipts are sent.
        if (p_result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            doRestoreFailure(1);
            return;
        }

        if (m_products == null || m_products.isEmpty()) {
            doRestoreFailure(1);
            return;
        }
        
        addAsyncAction(()-> {

            JSONArray receiptsToRestore = new JSONArray();
            for(Purchase p : p_list)
            {
                for(String productID : p.getProducts())
                {
                    // A purchase for a product missing from the list still produces a receipt,
                    // with a null currency code and 0 micros.
                    Product product = getProduct(productID);
                    byte[] byteArray = Base64.encode(p.getOriginalJson().getBytes(), Base64.DEFAULT);
                    @SuppressWarnings("CharsetObjectCanBeUsed") String encodedStringFromByteArray = new String(byteArray);
                    // the purchase may be for a product that is not in our list
                    addRestoreReceiptJsonObject(receiptsToRestore,
                            productID,
                            p.getOrderId(),
                            p.getDeveloperPayload(),
                            p.getPurchaseToken(),
                            product != null ? product.m_currencyCode : null,
                            product != null ? product.m_currencyMicros : 0,
                            encodedStringFromByteArray,
                            p.getSignature(),
                            true);
                }
            }

            // All receipts go out in one doRestoreRequest tagged "GooglePlay", including when
            // p_list was empty and the array holds nothing.
            doRestoreRequest(receiptsToRestore, "GooglePlay");
        });
    }

    private void onPurchasesResumeResponse(BillingResult p_result, List<Purchase> p_list)
    {
        // handle error
        logMsg("DDStoreGoogle.onPurchasesResumeResponse(): " + p_result.getDebugMessage());
        checkResultForUnreachable(p_result);

        // Resume errors are only logged, and the store's reachability is still updated above.
        if (p_result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            // just bail out, nothing is reported for a failed resume
            return;
        }

        if (m_products == null || m_products.isEmpty()) {
            return;
        }
        
        addAsyncAction(()-> {
            for (Purchase p : p_list) {
                // isAcknowledged tells handlePurchase whether the validation side still needs to
                // acknowledge this purchase.
                handlePurchase(p, p.isAcknowledged());
            }
        });
    }

    /**
     * Reached only from the ITEM_ALREADY_OWNED branch of onBoughtPurchasesUpdated. It re-runs the
     * owned purchases through handlePurchase so that the product the player already owns is
     * validated again.
     */
    private void onPurchasesAlreadyOwnedResponse(BillingResult p_result, List<Purchase> p_list)
    {
        // handle error
        logMsg("DDStoreGoogle.m_purchasesQueriedProcessAlreadyOwnedItemsListener.onQueryPurchasesResponse(): " + p_result.getDebugMessage());
        checkResultForUnreachable(p_result);

        if (p_result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            // A failed re-query is reported against the active purchase, with the billing code
            // mapped to a store error.
            signalPurchaseErrorForActivePurchaseProduct(billingResponseToDDStoreError(p_result.getResponseCode()));
            return;
        }

        if (m_products == null || m_products.isEmpty()) {
            signalPurchaseErrorForActivePurchaseProduct(1);
            return;
        }
        
        addAsyncAction(()-> {
            for (Purchase p : p_list) {
                handlePurchase(p, p.isAcknowledged());
            }
        });
    }

    private void onBoughtPurchasesUpdated(BillingResult p_result, List<Purchase> p_purchases)
    {
        logMsg("DDStoreGoogle.onBoughtPurchasesUpdated(): " + p_result.getDebugMessage());
        checkResultForUnreachable(p_result);
        
        // The whole decision is queued, so purchase handling and error reporting stay in order
        // with other UI-thread actions. An OK result with a null list falls to the last branch and
        // reports error code 0.
        addAsyncAction(()-> {
            int responseCode = p_result.getResponseCode();
            if (responseCode == BillingClient.BillingResponseCode.OK && p_purchases != null) {
                for (Purchase purchase : p_purchases) {
                    handlePurchase(purchase, purchase.isAcknowledged());
                }
            } else if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                logMsg("DDStoreGoogle.onBoughtPurchasesUpdated() Item Already Owned, reprocessing!");
                // re-query our purchases in order to process them again
                QueryPurchasesParams.Builder params = QueryPurchasesParams.newBuilder();
                params.setProductType(BillingClient.ProductType.INAPP);
                // ITEM_ALREADY_OWNED carries no purchase list, so owned purchases are fetched
                // again and handled in onPurchasesAlreadyOwnedResponse.
                m_billingClient.queryPurchasesAsync(params.build(), new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchaseItems) {
                        onPurchasesAlreadyOwnedResponse(billingResult, purchaseItems);
                    }
                });
            } else {
                if (p_purchases != null) {
                    for (Purchase p : p_purchases) {
                        List<String> productIDs = p.getProducts();
                        for (String productID : productIDs) {
                            // Only this path lowercases product IDs through convertProductID
                            // before reporting an error.
                            doPurchaseError(convertProductID(productID), billingResponseToDDStoreError(responseCode));
                        }
                    }
                    // When a list is present, errors are reported per product, so the active
                    // purchase is cleared here instead of through
                    // signalPurchaseErrorForActivePurchaseProduct.
                    m_activePurchaseProductDetails = null;
                } else {
                    signalPurchaseErrorForActivePurchaseProduct(billingResponseToDDStoreError(responseCode));
                }
            }
        });
    }

    /**
     * Maps billing codes to store error codes: OK gives 0, USER_CANCELED 6, connection problems 4,
     * ITEM_UNAVAILABLE 5, and anything else 1. For example, BILLING_UNAVAILABLE maps to 1 even
     * though checkResultForUnreachable treats it as unreachable.
     */
    private int billingResponseToDDStoreError(int p_responseCode)
    {
        switch(p_responseCode)
        {
            case BillingClient.BillingResponseCode.OK:
            {
                return 0;
            }
            case BillingClient.BillingResponseCode.USER_CANCELED:
            {
                return 6;
            }
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
            case BillingClient.BillingResponseCode.NETWORK_ERROR:
            {
                return 4;
            }
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
            {
                return 5;
            }
            default:
            {
                return 1;
            }
        }
    }
    
}
