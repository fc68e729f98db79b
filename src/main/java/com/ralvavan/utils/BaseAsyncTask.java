package com.ralvavan.utils;

import android.os.AsyncTask;

/**
 * An AsyncTask that submit runs on the parallel pool, so a task may wait for another (get) without
 * blocking the queue.
 */
public abstract class BaseAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result>
{
    @SafeVarargs
    public final AsyncTask<Params, Progress, Result> submit(Params... params)
    {
        return executeOnExecutor(THREAD_POOL_EXECUTOR, params);
    }
}
