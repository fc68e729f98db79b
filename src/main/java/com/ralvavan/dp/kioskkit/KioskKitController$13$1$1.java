/*
 * Background step for an issue-and-source request that succeeded. It first makes sure the issue's
 * title exists locally, then builds an Issue for the title found under the runnable's titleId,
 * saves it and refreshes the price for its SKU. onPostExecute then hands the issue, the source
 * info and the error to the request's listener, if there is one.
 */
package com.ralvavan.dp.kioskkit;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.IssueInfo;
import com.ralvavan.dp.connection.model.SourceInfo;
import com.ralvavan.dp.connection.model.TitleInfo;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.utils.BaseAsyncTask;
import com.google.b.f;

import java.util.HashSet;
import java.util.Set;

class KioskKitController$13$1$1
  extends BaseAsyncTask<Void, Void, Void>
{
  Issue issue;
  final KioskKitController$13$1 callback;
  final IssueInfo issueInfo;
  final SourceInfo sourceInfo;
  final ConnectionError error;
  
  KioskKitController$13$1$1(KioskKitController$13$1 callback, IssueInfo issueInfo, SourceInfo sourceInfo, ConnectionError error)
  {
    this.callback = callback;
    this.issueInfo = issueInfo;
    this.sourceInfo = sourceInfo;
    this.error = error;
  }
  
  @Override
  protected Void doInBackground(Void... params)
  {
    TitleInfo titleInfo = this.issueInfo.getTitleInfo();
    if (titleInfo != null)
    {
      // Looks up the title by the id carried in the issue info, so a title that only the server
      // knows gets stored before the issue refers to it.
      Title title = this.callback.runnable.controller.getTitleWithId(titleInfo.getId());
      if (title == null)
      {
        // title not stored locally yet: build it from the title info and store it
        title = Title.getTitleFromTitleInfo(titleInfo);
        KioskKitController.access$6300(this.callback.runnable.controller, title);
      }
    }
    // The Issue is tied to the title looked up by the runnable's titleId, not by the id in the
    // issue info.
    Title title = this.callback.runnable.controller.getTitleWithId(this.callback.runnable.titleId);
    if (this.issueInfo != null) {
      this.issue = Issue.getIssueFromIssueInfo(this.issueInfo, title, new f());
    }
    if (this.issue != null) {
      this.callback.runnable.controller.saveIssue(this.issue);
    }
    // Only the one SKU is passed, so only this issue's price is refreshed; an issue without a SKU
    // skips the update.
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
    // The error passed on here is the success error from the request, and the issue is null if
    // issueInfo was null.
    if (this.callback.runnable.listener != null) {
      this.callback.runnable.listener.onIssueAndSourceRetrieved(this.issue, this.sourceInfo, this.error);
    }
  }
}
