/*
 * Background step for an issue-and-source result. It builds an Issue for the title stored under
 * the runnable's titleId, saves it and refreshes the price for its SKU, then reports the issue,
 * the source info and the error to the listener. Unlike KioskKitController$13$1$1, it stores no
 * missing title first.
 */
package com.ralvavan.dp.kioskkit;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.IssueInfo;
import com.ralvavan.dp.connection.model.SourceInfo;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.utils.BaseAsyncTask;
import com.google.b.f;

import java.util.HashSet;
import java.util.Set;

class KioskKitController$14$1$1
  extends BaseAsyncTask<Void, Void, Void>
{
  Issue issue;
  final KioskKitController$14$1 callback;
  final IssueInfo issueInfo;
  final SourceInfo sourceInfo;
  final ConnectionError error;
  
  KioskKitController$14$1$1(KioskKitController$14$1 callback, IssueInfo issueInfo, SourceInfo sourceInfo, ConnectionError error)
  {
    this.callback = callback;
    this.issueInfo = issueInfo;
    this.sourceInfo = sourceInfo;
    this.error = error;
  }
  
  @Override
  protected Void doInBackground(Void... params)
  {
    // getTitleWithId may return null; that title is passed on unchanged to getIssueFromIssueInfo.
    Title title = this.callback.runnable.controller.getTitleWithId(this.callback.runnable.titleId);
    if (this.issueInfo != null) {
      this.issue = Issue.getIssueFromIssueInfo(this.issueInfo, title, new f());
    }
    if (this.issue != null) {
      this.callback.runnable.controller.saveIssue(this.issue);
    }
    // A single-element SKU set refreshes only this issue's price; a null SKU skips it.
    if (this.issue != null && this.issue.getSku() != null)
    {
      Set<String> skus = new HashSet<String>();
      skus.add(this.issue.getSku());
      KioskKitProductController.getInstance().updatePricesForIssues(this.callback.runnable.controller.context, skus);
    }
    return null;
  }
  
  @Override
  protected void onPostExecute(Void result)
  {
    super.onPostExecute(result);
    // A null issueInfo still reaches the listener, with a null issue.
    if (this.callback.runnable.listener != null) {
      this.callback.runnable.listener.onIssueAndSourceRetrieved(this.issue, this.sourceInfo, this.error);
    }
  }
}
