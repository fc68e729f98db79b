package com.ralvavan.dp.kioskwidgets.push;

import android.content.Context;

import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.tasks.TaskInfo;

/**
 * Builds the notification info of a download started by a push.
 */
public abstract class TaskInfoPushFactory {

    public abstract TaskInfo getTaskInfo(IssueKiosk issue, Context context);
}
