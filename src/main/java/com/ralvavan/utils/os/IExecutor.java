package com.ralvavan.utils.os;

/** Runs posted Tasks on background threads. */
public interface IExecutor
{
    void post(Task<?, ?> task);

    /** Drops the tasks not started yet. */
    void clear();

    /** Stops taking tasks. */
    void terminate();
}
