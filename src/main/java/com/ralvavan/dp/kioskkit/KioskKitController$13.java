/*
 * Starts an issue-and-source request for one issue, using the current user's mail, password and
 * account connection type from the connection helper. The titleId and listener it keeps are read
 * later by the callback chain through its runnable field.
 */
package com.ralvavan.dp.kioskkit;

import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.kioskkit.listener.KioskKitIssueAndSourceListener;

class KioskKitController$13
  implements Runnable
{
  final KioskKitController controller;
  final String titleId;
  final KioskKitIssueAndSourceListener listener;
  final String issueId;
  
  KioskKitController$13(KioskKitController controller, String titleId, KioskKitIssueAndSourceListener listener, String issueId)
  {
    this.controller = controller;
    this.titleId = titleId;
    this.listener = listener;
    this.issueId = issueId;
  }
  
  @Override
  public void run()
  {
    // The credentials are read when run executes, not when the runnable is built.
    String password = this.controller.connectionHelper.getUserData().getPassword();
    String userMail = this.controller.connectionHelper.getUserData().getUserMail();
    ConnectionHelper.AccountConnectionType accountConnectionType = this.controller.connectionHelper.getUserData().getAccountConnectionType();
    
    KioskKitController$13$1 callback = new KioskKitController$13$1(this);
    this.controller.connectionHelper.getIssueAndSource(this.issueId, userMail, password, accountConnectionType, callback);
  }
}
