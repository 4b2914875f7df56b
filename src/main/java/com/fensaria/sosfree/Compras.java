/*
 * Wraps Play Billing for in-app products. conectar makes sure the client is connected and then
 * runs the requested step. comprobarProductoComprado queries the owned purchases. comprar looks up
 * the product, keeps it as the one pending request and launches the purchase flow.
 * onPurchasesUpdated later answers that request once and clears it. comprado, shared by both
 * paths, decides whether a list holds the product as purchased and acknowledges it when needed.
 * Only one purchase can be pending at a time, and a later comprar replaces the earlier one.
 */
package com.fensaria.sosfree;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.Collections;
import java.util.List;

/**
 * In-app purchases through Play Billing. Every answer reaches the listener as (sku, bought); when
 * the store can't be reached or says no, bought is false.
 */
public class Compras implements PurchasesUpdatedListener {

    /**
     * Callback through which every check or purchase reports its product and outcome.
     */
    public interface ResultadoComprasListener {
        void onResultadoObtenido(String sku, boolean resultado);
    }

    private final Activity actividad;
    private final BillingClient billingClient;
    // The purchase flow answers through onPurchasesUpdated, so the pending request is kept here.
    private String skuCompra;
    /**
     * Non-null only while a launched flow awaits its answer.
     */
    private ResultadoComprasListener listenerCompra;

    public Compras(Activity actividad) {
        this.actividad = actividad;
        // Registers this object to receive the updates of purchase flows.
        billingClient = BillingClient.newBuilder(actividad).setListener(this).enablePendingPurchases().build();
    }

    /**
     * Answers true only when the store lists sku among the in-app purchases, purchased.
     */
    public void comprobarProductoComprado(final String sku, final ResultadoComprasListener listener) {
        // The query runs only after conectar sees a working connection; a failed connection
        // answers false through the same listener.
        conectar(sku, listener, new Runnable() {
            @Override
            public void run() {
                billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> compras) {
                        // A failed query and a product that is not owned both give false, so the
                        // listener cannot tell them apart.
                        listener.onResultadoObtenido(sku, billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                                && comprado(sku, compras));
                    }
                });
            }
        });
    }

    /**
     * Looks sku up in the store and launches its purchase flow; the answer comes when the flow
     * ends, in onPurchasesUpdated.
     */
    public void comprar(final String sku, final ResultadoComprasListener listener) {
        conectar(sku, listener, new Runnable() {
            @Override
            public void run() {
                SkuDetailsParams params = SkuDetailsParams.newBuilder()
                        .setSkusList(Collections.singletonList(sku))
                        .setType(BillingClient.SkuType.INAPP)
                        .build();
                billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(@NonNull BillingResult billingResult, List<SkuDetails> detalles) {
                        // Null or empty details mean the store does not know the product, so no
                        // flow is launched.
                        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || detalles == null || detalles.isEmpty()) {
                            listener.onResultadoObtenido(sku, false);
                            return;
                        }
                        // Stored before the launch because the result comes later through
                        // onPurchasesUpdated, not from this call.
                        skuCompra = sku;
                        listenerCompra = listener;
                        BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(detalles.get(0)).build();
                        // On a failed launch the pending listener is cleared, so no later update
                        // can report for it a second time.
                        if (billingClient.launchBillingFlow(actividad, flowParams).getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            listenerCompra = null;
                            listener.onResultadoObtenido(sku, false);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, List<Purchase> compras) {
        // Updates that arrive with no pending flow are ignored.
        if (listenerCompra == null)
            return;
        ResultadoComprasListener listener = listenerCompra;
        // Cleared before the call, so a listener that starts another purchase keeps its new
        // pending request.
        listenerCompra = null;
        // A purchase that is still pending is not PURCHASED, so it reports false.
        listener.onResultadoObtenido(skuCompra, billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                && compras != null && comprado(skuCompra, compras));
    }

    /**
     * True when one of the purchases is sku, purchased; a purchase not yet acknowledged is
     * acknowledged, as the store requires.
     */
    private boolean comprado(String sku, List<Purchase> compras) {
        boolean encontrado = false;
        for (Purchase compra : compras) {
            // Only purchases already in the PURCHASED state count; a purchase can carry several
            // products.
            if (compra.getSkus().contains(sku) && compra.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                encontrado = true;
                // The acknowledgement's answer is ignored, and the result does not wait for it.
                if (!compra.isAcknowledged()) {
                    AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(compra.getPurchaseToken())
                            .build();
                    billingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
                        @Override
                        public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
                        }
                    });
                }
            }
        }
        // Every purchase in the list is checked, so each matching unacknowledged one gets
        // acknowledged.
        return encontrado;
    }

    private void conectar(final String sku, final ResultadoComprasListener listener, final Runnable alConectar) {
        // With a ready client, the step runs at once on the caller's thread.
        if (billingClient.isReady()) {
            alConectar.run();
            return;
        }
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                    alConectar.run();
                else
                    listener.onResultadoObtenido(sku, false);
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }
}
