/*
 * Robolectric tests for the store layer. Each test opens a KDNativeStore for one billing provider,
 * chosen either from the package name or by naming the provider class, and drives product lookups,
 * purchases, restores and fulfilment through it. A test starts the activity through Engine, then
 * alternates store calls with Engine.idle(), which lets queued work and callbacks run. It then
 * checks the engine callbacks recorded by Engine.calls() and the provider calls recorded by
 * Engine.log(). Payment screens are taken from the activity shadow and answered by calling
 * onActivityResult with the request code they were started with.
 */
package com.g5e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import com.amazon.device.iap.model.PurchaseResponse;
import com.g5e.homicidesquadlapg.android.MainActivity;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.huawei.hms.iap.IapClient;
import com.onestore.iap.api.PurchaseClient;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The billing stand-ins make a product of every id but an empty one, own nothing and end every purchase unpaid. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    /**
     * Set again in start() before every test; each store and each renamed build in a test wraps
     * this instance.
     */
    private MainActivity activity;

    @Before
    public void start() {
        // Engine.start gives the running MainActivity that stores, preferences and payment screens
        // attach to.
        activity = Engine.start();
    }

    /** The started activity as a build of another package name would show it. */
    private Activity build(final String suffix) {
        // Anonymous Activity whose base context is the started activity, so resources, preferences
        // and the package manager come from it and only the reported package name differs. The
        // open() helper relies on that name to choose the provider.
        return new Activity() {
            {
                // Runs in the instance initializer because attachBaseContext is protected and must
                // run before anything reads the context.
                attachBaseContext(activity);
            }

            @Override
            public String getPackageName() {
                // For example, the suffix .amzn yields the activity's package name followed by
                // .amzn, which opens the Amazon provider.
                return activity.getPackageName() + suffix;
            }
        };
    }

    private KDNativeStore open(String suffix) throws Exception {
        // Passing 2 and null to kdCreateStore leaves the provider choice to the package name. A
        // provider that refuses to open surfaces here as an InvocationTargetException that wraps a
        // KDNativeError.
        return new KDNativeContext(build(suffix)).kdCreateStore(2, null);
    }

    @Test
    public void providerFollowsThePackageName() throws Exception {
        // The unchanged package opens the Play provider. Each suffix below selects another
        // provider by its title.
        assertEquals("Play Store", Engine.store(activity, 1).GetTitle());
        assertEquals("Amazon Appstore", open(".amzn").GetTitle());
        assertEquals("ONE Store", open(".onestore").GetTitle());
        assertEquals("HUAWEI AppGallery", open(".huawei").GetTitle());
        // A .samsung build fails to open when no genuine Galaxy Store is installed. Reflection
        // wraps the KDNativeError, whose code must be 27, and reaching the next line means the
        // open wrongly succeeded.
        try {
            open(".samsung");
            throw new AssertionError("no genuine Galaxy Store here");
        }
        catch (InvocationTargetException e) {
            assertEquals(27, ((KDNativeError) e.getCause()).code);
        }
    }

    @Test
    public void storeConfigComesFromTheManifestAndBadJsonLeavesNone() throws Exception {
        // Engine.storeConfig puts the JSON where a store reads its configuration, so it must run
        // before the store is constructed; the constructor parses it into m_Config.
        Engine.storeConfig(activity, "{\"PID\":\"0000123\"}");
        final KDNativeStore store = new KDNativeStore(Engine.context(activity), 3, com.g5e.onestore.KDStore.class);
        assertEquals("0000123", store.m_Config.getString("PID"));
        // The ONE Store app link is its short-link base followed by the PID from the config,
        // 0000123 here.
        assertEquals("http://onesto.re/0000123", store.GetAppLink());
        // Unparseable JSON must not throw out of the constructor; the next store simply has a null
        // m_Config.
        Engine.storeConfig(activity, "{broken");
        assertNull(new KDNativeStore(Engine.context(activity), 3, com.g5e.onestore.KDStore.class).m_Config);
    }

    @Test
    public void amazonProductsPurchasesAndFulfilment() throws Exception {
        final KDNativeStore store = open(".amzn");
        final com.g5e.amzn.KDStore amazon = (com.g5e.amzn.KDStore) Engine.provider(store);
        // The first lookup of an id fails with error code 5 while the product is fetched. After
        // Engine.idle() runs the fetch, the same id returns a product.
        assertEquals(5, Engine.errorCode(() -> store.GetProduct("gold.pack")));
        Engine.idle();
        final KDNativeStore.Product product = store.GetProduct("gold.pack");
        // With no listing data, the product reports its id as its localized title.
        assertEquals("gold.pack", product.GetLocalizedTitle());
        // Engine.product looks the id up through the store; for the empty id the lookup ends in
        // KD_ENOENT instead.
        assertEquals(KDNativeError.KD_ENOENT, Engine.errorCode(() -> Engine.product(store, "")));

        // After idling, the purchase settles as canceled, and the engine is told the product,
        // state number 3 and the reason purchase_canceled.
        final KDNativeStore.Request failed = store.BeginPurchase(product);
        Engine.idle();
        assertEquals(KDNativeStore.Request.KD_STORE_CANCELED, failed.GetState());
        assertTrue(Engine.calls().contains("OnRequestStateChanged(gold.pack, 3, purchase_canceled)"));

        final UserData user = new UserData("user-1");
        // Responses are fed straight to the provider's listener. A SUCCESSFUL one reports state 0
        // with a receipt JSON built from the user id, product id and receipt id, with sandbox true
        // and iapVersion 2.0.
        amazon.onPurchaseResponse(new PurchaseResponse(new RequestId(), PurchaseResponse.RequestStatus.SUCCESSFUL, user, new Receipt("r-1", "gold.pack", false)));
        assertTrue(Engine.calls().contains("OnRequestStateChanged(gold.pack, 0, {\"iapVersion\":\"2.0\",\"sandbox\":true,\"userId\":\"user-1\",\"productId\":\"gold.pack\",\"receiptId\":\"r-1\"})"));
        // ALREADY_PURCHASED reports state 1 with the already-owned message, under the receipt's
        // own sku silver.pack rather than the product bought earlier.
        amazon.onPurchaseResponse(new PurchaseResponse(new RequestId(), PurchaseResponse.RequestStatus.ALREADY_PURCHASED, user, new Receipt("r-2", "silver.pack", false)));
        assertTrue(Engine.calls().contains("OnRequestStateChanged(silver.pack, 1, Failure to purchase since item is already owned)"));

        // Only GetReceipt is overridden. FinishPurchase takes receiptId r-1 from that JSON and
        // notifies the purchasing service of it as FULFILLED.
        final KDNativeStore.Request paid = new KDNativeStore.Request() {
            @Override
            public String GetReceipt() {
                return "{\"receiptId\":\"r-1\"}";
            }
        };
        store.FinishPurchase(paid, true);
        assertTrue(Engine.log("PurchasingService").contains("notifyFulfillment r-1 FULFILLED"));
        // A receipt that is not JSON makes FinishPurchase fail with error code 29 instead of
        // notifying anything.
        assertEquals(29, Engine.errorCode(() -> store.FinishPurchase(new KDNativeStore.Request() {
            @Override
            public String GetReceipt() {
                return "not a receipt";
            }
        }, true)));
    }

    @Test
    public void amazonRestorePagesThroughUpdatesAndUnlocksTheFullBuild() throws Exception {
        // The .amzn.full suffix still opens Amazon, and restore in this build also reports an
        // unlock product named after the package plus .unlock.
        final KDNativeStore store = open(".amzn.full");
        final com.g5e.amzn.KDStore amazon = (com.g5e.amzn.KDStore) Engine.provider(store);
        // Once idled, the restore ends with a call whose product and receipt are null and whose
        // state is 2. The unlock id is reported with state 2 as well.
        store.RestorePurchases();
        Engine.idle();
        assertTrue(Engine.calls().contains("OnRequestStateChanged(null, 2, null)"));
        assertTrue(Engine.calls().contains("OnRequestStateChanged(com.g5e.homicidesquadlapg.android.amzn.full.unlock, 2, null)"));

        // The record is cleared so that index 0 below is the first call made by the page.
        Engine.clear();
        final RequestId page = new RequestId();
        // The page is flagged as having more. The first receipt is reported at once with state 2;
        // the one flagged true is never reported; and the provider asks for the following page
        // with getPurchaseUpdates false.
        amazon.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(page, PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, new UserData("user-1"),
                Arrays.asList(new Receipt("r-3", "vip", false), new Receipt("r-4", "gone", true)), true));
        assertTrue(Engine.calls().get(0).startsWith("OnRequestStateChanged(vip, 2, "));
        assertTrue(Engine.log("PurchasingService").contains("getPurchaseUpdates false"));
        // Idling lets the following page request finish, after which the restore ends with the
        // null state-2 call.
        Engine.idle();
        assertTrue(Engine.calls().contains("OnRequestStateChanged(null, 2, null)"));
        assertTrue(Engine.calls().stream().noneMatch(call -> call.startsWith("OnRequestStateChanged(gone")));
    }

    @Test
    public void huaweiProductsByPriceTypeAndPurchaseThroughTheResolution() throws Exception {
        // STORE_ID builds the AppGallery link. SUBSCRIPTIONS and NONCONSUMABLES are substrings
        // matched against each product id to pick its price type.
        Engine.storeConfig(activity, "{\"STORE_ID\":\"104\",\"SUBSCRIPTIONS\":\".sub.\",\"NONCONSUMABLES\":\".full\"}");
        final KDNativeStore store = new KDNativeStore(Engine.context(activity), 4, com.g5e.huawei.KDStore.class);
        assertEquals("https://appgallery.cloud.huawei.com/ag/n/app/C104", store.GetAppLink());
        // Opening the store checks the environment and the sandbox through IapClient once queued
        // work runs.
        Engine.idle();
        assertTrue(Engine.log("IapClient").containsAll(Arrays.asList("isEnvReady", "isSandboxActivated")));
        // Each id misses at first with code 5 and queues a query under its own price type.
        for (String id : new String[] {"vip.sub.month", "game.full", "gold.pack"})
            assertEquals(5, Engine.errorCode(() -> store.GetProduct(id)));
        Engine.idle();
        // vip.sub.month contains .sub. and is queried as type 2, game.full contains .full and is
        // type 1, and gold.pack matches neither and is type 0.
        assertTrue(Engine.log("IapClient").containsAll(Arrays.asList("obtainProductInfo 2 [vip.sub.month]", "obtainProductInfo 1 [game.full]", "obtainProductInfo 0 [gold.pack]")));
        final KDNativeStore.Product product = store.GetProduct("gold.pack");
        assertEquals("gold.pack", product.GetLocalizedTitle());
        assertEquals(KDNativeError.KD_ENOENT, Engine.errorCode(() -> Engine.product(store, "")));

        // The payment screen, an ACTION_PAY intent, starts only after idling, which
        // paymentScreen() does before reading it.
        final KDNativeStore.Request request = store.BeginPurchase(product);
        final ShadowActivity.IntentForResult screen = paymentScreen();
        assertEquals(IapClient.ACTION_PAY, screen.intent.getAction());
        // RESULT_OK with neither a return code nor purchase data ends the request canceled,
        // reported with state 3.
        activity.onActivityResult(screen.requestCode, Activity.RESULT_OK, new Intent());
        assertEquals(KDNativeStore.Request.KD_STORE_CANCELED, request.GetState());
        assertTrue(Engine.calls().contains("OnRequestStateChanged(gold.pack, 3, purchase_canceled)"));

        final KDNativeStore.Request refused = store.BeginPurchase(product);
        // RESULT_CANCELED from the screen ends the request failed rather than canceled.
        activity.onActivityResult(paymentScreen().requestCode, Activity.RESULT_CANCELED, null);
        assertEquals(KDNativeStore.Request.KD_STORE_FAILED, refused.GetState());
        final KDNativeStore.Request owned = store.BeginPurchase(product);
        // Return code 60051 in the result is reported as state 1 with the already-owned message.
        activity.onActivityResult(paymentScreen().requestCode, Activity.RESULT_OK, new Intent().putExtra(IapClient.EXTRA_RETURN_CODE, 60051));
        assertTrue(Engine.calls().contains("OnRequestStateChanged(gold.pack, 1, Failure to purchase since item is already owned)"));
        // An order that the store cannot create ends the purchase, with no payment screen.
        final KDNativeStore.Request unordered = store.BeginPurchase(new KDNativeStore.Product() {
            @Override
            public String GetID() {
                return "";
            }
        });
        assertNull(paymentScreen());
        assertEquals(KDNativeStore.Request.KD_STORE_FAILED, unordered.GetState());
        // The engine hears state 1 with purchase_invalid and the empty product id.
        assertTrue(Engine.calls().contains("OnRequestStateChanged(, 1, purchase_invalid)"));
    }

    /** Lets a store start its payment screen, and gives it with the request code that its result takes. */
    private ShadowActivity.IntentForResult paymentScreen() {
        Engine.idle();
        // Returns null when no screen was started since the last read, which the unordered case
        // relies on.
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    @Test
    public void huaweiPaidResultIsPurchasedAndAReopenedStoreTakesResults() throws Exception {
        // A store that begins a purchase and is then closed leaves that screen's request code
        // still answerable by the activity.
        final KDNativeStore closed = new KDNativeStore(Engine.context(activity), 4, com.g5e.huawei.KDStore.class);
        closed.BeginPurchase(Engine.product(closed, "gold.pack"));
        final int closedScreen = paymentScreen().requestCode;
        closed.Close();
        final KDNativeStore store = new KDNativeStore(Engine.context(activity), 5, com.g5e.huawei.KDStore.class);
        // A result for a purchase that this store did not begin is not its to answer: only the engine hears it.
        final int reported = Engine.calls().size();
        activity.onActivityResult(closedScreen, Activity.RESULT_OK, new Intent().putExtra(IapClient.EXTRA_RETURN_CODE, 0));
        assertEquals(reported + 1, Engine.calls().size());
        final KDNativeStore.Request request = store.BeginPurchase(Engine.product(store, "gold.pack"));
        final String data = "{\"productId\":\"gold.pack\",\"orderId\":\"o-2\",\"purchaseToken\":\"t-2\"}";
        // Return code 0 together with purchase data marks the request purchased, and its order id
        // comes from orderId in that data.
        activity.onActivityResult(paymentScreen().requestCode, Activity.RESULT_OK, new Intent().putExtra(IapClient.EXTRA_RETURN_CODE, 0).putExtra(IapClient.EXTRA_PURCHASE_DATA, data));
        assertEquals(KDNativeStore.Request.KD_STORE_PURCHASED, request.GetState());
        assertEquals("o-2", request.GetOrderID());
        assertTrue(Engine.calls().contains("OnRequestStateChanged(gold.pack, 0, null)"));
        // Finishing the purchase consumes it by its purchaseToken, t-2, once queued work runs.
        store.FinishPurchase(request, true);
        Engine.idle();
        assertTrue(Engine.log("IapClient").contains("consumeOwnedPurchase t-2"));
    }

    @Test
    public void huaweiReplaysUnfinishedPurchasesAndRestoresEveryType() throws Exception {
        final String receipt = "{\"productId\":\"gold.pack\",\"orderId\":\"o-1\",\"purchaseToken\":\"t-1\"}";
        // A receipt left in the provider's .unfinished preferences, keyed by the receipt JSON, is
        // replayed when a store opens.
        activity.getSharedPreferences(com.g5e.huawei.KDStore.class.getName() + ".unfinished", 0).edit().putBoolean(receipt, true).commit();
        final KDNativeStore store = new KDNativeStore(Engine.context(activity), 4, com.g5e.huawei.KDStore.class);
        // The replay reports the purchase with state 0 during construction, before any idling.
        assertTrue(Engine.calls().contains("OnRequestStateChanged(gold.pack, 0, null)"));
        Engine.idle();
        // After idling, the purchase is consumed by its token t-1 and its entry is removed,
        // leaving the preferences empty.
        assertTrue(Engine.log("IapClient").contains("consumeOwnedPurchase t-1"));
        assertTrue(activity.getSharedPreferences(com.g5e.huawei.KDStore.class.getName() + ".unfinished", 0).getAll().isEmpty());

        // Restore asks for owned purchases of each price type 0, 1 and 2, then ends with the null
        // state-2 call.
        store.RestorePurchases();
        Engine.idle();
        assertTrue(Engine.log("IapClient").containsAll(Arrays.asList("obtainOwnedPurchases 0 null", "obtainOwnedPurchases 1 null", "obtainOwnedPurchases 2 null")));
        assertTrue(Engine.calls().contains("OnRequestStateChanged(null, 2, null)"));
    }

    @Test
    public void oneStoreWaitsForBillingSupport() throws Exception {
        // Before any idling, the ONE Store lookup fails with code 5, just as the other providers'
        // first lookups do.
        final KDNativeStore store = new KDNativeStore(Engine.context(activity), 5, com.g5e.onestore.KDStore.class);
        assertEquals(5, Engine.errorCode(() -> store.GetProduct("gold.pack")));
        // After idling, the provider has connected and checked billing support, then restore has
        // queried both inapp and auto purchases and ended with the null state-2 call.
        store.RestorePurchases();
        Engine.idle();
        assertTrue(Engine.log("PurchaseClient").containsAll(Arrays.asList("connect", "isBillingSupportedAsync 5", "queryPurchasesAsync inapp", "queryPurchasesAsync auto")));
        assertTrue(Engine.calls().contains("OnRequestStateChanged(null, 2, null)"));

        // Even after billing is ready, each lookup, the empty id included, queues a products query
        // and fails with 5 until idled.
        assertEquals(5, Engine.errorCode(() -> store.GetProduct("gold.pack")));
        assertEquals(5, Engine.errorCode(() -> store.GetProduct("")));
        Engine.idle();
        final KDNativeStore.Product product = store.GetProduct("gold.pack");
        assertEquals("gold.pack", product.GetLocalizedTitle());
        // Once the queries have run, gold.pack is found while the empty id ends in KD_ENOENT.
        assertEquals(KDNativeError.KD_ENOENT, Engine.errorCode(() -> store.GetProduct("")));
        assertTrue(Engine.log("PurchaseClient").containsAll(Arrays.asList("queryProductsAsync [gold.pack] all", "queryProductsAsync [] all")));

        final KDNativeStore.Request request = store.BeginPurchase(product);
        final ShadowActivity.IntentForResult screen = paymentScreen();
        // The payment screen uses PurchaseClient.ACTION_PURCHASE.
        assertEquals(PurchaseClient.ACTION_PURCHASE, screen.intent.getAction());
        // As with Huawei, RESULT_OK with no purchase data ends canceled with state 3.
        activity.onActivityResult(screen.requestCode, Activity.RESULT_OK, new Intent());
        assertEquals(KDNativeStore.Request.KD_STORE_CANCELED, request.GetState());
        assertTrue(Engine.calls().contains("OnRequestStateChanged(gold.pack, 3, purchase_canceled)"));

        final KDNativeStore.Request paid = store.BeginPurchase(product);
        final String data = "{\"productId\":\"gold.pack\",\"orderId\":\"o-3\",\"purchaseId\":\"p-3\"}";
        // The purchase data from the intent becomes the request's receipt exactly as given.
        activity.onActivityResult(paymentScreen().requestCode, Activity.RESULT_OK, new Intent().putExtra(PurchaseClient.EXTRA_PURCHASE_DATA, data));
        assertEquals(KDNativeStore.Request.KD_STORE_PURCHASED, paid.GetState());
        assertEquals(data, paid.GetReceipt());
        // After the store is closed and another is opened, answering the first, already settled
        // screen again adds exactly one engine call.
        store.Close();
        new KDNativeStore(Engine.context(activity), 6, com.g5e.onestore.KDStore.class);
        final int reported = Engine.calls().size();
        activity.onActivityResult(screen.requestCode, Activity.RESULT_CANCELED, null);
        assertEquals(reported + 1, Engine.calls().size());
    }

    @Test
    public void oneStoreConsumesUnfinishedPurchasesAtStart() throws Exception {
        final String receipt = "{\"productId\":\"gold.pack\",\"orderId\":\"o-1\",\"purchaseId\":\"p-1\"}";
        activity.getSharedPreferences(com.g5e.onestore.KDStore.class.getName() + ".unfinished", 0).edit().putBoolean(receipt, true).commit();
        // A stored unfinished purchase is consumed at start by its purchaseId p-1, and its entry
        // is cleared.
        new KDNativeStore(Engine.context(activity), 5, com.g5e.onestore.KDStore.class);
        Engine.idle();
        assertTrue(Engine.log("PurchaseClient").contains("consumeAsync p-1"));
        assertTrue(activity.getSharedPreferences(com.g5e.onestore.KDStore.class.getName() + ".unfinished", 0).getAll().isEmpty());
    }

    @Test
    public void samsungRefusesAGalaxyStoreThatIsNotGenuine() throws Exception {
        // The installed Galaxy Store carries the right package name and the highest version code,
        // but its signature bytes are arbitrary.
        final PackageInfo galaxy = new PackageInfo();
        galaxy.packageName = "com.sec.android.app.samsungapps";
        galaxy.versionCode = Integer.MAX_VALUE;
        galaxy.signatures = new Signature[] {new Signature(new byte[] {1, 2, 3})};
        shadowOf(activity.getPackageManager()).installPackage(galaxy);
        try {
            // Constructing the store directly goes through reflection, so the refusal again
            // arrives wrapped, with KDNativeError code 27.
            new KDNativeStore(Engine.context(activity), 6, com.g5e.samsung.KDStore.class);
            throw new AssertionError("the store is not genuine");
        }
        catch (InvocationTargetException e) {
            assertEquals(27, ((KDNativeError) e.getCause()).code);
        }
        // The provider logs the refusal under KDStore[Samsung].
        assertTrue(Engine.log("KDStore[Samsung]").contains("Store security error"));
    }
}
