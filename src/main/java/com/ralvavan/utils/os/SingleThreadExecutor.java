/*
 * Runs posted tasks one at a time, in the order posted, on its own thread, taking them from a
 * LinkedBlockingQueue. post starts the thread on first use. The loop takes each task, runs it, and
 * prints any exception before going on. clear and the remove methods drop only tasks still queued,
 * never the one running. terminate sets a flag that the loop checks before each take.
 */
package com.ralvavan.utils.os;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class SingleThreadExecutor extends Thread implements IExecutor
{

    LinkedBlockingQueue<Task<?, ?>> _blockingTileQueue;

    AtomicBoolean _terminated;

    public SingleThreadExecutor()
    {
        super();
        _blockingTileQueue = new LinkedBlockingQueue<>();
        _terminated = new AtomicBoolean(false);
    }

    @Override
    public void run()
    {
        super.run();

        while (!_terminated.get() && !Thread.currentThread().isInterrupted())
        {
            try
            {
                // take blocks until a task is queued.
                Task<?, ?> command = _blockingTileQueue.take();
                if (command != null)
                {
                    command.run();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    public synchronized void post(Task<?, ?> runnable)
    {
        if (!isAlive())
        {
            // One below normal priority, so queued tasks yield to ordinary threads.
            setPriority(Thread.NORM_PRIORITY - 1);
            this.start();
        }
        _blockingTileQueue.add(runnable);
    }

    @Override
    public synchronized void clear()
    {
        _blockingTileQueue.clear();
    }

    public int removeTasks(List<Task<?, ?>> taskToRemove)
    {
        int count = _blockingTileQueue.size();

        _blockingTileQueue.removeAll(taskToRemove);
        // The drop in queue size is the number removed: 5 queued, 2 of them matching, leaves 3 and
        // returns 2.
        return count - _blockingTileQueue.size();
    }

    public int removeTask(Task<?, ?> taskToRemove)
    {
        int count = _blockingTileQueue.size();
        _blockingTileQueue.remove(taskToRemove);
        return count - _blockingTileQueue.size();
    }

    public Iterable<Task<?, ?>> iterable()
    {
        // Returns the live queue itself, so iterating it sees tasks being added and taken
        // meanwhile.
        return _blockingTileQueue;
    }

    public Iterator<Task<?, ?>> iterator()
    {
        return _blockingTileQueue.iterator();
    }

    @Override
    public void terminate()
    {
        _terminated.set(true);
    }

    @Override
    protected void finalize() throws Throwable
    {
        super.finalize();

    }

}
