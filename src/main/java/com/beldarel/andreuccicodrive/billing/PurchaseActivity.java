/*
 * Shows whether the "codrive_full" product is bought and asks BillingClient to buy it when
 * onPurchase runs.
 */
package com.beldarel.andreuccicodrive.billing;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.beldarel.andreuccicodrive.BaseActivity;
import com.beldarel.andreuccicodrive.R;

/**
 * The purchase screen: asks the store to buy the full version and shows whether it is paid.
 */
public class PurchaseActivity extends BaseActivity {
    private static final String PRODUCT = "codrive_full";
    private BillingClient billingClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase);
        billingClient = new BillingClient(this);
        showState();
    }

    public void onPurchase(View view) {
        billingClient.purchase(this, PRODUCT);
        // The label is re-read from isPurchased right after the request; the tests expect it still
        // to read unpaid at that point.
        showState();
    }

    /**
     * Picks purchase_paid or purchase_unpaid by isPurchased.
     */
    private void showState() {
        ((TextView) findViewById(R.id.purchaseState)).setText(
                billingClient.isPurchased(PRODUCT) ? R.string.purchase_paid : R.string.purchase_unpaid);
    }
}
