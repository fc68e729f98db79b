package com.ralvavan.utils.os;

import android.os.Handler;
import android.os.Looper;

/**
 * A small background job: doInBackground runs on an executor's thread, then postExecute gets its
 * result on the main thread.
 */
public abstract class Task<I, O> implements Runnable
{
    private static IExecutor _defaultExecutor;

    protected I _data;

    public Task(I data)
    {
        _data = data;
    }

    public abstract O doInBackground();

    /** Main thread, with the result of doInBackground. */
    public void postExecute(O result)
    {
    }

    @Override
    public void run()
    {
        final O result = doInBackground();
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                postExecute(result);
            }
        });
    }

    /** Runs on the shared MultipleThreadExecutor. */
    public void execute()
    {
        synchronized (Task.class)
        {
            if (_defaultExecutor == null)
            {
                _defaultExecutor = new MultipleThreadExecutor();
            }
        }
        _defaultExecutor.post(this);
    }

    public void executeOnExecutor(IExecutor executor)
    {
        executor.post(this);
    }
}
