/*
 * Tests the Google Play store provider under Robolectric by feeding hand-signed purchases and
 * billing results straight into its callback. Before each test, the engine starts with a config
 * holding a freshly generated RSA public key and one subscription group, and store 1 is opened and
 * its KDStore provider reached. Tests then read back the native calls the engine recorded and the
 * BillingClient log. Asynchronous answers only appear after Engine.idle or Engine.awaitCall, so
 * those must run before such results are checked.
 */
package com.g5e.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.util.Base64;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.g5e.Engine;
import com.g5e.KDNativeError;
import com.g5e.KDNativeStore;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The billing stand-in owns nothing and ends every purchase unpaid: a paid purchase exists only here,
 * signed with a key pair that the test makes, and is handed to the provider as Play would.
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleStoreTest {
    private Activity activity;
    /**
     * Generated anew for every test: the public half goes into the store config, the private half
     * signs purchases in purchase().
     */
    private KeyPair keys;
    private KDNativeStore store;
    /**
     * The object the store forwards to, cast so tests can call its purchase callback and read its
     * fields directly.
     */
    private KDStore provider;

    @Before
    public void open() throws Exception {
        activity = Engine.start();
        final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        keys = generator.generateKeyPair();
        // The public key goes in as Base64 of its X.509 encoding with no line breaks. SUBS_GROUPS
        // holds one group of two subscription ids, which the connection test reads back as
        // m_SubscriptionGroups. This runs before Engine.store so that the opened store sees both
        // values.
        Engine.storeConfig(activity, "{\"RSA_KEY\":\"" + Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP) + "\",\"SUBS_GROUPS\":[[\"vip.subscr.month\",\"vip.subscr.year\"]]}");
        store = Engine.store(activity, 1);
        provider = (KDStore) Engine.provider(store);
    }

    /**
     * Builds the purchase JSON for sku with order id GPA.1 and token "token-" plus the sku, then
     * signs it with SHA1withRSA. When signedByPlay is false, a throwaway key pair signs it, so the
     * signature is well formed but cannot match the configured public key.
     */
    private Purchase purchase(String sku, boolean signedByPlay) throws Exception {
        final String json = "{\"productId\":\"" + sku + "\",\"orderId\":\"GPA.1\",\"purchaseToken\":\"token-" + sku + "\",\"purchaseState\":0}";
        final Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(signedByPlay ? keys.getPrivate() : KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate());
        // The signature covers exactly these JSON bytes, the same string handed to Purchase, so
        // verification compares like with like.
        signature.update(json.getBytes());
        return new Purchase(json, Base64.encodeToString(signature.sign(), Base64.NO_WRAP));
    }

    @Test
    public void connectionRestoresPurchasesAndTheStoreForwards() throws Exception {
        // Setup answers asynchronously, so this waits for the state change with no product and
        // code 2. After it, the restore queries for both sku types must already have been issued.
        Engine.awaitCall("OnRequestStateChanged(null, 2, null)");
        assertEquals("http://play.google.com/store/apps/details?id=com.g5e.homicidesquadlapg.android", store.GetAppLink());
        assertEquals(Arrays.asList(Arrays.asList("vip.subscr.month", "vip.subscr.year")), provider.m_SubscriptionGroups);
        assertTrue(Engine.log("BillingClient").containsAll(Arrays.asList("queryPurchases subs", "queryPurchases inapp")));
        // Closing the store must also end the billing connection.
        store.Close();
        assertTrue(Engine.log("BillingClient").contains("endConnection"));
    }

    @Test
    public void aStoreClosedBeforeItsSetupAnswerHearsNothingMore() throws Exception {
        // Close comes before the setup answer is delivered; idle then flushes pending work, and no
        // state change may reach the engine afterwards.
        store.Close();
        Engine.idle();
        assertFalse(Engine.calls().contains("OnRequestStateChanged(null, 2, null)"));
    }

    @Test
    public void productIsFoundFromItsIdAndItsPurchaseEndsUnpaid() throws Exception {
        // Product details are fetched asynchronously, so both early lookups fail with code 5, and
        // the product is returned only after idle.
        assertEquals(5, Engine.errorCode(() -> store.GetProduct("gold.pack")));
        assertEquals(5, Engine.errorCode(() -> store.GetProduct("gold.pack")));
        Engine.idle();
        final KDNativeStore.Product product = store.GetProduct("gold.pack");
        assertEquals("gold.pack", product.GetLocalizedTitle());
        assertTrue(Engine.log("BillingClient").contains("querySkuDetailsAsync inapp [gold.pack]"));
        // An empty id is rejected with KD_ENOENT.
        assertEquals(KDNativeError.KD_ENOENT, Engine.errorCode(() -> Engine.product(store, "")));
        // A subscription id is queried as subs, the type guessSkuType gives it in the last test.
        Engine.product(store, "vip.subscr.month");
        assertTrue(Engine.log("BillingClient").contains("querySkuDetailsAsync subs [vip.subscr.month]"));

        // Here the billing client never completes payment, so the request starts in PURCHASING and
        // later ends with code 3 and purchase_canceled.
        final KDNativeStore.Request request = store.BeginPurchase(product);
        assertEquals(KDNativeStore.Request.KD_STORE_PURCHASING, request.GetState());
        Engine.awaitCall("OnRequestStateChanged(gold.pack, 3, purchase_canceled)");
    }

    @Test
    public void purchasesAreVerifiedAgainstTheConfiguredKey() throws Exception {
        final KDNativeStore.Request pending = store.BeginPurchase(Engine.product(store, "gold.pack"));
        final BillingResult ok = new BillingResult(BillingClient.BillingResponseCode.OK, "");
        // A valid purchase whose sku matches the pending request completes that request and
        // carries its order id.
        provider.onPurchasesUpdated(ok, Arrays.asList(purchase("gold.pack", true)));
        assertEquals(KDNativeStore.Request.KD_STORE_PURCHASED, pending.GetState());
        assertEquals("GPA.1", pending.GetOrderID());
        assertTrue(Engine.calls().contains("OnRequestStateChanged(gold.pack, 0, null)"));

        // A correctly signed purchase with no pending request is still reported, with code 2; a
        // wrongly signed one is reported with code 1 and the verification message.
        provider.onPurchasesUpdated(ok, Arrays.asList(purchase("old.pack", true)));
        assertTrue(Engine.calls().contains("OnRequestStateChanged(old.pack, 2, null)"));
        provider.onPurchasesUpdated(ok, Arrays.asList(purchase("forged.pack", false)));
        assertTrue(Engine.calls().contains("OnRequestStateChanged(forged.pack, 1, Signature verification failed.)"));

        // FinishPurchase with false acknowledges the purchase token, and with true consumes it.
        // Idle lets each asynchronous billing call run before the log is read.
        store.FinishPurchase(pending, false);
        Engine.idle();
        assertTrue(Engine.log("BillingClient").contains("acknowledgePurchase token-gold.pack"));
        store.FinishPurchase(pending, true);
        Engine.idle();
        assertTrue(Engine.log("BillingClient").contains("consumeAsync token-gold.pack"));
    }

    @Test
    public void failedUpdatesEndPendingRequests() throws Exception {
        final KDNativeStore.Request owned = store.BeginPurchase(Engine.product(store, "gold.pack"));
        // A failed update carries a null purchase list. The pending request ends with the state
        // and text for the response code, and the later cancellation leaves the already failed
        // request unchanged.
        provider.onPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED, ""), null);
        assertEquals(KDNativeStore.Request.KD_STORE_FAILED, owned.GetState());
        assertEquals("Failure to purchase since item is already owned", owned.GetLocalizedError());
        final KDNativeStore.Request cancelled = store.BeginPurchase(Engine.product(store, "silver.pack"));
        provider.onPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.USER_CANCELED, ""), null);
        assertEquals(KDNativeStore.Request.KD_STORE_CANCELED, cancelled.GetState());
        assertEquals(KDNativeStore.Request.KD_STORE_FAILED, owned.GetState());
    }

    @Test
    public void responseCodesMapToDescriptionsAndErrors() {
        // Code 0 has no description, a known code has a name, and an unknown code gets "Unknown
        // error" plus the number.
        assertNull(provider.getResponseDesc(0));
        assertEquals("service_offline", provider.getResponseDesc(2));
        assertEquals("Unknown error 99", provider.getResponseDesc(99));
        assertEquals(36, provider.getResponseErr(2));
        assertEquals(27, provider.getResponseErr(3));
        assertEquals(24, provider.getResponseErr(4));
        // getResponseErr passes an unknown code through unchanged.
        assertEquals(99, provider.getResponseErr(99));
        assertEquals("subs", KDStoreBase.guessSkuType("vip.subscr.month"));
        // gold.month is guessed as inapp even though it ends in month.
        assertEquals("inapp", KDStoreBase.guessSkuType("gold.month"));
    }
}
