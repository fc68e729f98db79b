/*
 * Resets the purchase state of every stored issue. In the background it clears the acquired flag
 * and the read date of all issues, saves them with false as the second argument and passes them to
 * notifyCanRemoveIssues. onPostExecute then reports the error to the listener and closes and
 * reopens the connection session.
 */
package com.ralvavan.dp.kioskkit;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.utils.BaseAsyncTask;

import java.util.ArrayList;

class KioskKitController$19$1$1
  extends BaseAsyncTask<Void, Void, Void>
{
  ArrayList<Issue> issues;
  final KioskKitController$19$1 callback;
  final ConnectionError error;
  
  KioskKitController$19$1$1(KioskKitController$19$1 callback, ConnectionError error)
  {
    this.callback = callback;
    this.error = error;
  }
  
  @Override
  protected Void doInBackground(Void... params)
  {
    this.issues = new ArrayList<Issue>();
    this.issues.addAll(this.callback.runnable.controller.getAllIssues());
    // With no stored issues, nothing is saved and notifyCanRemoveIssues is not called. For
    // example, three issues are all changed in memory first and then saved in one call.
    if (this.issues.size() != 0)
    {
      for (Issue issue : this.issues)
      {
        issue.setAcquired(false);
        issue.setReadDate(null);
      }
      this.callback.runnable.controller.saveIssues(this.issues, false);
      this.callback.runnable.controller.notifyCanRemoveIssues(this.issues);
    }
    return null;
  }
  
  @Override
  protected void onPostExecute(Void result)
  {
    super.onPostExecute(result);
    if (this.callback.runnable.listener != null) {
      this.callback.runnable.listener.onPurchasesReset(this.error);
    }
    // The session is closed and connect is called only after the listener has been told, and this
    // happens even when no issues were reset.
    this.callback.runnable.controller.connectionHelper.closeSession();
    this.callback.runnable.controller.connect();
  }
}
