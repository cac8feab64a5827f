package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for the store's billing library: there is no store here, so a purchase never goes
 * through and everything answers unpaid. Only a test's own call to setPurchased marks a product
 * paid.
 */
public class BillingClient {
    private static String purchased;

    public BillingClient(Context context) {
    }

    public static void setPurchased(String product) {
        purchased = product;
    }

    public boolean purchase(Activity activity, String product) {
        return isPurchased(product);
    }

    public boolean isPurchased(String product) {
        return product.equals(purchased);
    }
}
