/*
 * Runs a term search through the connection helper, with a KioskKitController$33$1 receiving the
 * result and keeping the query for the listeners.
 */
package com.ralvavan.dp.kioskkit;

class KioskKitController$33
  implements Runnable
{
  final KioskKitController controller;
  final String query;
  
  KioskKitController$33(KioskKitController controller, String query)
  {
    this.controller = controller;
    this.query = query;
  }
  
  @Override
  public void run()
  {
    this.controller.connectionHelper.searchIssuesWithTerm(this.query, new KioskKitController$33$1(this));
  }
}
