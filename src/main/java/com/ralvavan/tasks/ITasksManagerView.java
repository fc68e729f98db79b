package com.ralvavan.tasks;

/**
 * Shows what the task manager is doing, as a notification with an id.
 */
public interface ITasksManagerView
{
    void setPresenter(Object presenter);

    android.app.Notification getNotification();

    void setErrorMessage(String errorMessage);

    /**
     * @param indexTotal percentage of the running chain
     * @param indexCurrent index of the running chain among totalTasks chains
     */
    void setProgress(Task<?, ?, ?> task, int indexTotal, int indexCurrent, int totalTasks, GlobalProgress globalProgress);

    int getId();
}
