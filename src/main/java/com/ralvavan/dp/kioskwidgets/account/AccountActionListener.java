package com.ralvavan.dp.kioskwidgets.account;

/**
 * Account actions of a UI, handed to it through AccountControllerListener.addAccountActionListener.
 */
public interface AccountActionListener {
}
