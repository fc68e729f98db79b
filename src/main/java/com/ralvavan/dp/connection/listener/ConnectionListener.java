/*
 * Combines many connection callbacks into one interface. It extends the session, account, title,
 * issue, category, subscription, notification and transaction-restore listeners, and declares five
 * issue callbacks of its own. An implementer must provide all of them. The featured-item, voucher
 * and demo listeners are not among those extended.
 */
package com.ralvavan.dp.connection.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.listener.account.LookUpAccountListener;
import com.ralvavan.dp.connection.listener.account.OnAccountCreationListener;
import com.ralvavan.dp.connection.listener.account.OnAccountLinkedListener;
import com.ralvavan.dp.connection.listener.account.OnAccountUnlinkedListener;
import com.ralvavan.dp.connection.listener.account.OnTransactionRestoredListener;
import com.ralvavan.dp.connection.listener.category.AllCategoriesListener;
import com.ralvavan.dp.connection.listener.category.IssuesForCategoryListener;
import com.ralvavan.dp.connection.listener.issue.AllIssuesListener;
import com.ralvavan.dp.connection.listener.issue.SourceIssueListener;
import com.ralvavan.dp.connection.listener.notification.OnNotificationSubscribedListener;
import com.ralvavan.dp.connection.listener.notification.OnNotificationUnsubscribedListener;
import com.ralvavan.dp.connection.listener.title.AllTitlesListener;
import com.ralvavan.dp.connection.listener.title.UserSubscriptionsListener;

import java.util.HashMap;

/**
 * One listener for the usual ConnectionHelper answers, plus the issue media and metadata answers.
 */
public interface ConnectionListener extends OnConnectionEstablishedListener, OnAccountCreationListener, LookUpAccountListener,
		OnAccountLinkedListener, OnAccountUnlinkedListener, AllTitlesListener, AllIssuesListener, AllCategoriesListener,
		IssuesForCategoryListener, SourceIssueListener, UserSubscriptionsListener, OnNotificationSubscribedListener,
		OnNotificationUnsubscribedListener, OnTransactionRestoredListener
{
	/**
	 * The thumbnail, mini-thumbnail, preview and summary callbacks each receive only a raw result
	 * map, with no separate ConnectionError argument.
	 */
	void onIssueThumbFinished(HashMap<String, Object> hashReturn);

	void onIssueMiniThumbFinished(HashMap<String, Object> hashReturn);

	void onIssuePreviewFinished(HashMap<String, Object> hashReturn);

	void onIssueSummaryFinished(HashMap<String, Object> hashReturn);

	/**
	 * Unlike the four media callbacks, the metadata answer pairs its raw map with the request's
	 * ConnectionError.
	 */
	void onIssuesMetadataFinished(HashMap<String, Object> hashReturn, ConnectionError error);
}
