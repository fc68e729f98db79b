/*
 * Receives the server result for a term search started by KioskKitController$33. On NoError it
 * hands the results to a KioskKitController$33$1$1 task, which saves them before telling the
 * listeners.
 */
package com.ralvavan.dp.kioskkit;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.listener.issue.SearchIssuesListener;
import com.ralvavan.dp.connection.model.IssueInfo;
import com.ralvavan.dp.kioskkit.listener.KioskKitSearchIssuesListener;

import java.util.Iterator;
import java.util.List;

class KioskKitController$33$1
  implements SearchIssuesListener
{
  final KioskKitController$33 runnable;
  
  KioskKitController$33$1(KioskKitController$33 runnable)
  {
    this.runnable = runnable;
  }
  
  @Override
  public void onSearchIssuesFinished(List<IssueInfo> issueInfos, ConnectionError error)
  {
    if (error.getType() == ConnectionError.ConnectionErrorType.NoError)
    {
      new KioskKitController$33$1$1(this, issueInfos, error).submit(new Void[0]);
      return;
    }
    // On failure every search listener gets null issues with the query and the error, whatever the
    // controller's issueRequestType is.
    Iterator iterator = this.runnable.controller.searchIssuesListeners.iterator();
    while (iterator.hasNext())
    {
      KioskKitSearchIssuesListener searchIssuesListener = (KioskKitSearchIssuesListener) iterator.next();
      searchIssuesListener.onIssuesWithSearchTermRetrieved(null, this.runnable.query, error);
    }
  }
}
