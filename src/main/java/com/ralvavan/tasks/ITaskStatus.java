package com.ralvavan.tasks;

/** Shows the end status of one task chain. */
public interface ITaskStatus
{
    void setStatus(ITaskView.TaskStatus status);

    void setErrorMessage(String errorMessage);
}
