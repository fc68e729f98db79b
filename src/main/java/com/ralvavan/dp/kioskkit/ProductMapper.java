/*
 * Builds a Product from one raw query row by pairing each column name with the value at the same
 * index and calling the matching setter.
 */
package com.ralvavan.dp.kioskkit;

import com.ralvavan.dp.connection.ConnectionGlobals;
import com.ralvavan.dp.kioskkit.model.Product;
import com.j256.ormlite.dao.RawRowMapper;

/**
 * Maps a raw result row to a Product
 */
class ProductMapper implements RawRowMapper<Product>
{
    @Override
    public Product mapRow(String[] columnNames, String[] resultColumns)
    {
        Product product = new Product();
        // resultColumns is read at the same index as columnNames, so it must be at least as long.
        // Unknown names are ignored, and a repeated name keeps its later value.
        for (int i = 0; i < columnNames.length; i++)
        {
            String key = columnNames[i];
            String value = resultColumns[i];

            // A null column is skipped, so that field keeps the value the new Product started
            // with.
            if (value == null)
            {
                continue;
            }

            if (key.contentEquals("id"))
            {
                product.setId(value);
            }
            else if (key.contentEquals("typeOfIssue"))
            {
                product.setTypeOfIssue(value);
            }
            else if (key.contentEquals("type"))
            {
                product.setType(value);
            }
            else if (key.contentEquals("sku"))
            {
                product.setSku(value);
            }
            else if (key.contentEquals("label"))
            {
                product.setLabel(value);
            }
            else if (key.contentEquals("subscriptionInterval"))
            {
                product.setSubscriptionInterval(value);
            }
            else if (key.contentEquals("price"))
            {
                product.setPrice(value);
            }
            else if (key.contentEquals("kind"))
            {
                // The kind column holds text, which is turned back into a ProductKind here.
                product.setKind(ConnectionGlobals.ProductKind.getProductKind(value));
            }
            else if (key.contentEquals("typeOfIssueFiltered"))
            {
                product.setTypeOfIssueFiltered(value);
            }
        }
        return product;
    }
}
