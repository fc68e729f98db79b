/*
 * Callbacks for kiosk events: app launch, reading, downloading and removing issues, messages, and
 * the validation or cancellation of issue orders and subscriptions with their store receipt or
 * error.
 */
package com.ralvavan.dp.template.kiosk.preferences;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Product;

public interface PurchaseListener {

    public void launchApp();

    public void readIssue(Issue issue);

    public void showMessage(String message);

    public void downloadIssue(Issue issue);

    public void removeIssue(Issue issue);

    public void validateIssueOrder(Issue issue, String transactionReceipt);

    public void cancelIssueOrder(Issue issue, String error);

    public void validateSubscription(Product product, String transactionReceipt);

    public void cancelSubscription(String sku, ConnectionError retCode);

}
