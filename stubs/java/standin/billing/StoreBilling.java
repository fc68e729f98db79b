package standin.billing;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Stand-in for the store's in-app billing service (Google Play / Amazon), which can't be had here.
 * <p>
 * It answers unpaid: a purchase ends unpaid, a restore finds nothing. It gives the prices of its price list
 * (prices.properties beside this file: SKU to localized price). Only a test's own call to {@link #setPurchase},
 * {@link #addRestorableTransaction} or {@link #setPrice} may change that.
 */
public final class StoreBilling
{
    /** The receipt and signature the store gives for a paid purchase. */
    public static final class Receipt
    {
        public final String json;
        public final String signature;

        public Receipt(String json, String signature) {
            this.json = json;
            this.signature = signature;
        }
    }

    private static final Map<String, Receipt> sPurchases = new HashMap<String, Receipt>();
    private static final List<Receipt> sRestorable = new ArrayList<Receipt>();
    private static final Map<String, String> sPrices = new HashMap<String, String>();

    static {
        reset();
    }

    private StoreBilling() {
    }

    /** Test hook: the next purchase of this SKU is paid and gives this receipt. */
    public static synchronized void setPurchase(String sku, String receiptJson, String signature) {
        sPurchases.put(sku, new Receipt(receiptJson, signature));
    }

    /** Test hook: the next restores find this transaction. */
    public static synchronized void addRestorableTransaction(String receiptJson, String signature) {
        sRestorable.add(new Receipt(receiptJson, signature));
    }

    /** Test hook: the store gives this localized price for the SKU (none for null). */
    public static synchronized void setPrice(String sku, String price) {
        sPrices.put(sku, price);
    }

    /** Test hook: back to the unpaid answers and the prices of the price list. */
    public static synchronized void reset() {
        sPurchases.clear();
        sRestorable.clear();
        sPrices.clear();
        Properties list = new Properties();
        try (Reader reader = new InputStreamReader(StoreBilling.class.getResourceAsStream("prices.properties"), StandardCharsets.UTF_8)) {
            list.load(reader);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        for (String sku : list.stringPropertyNames()) {
            sPrices.put(sku, list.getProperty(sku));
        }
    }

    /** Buys a SKU: the receipt of a paid purchase, or null when the purchase ends unpaid. */
    public static synchronized Receipt purchase(String sku) {
        return sPurchases.remove(sku);
    }

    /** The transactions the store can restore for this user. */
    public static synchronized List<Receipt> restoreTransactions() {
        return new ArrayList<Receipt>(sRestorable);
    }

    /** The localized price of a SKU, or null when the store gives none. */
    public static synchronized String getPrice(String sku) {
        return sPrices.get(sku);
    }
}
