/*
 * Background step for a successful search. It turns each IssueInfo into an Issue attached to its
 * locally known title, saves the results, refreshes the prices for their SKUs and then sends the
 * issues to the controller's search listeners. Infos whose title is not stored locally are
 * dropped. For example, five results of which two name unknown titles give three saved issues.
 */
package com.ralvavan.dp.kioskkit;

import android.text.TextUtils;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.IssueInfo;
import com.ralvavan.dp.kioskkit.listener.KioskKitSearchIssuesListener;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.utils.BaseAsyncTask;
import com.google.b.f;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

class KioskKitController$33$1$1
  extends BaseAsyncTask<Void, Void, Void>
{
  ArrayList<Issue> issues;
  final KioskKitController$33$1 callback;
  final List issueInfos;
  final ConnectionError error;
  
  KioskKitController$33$1$1(KioskKitController$33$1 callback, List issueInfos, ConnectionError error)
  {
    this.callback = callback;
    this.issueInfos = issueInfos;
    this.error = error;
  }
  
  @Override
  protected Void doInBackground(Void... params)
  {
    this.issues = new ArrayList<Issue>();
    // Titles are indexed once, and each info is looked up by its getTitleBundleId value, which
    // skips a separate query per result.
    HashMap titlesById = KioskKitController.indexTitlesById(this.callback.runnable.controller.getTitles());
    f converter = new f();
    Set<String> skus = new HashSet<String>();
    for (IssueInfo issueInfo : (List<IssueInfo>) this.issueInfos)
    {
      Title title = (Title) titlesById.get(issueInfo.getTitleBundleId());
      if (title != null) {
        Issue issue = Issue.getIssueFromIssueInfo(issueInfo, title, converter);
        if (issue != null)
        {
          this.issues.add(issue);
          // Empty or null SKUs are left out, so the set holds only usable SKUs.
          if ((issue != null) && (!TextUtils.isEmpty(issue.getSku()))) {
            skus.add(issue.getSku());
          }
        }
      }
    }
    // The save is skipped when every result was dropped or the list was empty.
    if (!this.issues.isEmpty()) {
      this.callback.runnable.controller.saveIssues(this.issues);
    }
    // The price update runs even with an empty SKU set.
    KioskKitProductController.getInstance().updatePricesForIssues(this.callback.runnable.controller.context, skus);
    return null;
  }
  
  @Override
  protected void onPostExecute(Void result)
  {
    super.onPostExecute(result);
    // For year or month requests the search listeners are not told; for every other request type
    // each registered listener receives the issues, the query and the error.
    switch (this.callback.runnable.controller.issueRequestType)
    {
    case ControllerIssueRequestYear:
    case ControllerIssueRequestMonth:
      break;
    default: 
      Iterator iterator = this.callback.runnable.controller.searchIssuesListeners.iterator();
      while (iterator.hasNext())
      {
        KioskKitSearchIssuesListener searchIssuesListener = (KioskKitSearchIssuesListener) iterator.next();
        searchIssuesListener.onIssuesWithSearchTermRetrieved(this.issues, this.callback.runnable.query, this.error);
      }
      break;
    }
  }
}
