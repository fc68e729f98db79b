package com.ralvavan.dp.kioskwidgets.subscriptions;

import android.content.Context;

/**
 * Subscriptions helper of the settings panel. The panel makes one on each start and reaches the
 * kiosk kit itself for the products and purchases.
 */
public class SubscriptionController {

    public SubscriptionController(Context context) {
    }
}
