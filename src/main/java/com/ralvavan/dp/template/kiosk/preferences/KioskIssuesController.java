/*
 * Supplies the shared issues widget with data for a kiosk that shows one title. updateIssues asks
 * the kit controller for the first title's issues and calls performIssuesUpdated when they arrive.
 * getIssues returns every issue the controller holds, and downloads get their task info from
 * IssueTaskInfoFactory.
 */
package com.ralvavan.dp.template.kiosk.preferences;

import android.content.Context;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.listener.KioskKitIssuesListener;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskwidgets.issues.IssuesController;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.dp.template.kiosk.common.IssueTaskInfoFactory;
import com.ralvavan.tasks.TaskInfo;

import java.util.List;

public class KioskIssuesController extends IssuesController {

    public KioskIssuesController(final Context context) {
        super(context);
    }

    @Override
    protected void updateIssues(){
        //scan single title
        List<Title> titles = _kkController.getTitles();
        // With no titles, or a null first title, no request is made and performIssuesUpdated is
        // not called.
        if(titles != null && !titles.isEmpty()) {
            Title title = titles.get(0);
            if(title != null){
                _kkController.requestIssuesForTitleWithId(title.getId(), new KioskKitIssuesListener() {

                    @Override
                    public void onIssuesUpdated(final Title title, final List<Issue> issues, final ConnectionError error) {
                        // Called whatever the error value, so the widget refreshes from getIssues
                        // even after a failed request.
                        performIssuesUpdated();
                    }
                });
            }
        }
    }

    @Override
    protected List<Issue> getIssues(){
        return _kkController.getAllIssues();
    }

    @Override
    protected TaskInfo getTaskInfoDownloader(IssueKiosk issue, boolean fireFree) {
        return new IssueTaskInfoFactory().getTaskInfo(issue, _context);
    }

}
