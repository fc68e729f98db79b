package com.ralvavan.tasks;

/**
 * Progress of a chain of tasks. size is the total weight of the chain (by default the number of
 * tasks, each weighing 1); getGlobalProgress is the weight of the tasks already finished;
 * getProgress is the last progress value published by the running task. The chain's percentage is
 * then progress * weight / size + globalProgress * (100 / size).
 */
public class GlobalProgress
{
    private volatile int _size = 1;
    private volatile double _globalProgress;
    private volatile Object _progress;

    public void setSize(int size)
    {
        _size = size;
    }

    public int size()
    {
        return _size;
    }

    public double getGlobalProgress()
    {
        return _globalProgress;
    }

    public synchronized void addGlobalProgress(double progress)
    {
        _globalProgress += progress;
    }

    public Object getProgress()
    {
        return _progress;
    }

    public void setProgress(Object progress)
    {
        _progress = progress;
    }

    /** A copy of the current values. */
    GlobalProgress snapshot()
    {
        GlobalProgress copy = new GlobalProgress();
        copy._size = _size;
        copy._globalProgress = _globalProgress;
        copy._progress = _progress;
        return copy;
    }
}
