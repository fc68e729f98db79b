/*
 * Provides the list row for one subscription option, created by AFGenAdapter from this class in
 * SubscriptionFragment. The constructor inflates the row and fills the store name into the
 * validity text. bind shows the validity text for subscribed options and the formatted price for
 * others. It also sets the row background from the item's position in its section, and blocks
 * touches on subscribed rows. Because bind may run again for another product, every branch resets
 * what the other branch sets.
 */
package com.ralvavan.dp.template.kiosk.settings.panels.subscriptions;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.KioskKitProductController;
import com.ralvavan.dp.kioskkit.model.Product;
import com.ralvavan.utils.Pixels;
import com.ralvavan.utils.ViewUtils;
import com.ralvavan.utils.adapter.AFItemOptimized;

import tr.bimeks.bihaber.R;

public class SubscriptionListItem extends AFItemOptimized {

    private Product model;

    TextView intervalText;
    TextView priceText;

    LinearLayout containerLayout;
    LinearLayout contentLayout;
    TextView validityText;

    /**
     * The object passed in must be a Product. Anything else fails the cast.
     */
    @Override
    public void updateModel(Object o) {
        bind((Product)o);
    }

    public SubscriptionListItem(Context context) {
        super(context);

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.subcription_product_layout, this);

        intervalText = (TextView) findViewById(R.id.subscription_time_interval);
        priceText = (TextView) findViewById(R.id.subscription_price);
        containerLayout = (LinearLayout) findViewById(R.id.contener_layout);
        contentLayout = (LinearLayout) findViewById(R.id.content_layout);
        validityText = (TextView)findViewById(R.id.valide_state_desc);

        // The "-AppStoreName-" placeholder in the inflated text is replaced once, at construction.
        String desc = validityText.getText().toString().replace("-AppStoreName-", KioskKitController.getInstance(getContext()).getInAppStoreDisplayName());

        validityText.setText(desc);
    }

    public void bind(Product product)
    {
        setModel(product);

        intervalText.setText(product.getSubscriptionInterval());


        // Rows that are neither last nor alone in their section get the item background. Last and
        // lone rows have their background cleared.
        if( getItemTypePosition() != ItemPosition.Last && getItemTypePosition() != ItemPosition.Alone)
            containerLayout.setBackgroundResource(R.drawable.subscription_item_background);
        else
            ViewUtils.setBackgroundDrawable(containerLayout, null);

        if (product.isSubscribed()) {
            priceText.setVisibility(View.GONE);
            validityText.setVisibility(View.VISIBLE);

            // The listener returns true for every event, so a subscribed row consumes all its
            // touches itself.
            this.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });

            // Subscribed rows let the content take the leftover width with wrapped height.
            // Unsubscribed rows use a fixed 46dp height.
            contentLayout.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f));
        } else {
            priceText.setText(KioskKitProductController.getInstance().getFormatedPriceForProduct(getContext(), product));

            // The price text is set first but hidden when prices cannot be retrieved.
            if( !KioskKitController.getInstance(getContext()).canRetrievePrices())
                priceText.setVisibility(View.GONE);
            else
                priceText.setVisibility(View.VISIBLE);

            validityText.setVisibility(View.GONE);

            // The touch listener is cleared so a row that was bound to a subscribed product and is
            // rebound to an unsubscribed one responds to touches again.
            this.setOnTouchListener(null);

            contentLayout.setLayoutParams(new LinearLayout.LayoutParams(0, Pixels.convertDipsToPixels(getContext(), 46), 1.0f));
        }
    }

    public void setModel(Product model) {
        this.model = model;
    }

    public Product getModel() {
        return this.model;
    }
}
