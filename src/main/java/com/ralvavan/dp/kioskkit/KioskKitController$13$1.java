/*
 * Receives the server result for the issue-and-source request started by
 * KioskKitController$13.run. On NoError it moves the storage work into a KioskKitController$13$1$1
 * task. Otherwise it tells the listener straight away.
 */
package com.ralvavan.dp.kioskkit;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.listener.issue.IssueAndSourceListener;
import com.ralvavan.dp.connection.model.IssueInfo;
import com.ralvavan.dp.connection.model.SourceInfo;

class KioskKitController$13$1
  implements IssueAndSourceListener
{
  final KioskKitController$13 runnable;
  
  KioskKitController$13$1(KioskKitController$13 runnable)
  {
    this.runnable = runnable;
  }
  
  @Override
  public void onIssueAndSourceFinished(IssueInfo issueInfo, SourceInfo sourceInfo, ConnectionError error)
  {
	  if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {
      new KioskKitController$13$1$1(this, issueInfo, sourceInfo, error).submit(new Void[0]);
    } else {
      if (this.runnable.listener != null) {
        // On failure the listener gets null for both the issue and the source, along with the
        // error.
        this.runnable.listener.onIssueAndSourceRetrieved(null, null, error);
      }
    }
  }
}
