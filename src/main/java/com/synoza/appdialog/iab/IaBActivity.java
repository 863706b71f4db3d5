/*
 * Runs one Google Play Billing purchase for the product in the sku extra and finishes on every
 * outcome. Callbacks fix the order: onCreate connects, onBillingSetupFinished queries the
 * product's details, launchPurchase starts the billing flow on the UI thread, and
 * onPurchasesUpdated acknowledges bought items before finishing. A failed connection, a lost
 * service or an unknown product also finish it, and onDestroy ends the connection.
 */
package com.synoza.appdialog.iab;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;

import java.util.Collections;
import java.util.List;

/**
 * Buys one in-app product through Google Play Billing (extras: method "launchPurchase", sku) and
 * closes when the purchase is done or can't be made.
 */
public class IaBActivity extends Activity implements BillingClientStateListener, PurchasesUpdatedListener {
    private final String logTag = getClass().getName();
    private BillingClient billingClient;
    private String sku;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sku = getIntent().getStringExtra("sku");
        // Any other method or a missing sku closes the activity before a billing client exists,
        // which is why onDestroy checks for null.
        if (!"launchPurchase".equals(getIntent().getStringExtra("method")) || sku == null) {
            finish();
            return;
        }
        // The billing library requires pending purchases to be enabled before the client is built;
        // pending one-time purchases are accepted but not acknowledged here.
        billingClient = BillingClient.newBuilder(this).setListener(this)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()).build();
        billingClient.startConnection(this);
    }

    @Override
    public void onBillingSetupFinished(BillingResult result) {
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Log.w(logTag, "Billing not available: " + result.getResponseCode());
            finish();
            return;
        }
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(Collections.singletonList(
                QueryProductDetailsParams.Product.newBuilder().setProductId(sku)
                        .setProductType(BillingClient.ProductType.INAPP).build())).build();
        // The details callback may arrive off the UI thread, so launchPurchase is posted to it.
        billingClient.queryProductDetailsAsync(params, (queryResult, details) -> runOnUiThread(() -> launchPurchase(queryResult, details)));
    }

    private void launchPurchase(BillingResult result, QueryProductDetailsResult details) {
        List<ProductDetails> products = details.getProductDetailsList();
        // An empty list means Play returned no in-app product for this ID.
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || products.isEmpty()) {
            Log.w(logTag, "Product " + sku + " not available: " + result.getResponseCode());
            finish();
            return;
        }
        BillingFlowParams flow = BillingFlowParams.newBuilder().setProductDetailsParamsList(Collections.singletonList(
                BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(products.get(0)).build())).build();
        billingClient.launchBillingFlow(this, flow);
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                // Only completed, unacknowledged purchases are acknowledged; pending or already
                // acknowledged ones are left alone.
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()) {
                    billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken()).build(), ack -> Log.d(logTag, "Acknowledged " + sku));
                }
            }
        }
        // Finishes on any result, cancellations and errors included, without waiting for the
        // acknowledgement to complete.
        finish();
    }

    @Override
    public void onBillingServiceDisconnected() {
        // A lost connection is not retried; the activity just closes.
        finish();
    }

    @Override
    protected void onDestroy() {
        if (billingClient != null) {
            billingClient.endConnection();
        }
        super.onDestroy();
    }
}
