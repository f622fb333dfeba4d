// Stand-in for Huawei In-App Purchases (a billing service that cannot be had here); it answers
// unpaid, asynchronously on the main thread, and logs what it is handed.
package com.huawei.hms.iap;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseReq;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseResult;
import com.huawei.hms.iap.entity.IsEnvReadyResult;
import com.huawei.hms.iap.entity.IsSandboxActivatedReq;
import com.huawei.hms.iap.entity.IsSandboxActivatedResult;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.iap.entity.ProductInfoReq;
import com.huawei.hms.iap.entity.ProductInfoResult;
import com.huawei.hms.iap.entity.PurchaseIntentReq;
import com.huawei.hms.iap.entity.PurchaseIntentResult;
import com.huawei.hms.iap.entity.PurchaseResultInfo;
import com.huawei.hms.support.api.client.Status;

import java.util.ArrayList;

public class IapClient {
    private static final String TAG = "IapClient";
    /** The return code of a purchase that the user cancelled. */
    private static final int ORDER_STATE_CANCEL = 60000;
    /** The return code for a product that the store does not have. */
    private static final int ORDER_PRODUCT_INVALID = 60003;

    public static final class PriceType {
        public static final int IN_APP_CONSUMABLE = 0;
        public static final int IN_APP_NONCONSUMABLE = 1;
        public static final int IN_APP_SUBSCRIPTION = 2;
    }

    private final Activity m_Activity;

    IapClient(Activity activity) {
        m_Activity = activity;
    }

    public Task<IsEnvReadyResult> isEnvReady() {
        Log.i(TAG, "isEnvReady");
        return Task.forResult(new IsEnvReadyResult());
    }

    public Task<IsSandboxActivatedResult> isSandboxActivated(IsSandboxActivatedReq req) {
        Log.i(TAG, "isSandboxActivated");
        return Task.forResult(new IsSandboxActivatedResult(false, false, "not a sandbox"));
    }

    /** No product is known here. */
    public Task<ProductInfoResult> obtainProductInfo(ProductInfoReq req) {
        Log.i(TAG, "obtainProductInfo " + req.getPriceType() + " " + req.getProductIds());
        return Task.forException(new IapApiException(ORDER_PRODUCT_INVALID, "product invalid"));
    }

    /** Nothing is owned here. */
    public Task<OwnedPurchasesResult> obtainOwnedPurchases(OwnedPurchasesReq req) {
        Log.i(TAG, "obtainOwnedPurchases " + req.getPriceType() + " " + req.getContinuationToken());
        return Task.forResult(new OwnedPurchasesResult(new ArrayList<String>(), null));
    }

    /** The payment screen is started through the status; its result ends cancelled. */
    public Task<PurchaseIntentResult> createPurchaseIntent(PurchaseIntentReq req) {
        Log.i(TAG, "createPurchaseIntent " + req.getProductId() + " " + req.getPriceType());
        return Task.forResult(new PurchaseIntentResult(new Status(0, new Intent("com.huawei.hms.iap.PAY").putExtra("productId", req.getProductId()))));
    }

    public PurchaseResultInfo parsePurchaseResultInfoFromIntent(Intent data) {
        Log.i(TAG, "parsePurchaseResultInfoFromIntent " + data);
        return new PurchaseResultInfo(ORDER_STATE_CANCEL, null);
    }

    public Task<ConsumeOwnedPurchaseResult> consumeOwnedPurchase(ConsumeOwnedPurchaseReq req) {
        Log.i(TAG, "consumeOwnedPurchase " + req.getPurchaseToken());
        return Task.forResult(new ConsumeOwnedPurchaseResult());
    }
}
