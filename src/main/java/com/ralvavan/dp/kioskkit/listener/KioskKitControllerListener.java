package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.model.Issue;

import java.util.List;

/**
 * Told of the login, of issue list changes and of errors of the {@link KioskKitController}.
 */
public interface KioskKitControllerListener {
	void onLoginCompleted(KioskKitController controller);

	void onLoginFailed(KioskKitController controller, ConnectionError error);

	void onIssueListUpdated(KioskKitController controller);

	void onIssueContentUpdated(KioskKitController controller, Issue issue);

	void onError(KioskKitController controller, ConnectionError error);

	/** The given issues are no longer owned: their downloaded data may be removed. */
	void canRemoveDataForIssue(List<Issue> issues);
}
