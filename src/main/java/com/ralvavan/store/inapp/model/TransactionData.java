/*
 * Holds the receipt JSON, signature, API version and sandbox flag of one store transaction as
 * plain mutable fields, each null or false until its setter runs; PurchaseData extends it with
 * request ids.
 */
package com.ralvavan.store.inapp.model;

/**
 * A store transaction: the receipt and signature the store gave for a purchase.
 */
public class TransactionData
{
    private String _receipJson;
    private String _signature;
    private String _apiVersion;
    /**
     * Defaults to false, so a transaction reads as non-sandbox unless set.
     */
    private boolean _sandboxMode;

    public String getReceipJson() {
        return _receipJson;
    }

    public void setReceipJson(String receipJson) {
        _receipJson = receipJson;
    }

    public String getSignature() {
        return _signature;
    }

    public void setSignature(String signature) {
        _signature = signature;
    }

    public String getApiVersion() {
        return _apiVersion;
    }

    public void setApiVersion(String apiVersion) {
        _apiVersion = apiVersion;
    }

    public boolean isSandboxMode() {
        return _sandboxMode;
    }

    public void setIsSandboxMode(boolean sandboxMode) {
        _sandboxMode = sandboxMode;
    }
}
