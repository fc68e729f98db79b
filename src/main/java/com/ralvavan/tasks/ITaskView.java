package com.ralvavan.tasks;

/** A view of one task. */
public interface ITaskView
{
    /** How a task (or its chain) ended. */
    enum TaskStatus
    {
        COMPLETED, CANCELLED, EXCEPTION
    }
}
