// Stand-in for Huawei In-App Purchases (a billing service that cannot be had here); it answers
// unpaid, asynchronously on the main thread, and logs what it is handed.
package com.huawei.hms.iap;

import android.content.Intent;
import android.util.Log;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseReq;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseResult;
import com.huawei.hms.iap.entity.IsEnvReadyResult;
import com.huawei.hms.iap.entity.IsSandboxActivatedReq;
import com.huawei.hms.iap.entity.IsSandboxActivatedResult;
import com.huawei.hms.iap.entity.ProductInfo;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.iap.entity.ProductInfoReq;
import com.huawei.hms.iap.entity.ProductInfoResult;
import com.huawei.hms.iap.entity.PurchaseIntentReq;
import com.huawei.hms.iap.entity.PurchaseIntentResult;
import com.huawei.hms.iap.entity.PurchaseResultInfo;
import com.huawei.hms.support.api.client.Status;

import java.util.ArrayList;
import java.util.List;

public class IapClient {
    private static final String TAG = "IapClient";
    /** The return code of a purchase that the user cancelled. */
    private static final int ORDER_STATE_CANCEL = 60000;
    /** The return code for a product that the store does not have. */
    private static final int ORDER_PRODUCT_INVALID = 60003;
    /** The payment screen's action, and the extras of its result. */
    public static final String ACTION_PAY = "com.huawei.hms.iap.PAY";
    public static final String EXTRA_RETURN_CODE = "returnCode";
    public static final String EXTRA_PURCHASE_DATA = "inAppPurchaseData";

    public static final class PriceType {
        public static final int IN_APP_CONSUMABLE = 0;
        public static final int IN_APP_NONCONSUMABLE = 1;
        public static final int IN_APP_SUBSCRIPTION = 2;
    }

    public Task<IsEnvReadyResult> isEnvReady() {
        Log.i(TAG, "isEnvReady");
        return Task.forResult(new IsEnvReadyResult());
    }

    public Task<IsSandboxActivatedResult> isSandboxActivated(IsSandboxActivatedReq req) {
        Log.i(TAG, "isSandboxActivated");
        return Task.forResult(new IsSandboxActivatedResult(false, false, "not a sandbox"));
    }

    /** Every asked id is a product, named with its id; only an empty id is not a product. */
    public Task<ProductInfoResult> obtainProductInfo(ProductInfoReq req) {
        Log.i(TAG, "obtainProductInfo " + req.getPriceType() + " " + req.getProductIds());
        final List<ProductInfo> products = new ArrayList<ProductInfo>();
        for (String productId : req.getProductIds()) {
            if (productId.isEmpty())
                return Task.forException(new IapApiException(ORDER_PRODUCT_INVALID, "product invalid"));
            products.add(new ProductInfo(productId));
        }
        return Task.forResult(new ProductInfoResult(products));
    }

    /** Nothing is owned here. */
    public Task<OwnedPurchasesResult> obtainOwnedPurchases(OwnedPurchasesReq req) {
        Log.i(TAG, "obtainOwnedPurchases " + req.getPriceType() + " " + req.getContinuationToken());
        return Task.forResult(new OwnedPurchasesResult(new ArrayList<String>(), null));
    }

    /** The payment screen is started through the status, with the product id as its extra; an empty id gets no order. */
    public Task<PurchaseIntentResult> createPurchaseIntent(PurchaseIntentReq req) {
        Log.i(TAG, "createPurchaseIntent " + req.getProductId() + " " + req.getPriceType());
        if (req.getProductId().isEmpty())
            return Task.forException(new IapApiException(ORDER_PRODUCT_INVALID, "product invalid"));
        return Task.forResult(new PurchaseIntentResult(new Status(new Intent(ACTION_PAY).putExtra("productId", req.getProductId()))));
    }

    /** Reads the payment screen's result: its return code and purchase data, or cancelled without them. */
    public PurchaseResultInfo parsePurchaseResultInfoFromIntent(Intent data) {
        Log.i(TAG, "parsePurchaseResultInfoFromIntent " + data);
        if (data == null || !data.hasExtra(EXTRA_RETURN_CODE))
            return new PurchaseResultInfo(ORDER_STATE_CANCEL, null);
        return new PurchaseResultInfo(data.getIntExtra(EXTRA_RETURN_CODE, ORDER_STATE_CANCEL), data.getStringExtra(EXTRA_PURCHASE_DATA));
    }

    public Task<ConsumeOwnedPurchaseResult> consumeOwnedPurchase(ConsumeOwnedPurchaseReq req) {
        Log.i(TAG, "consumeOwnedPurchase " + req.getPurchaseToken());
        return Task.forResult(new ConsumeOwnedPurchaseResult());
    }
}
