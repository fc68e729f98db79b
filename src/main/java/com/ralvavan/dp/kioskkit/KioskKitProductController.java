package com.ralvavan.dp.kioskkit;

import android.content.Context;
import android.text.TextUtils;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.listener.KioskKitRetrievePriceListener;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Product;
import com.ralvavan.store.inapp.model.ItemData;

import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Class managing the update of the price of a product or issue and the access to the formated prices
 */
public class KioskKitProductController
{
    // Singleton instance
    private static KioskKitProductController _instance = null;

    /**
     * @return the singleton of this class
     */
    public static KioskKitProductController getInstance()
    {
        // The instance is created on first call and reused afterwards.
        if (_instance == null)
        {
            _instance = new KioskKitProductController();
        }
        return _instance;
    }

    /**
     * Retrieve the formated price for a given issue
     *
     * @param context the context to use
     * @param issue   the issue whose price we want to format
     * @return a localized price of the given issue
     */
    public String getFormatedPriceForIssue(Context context, Issue issue)
    {
        String price = issue.getPrice();
        // An empty price or exactly "0" yields "", so free issues show no price. Other forms such
        // as "0.00" are not caught here.
        if (TextUtils.isEmpty(price) || price.contentEquals("0"))
        {
            return "";
        }

        // A symbol is added only when the price ends with a digit. "2.99" becomes "2.99 " plus the
        // symbol, while "2.99 €" is left as is.
        if (price.length() >= 1 && TextUtils.isDigitsOnly(price.substring(price.length() - 1, price.length())))
        {
            try
            {
                // The space is appended before the currency lookup. If Currency.getInstance
                // throws, the returned price keeps the trailing space and gets no symbol.
                price += " ";
                price += Currency.getInstance(Locale.getDefault()).getSymbol(Locale.getDefault());
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return price;
    }

    /**
     * Retrieve the formated price for a given product
     *
     * @param context the context to use
     * @param product the product whose price we have to format
     * @return a formated string of the price of the given product
     */
    public String getFormatedPriceForProduct(Context context, Product product)
    {
        String price = product.getPrice();
        if (TextUtils.isEmpty(price))
        {
            return "";
        }
        boolean pricePresent = price.length() >= 1;

        if (pricePresent)
        {
            boolean isEndingWithNumber = pricePresent && TextUtils.isDigitsOnly(price.substring(price.length() - 1, price.length()));
            // The price must both start and end with a digit to get a symbol, so "$2.99" is left
            // unchanged. Unlike issues, a price of "0" is not blanked.
            boolean isStartingWithNumber = isEndingWithNumber && TextUtils.isDigitsOnly(price.substring(0, 1));

            if (pricePresent && isStartingWithNumber)
            {
                try
                {
                    price += " ";
                    // Any exception from the currency lookup is swallowed, and the price keeps the
                    // space added above.
                    price += Currency.getInstance(Locale.getDefault()).getSymbol(Locale.getDefault());
                }
                catch (Exception e)
                {
                }
            }
        }
        return price;
    }

    /**
     * Update the pricing information for the products with the given skus
     * @param context the context to use
     * @param skus    the skus of the products queried
     */
    public void updatePricesForProducts(final Context context, Set<String> skus)
    {

        // An empty set sends no request, so the listener is never called.
        if (!skus.isEmpty())
        {
            KioskKitController.getInstance(context).retrievePrice(skus, new KioskKitRetrievePriceListener()
            {
                @Override
                public void onPricesRetrieved(List<ItemData> itemsData, ConnectionError error)
                {
                    // On any error, stored prices stay unchanged. Each returned item is matched to
                    // a stored product by SKU. Unknown SKUs are skipped, and each match is saved
                    // on its own.
                    if (error.getType() == ConnectionError.ConnectionErrorType.NoError)
                    {
                        for (int i = 0; i < itemsData.size(); i++)
                        {

                            ItemData itemData = itemsData.get(i);

                            String price = itemData.getPrice();

                            Product product = KioskKitController.getInstance(context).getProductWithSku(itemData.getSku());

                            if (product != null)
                            {
                                product.setPrice(itemData.getPrice());
                                KioskKitController.getInstance(context).saveProduct(product);
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Update the pricing information for issues with the given skus
     * @param context the context to use
     * @param skus    the skus of the issues queried
     */
    public void updatePricesForIssues(final Context context, final Set<String> skus)
    {

        if (!skus.isEmpty())
        {
            KioskKitController.getInstance(context).retrievePrice(skus, new KioskKitRetrievePriceListener()
            {
                @Override
                public void onPricesRetrieved(List<ItemData> itemsData, ConnectionError error)
                {
                    if (error.getType() == ConnectionError.ConnectionErrorType.NoError)
                    {
                        // Maps SKU to price. With duplicate SKUs, the last item wins. Items with a
                        // null SKU are skipped.
                        Map<String, String> prices = new HashMap<>();
                        for (int i = 0; i < itemsData.size(); i++)
                        {

                            ItemData itemData = itemsData.get(i);

                            if (itemData == null || itemData.getSku() == null)
                            {
                                continue;
                            }
                            String price = itemData.getPrice();
                            prices.put(itemData.getSku(), price);

                        }

                        // Issues are looked up by the requested SKUs, not the returned ones. An
                        // issue whose SKU got no price, or a null price, is not changed.
                        List<Issue> issues = KioskKitController.getInstance(context).getIssuesWithSkus(skus);
                        List<Issue> updatedIssues = new ArrayList<>();
                        String price;
                        if (issues.size() > 0)
                        {
                            for (Issue iss : issues)
                            {
                                if (iss == null || iss.getSku() == null)
                                {
                                    continue;
                                }
                                price = prices.get(iss.getSku());
                                if (price != null)
                                {
                                    iss.setPrice(price);
                                    updatedIssues.add(iss);
                                }
                            }
                        }

                        // All changed issues are saved in one call. The list may be empty.
                        KioskKitController.getInstance(context).saveIssues(updatedIssues);
                    }
                }
            });
        }
    }
}
