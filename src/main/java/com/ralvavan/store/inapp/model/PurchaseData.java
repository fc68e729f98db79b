package com.ralvavan.store.inapp.model;

/**
 * A store purchase to validate, with the ids the purchase was requested for. Stored as JSON under its field names.
 */
public class PurchaseData extends TransactionData
{
    private String _issueId;
    private String _subscriptionId;
    private String _titleId;
    private String _requestId;
    private String _payload;

    public String getIssueId() {
        return _issueId;
    }

    public void setIssueId(String issueId) {
        _issueId = issueId;
    }

    public String getSubscriptionId() {
        return _subscriptionId;
    }

    public void setSubscriptionId(String subscriptionId) {
        _subscriptionId = subscriptionId;
    }

    public String getTitleId() {
        return _titleId;
    }

    public void setTitleId(String titleId) {
        _titleId = titleId;
    }

    public String getRequestId() {
        return _requestId;
    }

    public void setRequestId(String requestId) {
        _requestId = requestId;
    }

    public void setPayload(String payload) {
        _payload = payload;
    }
}
