/*
 * Runs posted tasks on a ThreadPoolExecutor fed by an unbounded LinkedBlockingQueue. clear drops
 * tasks still waiting in the queue, and terminate shuts the pool down so that queued tasks still
 * finish.
 */
package com.ralvavan.utils.os;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class MultipleThreadExecutor implements IExecutor
{
    BlockingQueue<Runnable> _blockingTileQueue;
    ThreadPoolExecutor _executor;

    public MultipleThreadExecutor()
    {
        super();
        _blockingTileQueue = new LinkedBlockingQueue<Runnable>();
        // With an unbounded queue, the pool adds threads past its core size only when the queue is
        // full, which never happens, so at most 2 threads run.
        _executor = new ThreadPoolExecutor(2, 4, 5000, TimeUnit.MILLISECONDS, _blockingTileQueue);
    }

    @Override
    public void post(Task<?, ?> runnable)
    {
        _executor.execute(runnable);
    }

    @Override
    public void clear()
    {
        _blockingTileQueue.clear();
    }

    @Override
    public void terminate()
    {
        _executor.shutdown();
    }

    @Override
    protected void finalize() throws Throwable
    {
        super.finalize();
        terminate();
    }
}
