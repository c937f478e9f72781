/*
 * Platform-independent store base. The engine hands in its product IDs with setProducts, and
 * update(), run each frame, moves the store through the platform's setup (setupIAB) and price
 * query (queryAllProducts); the platform reports back through the setStoreState* calls. Purchases,
 * restores, consumes and acknowledgements are started by the engine and every outcome, state and
 * reachability change is passed to native code. Transactions are refused until prices are in.
 */
package com.elritia.phoenix;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public abstract class DDStore
{
    protected static final boolean DEBUG = true;

    /**
     * Store states passed to native code. setupIAB answers with one of the IAB_INIT states.
     */
    public static final int STORE_STATE_NONE = 0;
    public static final int STORE_STATE_PRODUCTS_SET = 1;
    public static final int STORE_STATE_TEMPORARILY_DISCONNECTED = 2;
    public static final int STORE_STATE_IAB_INIT_IN_PROGRESS = 3;
    public static final int STORE_STATE_IAB_INIT_FAILED = 4;
    public static final int STORE_STATE_IAB_INIT_SUCCESS = 5;
    public static final int STORE_STATE_GET_PRICES_IN_PROGRESS = 6;
    public static final int STORE_STATE_GET_PRICES_FAILED = 7;
    public static final int STORE_STATE_GET_PRICES_SUCCESS = 8;

    public static class Product
    {
        public String m_productID = null;
        public boolean m_valid = false;
        public String m_price = null;
        public String m_currencyCode = null;
        public long m_currencyMicros = 0;
        public long m_lastSuccessfulRefreshTime = 0;
    }

    /**
     * The engine's products, in the order it handed them in; null until setProducts.
     */
    protected ArrayList<Product> m_products = null;
    /**
     * Products the store priced that the engine did not ask for.
     */
    protected ArrayList<Product> m_orphanedProducts = new ArrayList<>();

    private int m_storeState = STORE_STATE_NONE;
    private boolean m_storeReachable = true;

    protected abstract int setupIAB();
    protected abstract boolean queryAllProducts();
    protected abstract int restore();
    public abstract int buy(String p_productID, boolean p_alreadyOwnedItemsProcessed);
    public abstract void consume(String p_transactionID, String p_purchaseToken);
    public abstract void acknowledge(String p_transactionID, String p_purchaseToken);

    protected void initialise()
    {
        logMsg("DDStore.initialise()");
        m_storeState = STORE_STATE_NONE;
        nativeStoreStateChanged(m_storeState);
    }

    protected String convertProductID(String p_productID)
    {
        return p_productID;
    }

    /**
     * Replaces the product list and starts setup and the price query again from the next update.
     */
    public void setProducts(String[] p_productIDs)
    {
        ArrayList<Product> products = new ArrayList<>();
        for (String productID : p_productIDs)
        {
            Product product = new Product();
            product.m_productID = productID;
            products.add(product);
        }
        m_products = products;
        setStoreState(STORE_STATE_PRODUCTS_SET);
    }

    /**
     * Gives the platform's answer: 0 when the restore was sent, its refusal code otherwise.
     */
    public int restorePurchases()
    {
        return restore();
    }

    /**
     * A failed setup or price query stays failed until the engine hands in products again. Both
     * steps may report their outcome before they return, so an answer already given is kept.
     */
    public void update()
    {
        switch (m_storeState)
        {
            case STORE_STATE_PRODUCTS_SET:
            case STORE_STATE_TEMPORARILY_DISCONNECTED:
            {
                setStoreState(STORE_STATE_IAB_INIT_IN_PROGRESS);
                int setupState = setupIAB();
                if (m_storeState == STORE_STATE_IAB_INIT_IN_PROGRESS)
                    setStoreState(setupState);
                break;
            }
            case STORE_STATE_IAB_INIT_SUCCESS:
            {
                setStoreState(STORE_STATE_GET_PRICES_IN_PROGRESS);
                if (!queryAllProducts())
                    setStoreStateGetPricesFailed();
                break;
            }
            default:
                break;
        }
    }

    protected boolean isReadyToProcessTransactions()
    {
        return m_storeState == STORE_STATE_GET_PRICES_SUCCESS;
    }

    /**
     * Looks in the engine's products first, then in the orphaned ones; null when neither has it.
     */
    protected Product getProduct(String p_productID)
    {
        int index = getProductIndex(p_productID);
        if (index >= 0)
            return m_products.get(index);
        for (Product product : m_orphanedProducts)
        {
            if (product.m_productID.equals(p_productID))
                return product;
        }
        return null;
    }

    protected int getProductIndex(String p_productID)
    {
        if (m_products == null)
            return -1;
        for (int i = 0; i < m_products.size(); i++)
        {
            if (m_products.get(i).m_productID.equals(p_productID))
                return i;
        }
        return -1;
    }

    protected void setStoreStateIABInitSuccess() { setStoreState(STORE_STATE_IAB_INIT_SUCCESS); }
    protected void setStoreStateIABInitFailed() { setStoreState(STORE_STATE_IAB_INIT_FAILED); }
    protected void setStoreStateGetPricesFailed() { setStoreState(STORE_STATE_GET_PRICES_FAILED); }

    /**
     * A store whose setup failed was never connected, so the billing library's disconnect after
     * that failure leaves it failed instead of starting another setup.
     */
    protected void setStoreStateTemporarilyDisconnected()
    {
        if (m_storeState != STORE_STATE_IAB_INIT_FAILED)
            setStoreState(STORE_STATE_TEMPORARILY_DISCONNECTED);
    }

    /**
     * Every product's price goes to native code before the store reports itself ready.
     */
    protected void setStoreStateGetPricesSuccess()
    {
        if (m_products != null)
        {
            for (Product product : m_products)
                nativeProductInfo(product.m_productID, product.m_valid, product.m_price, product.m_currencyCode, product.m_currencyMicros);
        }
        for (Product product : m_orphanedProducts)
            nativeProductInfo(product.m_productID, product.m_valid, product.m_price, product.m_currencyCode, product.m_currencyMicros);
        setStoreState(STORE_STATE_GET_PRICES_SUCCESS);
    }

    private void setStoreState(int p_storeState)
    {
        if (p_storeState == m_storeState)
            return;
        logMsg("DDStore.setStoreState(" + p_storeState + ")");
        m_storeState = p_storeState;
        nativeStoreStateChanged(p_storeState);
    }

    /**
     * Only changes reach native code.
     */
    protected void setStoreReachable(boolean p_reachable)
    {
        if (p_reachable == m_storeReachable)
            return;
        m_storeReachable = p_reachable;
        nativeStoreReachable(p_reachable);
    }

    protected void doValidatePurchase(String p_productID, String p_transactionID, String p_developerPayload, String p_purchaseToken,
                                      String p_currencyCode, long p_currencyMicros, String p_receipt, String p_signature, boolean p_alreadyAcknowledged)
    {
        nativeValidatePurchase(p_productID, p_transactionID, p_developerPayload, p_purchaseToken, p_currencyCode, p_currencyMicros, p_receipt, p_signature, p_alreadyAcknowledged);
    }

    protected void doPendingPurchase(String p_productID, String p_transactionID)
    {
        nativePendingPurchase(p_productID, p_transactionID);
    }

    protected void doPurchaseError(String p_productID, int p_errorCode)
    {
        nativePurchaseError(p_productID, p_errorCode);
    }

    protected void doRestoreFailure(int p_errorCode)
    {
        nativeRestoreFailed(p_errorCode);
    }

    protected void doRestoreRequest(JSONArray p_receipts, String p_storeName)
    {
        nativeRestoreRequest(p_receipts.toString(), p_storeName);
    }

    protected void addRestoreReceiptJsonObject(JSONArray p_receipts, String p_productID, String p_transactionID, String p_developerPayload,
                                               String p_purchaseToken, String p_currencyCode, long p_currencyMicros, String p_receipt,
                                               String p_signature, boolean p_alreadyAcknowledged)
    {
        try
        {
            JSONObject receipt = new JSONObject();
            receipt.put("productID", p_productID);
            receipt.put("transactionID", p_transactionID);
            receipt.put("developerPayload", p_developerPayload);
            receipt.put("purchaseToken", p_purchaseToken);
            receipt.put("currencyCode", p_currencyCode);
            receipt.put("currencyMicros", p_currencyMicros);
            receipt.put("receipt", p_receipt);
            receipt.put("signature", p_signature);
            receipt.put("alreadyAcknowledged", p_alreadyAcknowledged);
            p_receipts.put(receipt);
        } catch (JSONException e)
        {
            logMsg("DDStore.addRestoreReceiptJsonObject() exception " + e.getMessage());
        }
    }

    protected static void logMsg(String msg)
    {
        if (DEBUG)
            Log.e("Phoenix", msg);
        nativeDebugLog(msg);
    }

    protected static native void nativeDebugLog(String msg);
    private native void nativeStoreStateChanged(int storeState);
    private native void nativeStoreReachable(boolean reachable);
    private native void nativeProductInfo(String productID, boolean valid, String price, String currencyCode, long currencyMicros);
    private native void nativeValidatePurchase(String productID, String transactionID, String developerPayload, String purchaseToken,
                                               String currencyCode, long currencyMicros, String receipt, String signature, boolean alreadyAcknowledged);
    private native void nativePendingPurchase(String productID, String transactionID);
    private native void nativePurchaseError(String productID, int errorCode);
    private native void nativeRestoreFailed(int errorCode);
    private native void nativeRestoreRequest(String receiptsJson, String storeName);
    protected native void nativeConsumeCompleted(String transactionID, boolean success);
    protected native void nativeAcknowledgeCompleted(String transactionID, boolean success);
}
