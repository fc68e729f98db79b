package com.ralvavan.store.inapp.model;

/**
 * The store's data of an item: its SKU and its localized price.
 */
public class ItemData
{
    private final String _sku;
    private final String _price;

    public ItemData(String sku, String price) {
        _sku = sku;
        _price = price;
    }

    public String getSku() {
        return _sku;
    }

    public String getPrice() {
        return _price;
    }
}
