package com.ralvavan.tasks;

import android.os.Handler;
import android.os.Looper;

import com.ralvavan.events.EventArgs;
import com.ralvavan.events.GenericEvent;
import com.ralvavan.events.SimpleEvent;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A background job, run by TasksManagerProxy. Tasks are chained with linkedTo: a chain runs in
 * order, each task getting the result of the one before as input when linked with passResult. The
 * chain shares one GlobalProgress: a finished task adds its progress weight to it. The head of the
 * chain holds the cancel, exception, global progress and all-tasks-complete listeners; every task
 * holds its own complete listeners. Listeners are held weakly and called on the main thread, with
 * the task concerned as sender.
 */
public abstract class Task<I, P, O>
{
    private static final AtomicLong NEXT_ID = new AtomicLong(1);

    private final long _id = NEXT_ID.getAndIncrement();
    private Object _tag;
    protected boolean _isIndeterminateProgress;
    private final boolean _interruptible;
    private volatile boolean _cancelled;
    private volatile Thread _thread;

    Task<?, ?, ?> _previous;
    Task<?, ?, ?> _linkedTask;
    private boolean _passResult;
    private double _progressWeight = 1;
    private GlobalProgress _globalProgress = new GlobalProgress();
    TasksManagerProxy _manager;

    private final List<WeakReference<SimpleEvent>> _cancelListeners = new CopyOnWriteArrayList<WeakReference<SimpleEvent>>();
    private final List<WeakReference<GenericEvent<Exception>>> _exceptionListeners = new CopyOnWriteArrayList<WeakReference<GenericEvent<Exception>>>();
    private final List<WeakReference<GenericEvent<GlobalProgress>>> _globalProgressListeners = new CopyOnWriteArrayList<WeakReference<GenericEvent<GlobalProgress>>>();
    private final List<WeakReference<SimpleEvent>> _allTasksCompleteListeners = new CopyOnWriteArrayList<WeakReference<SimpleEvent>>();
    private final List<WeakReference<GenericEvent<O>>> _completeListeners = new CopyOnWriteArrayList<WeakReference<GenericEvent<O>>>();

    /** An interruptible task with indeterminate progress until it publishes some. */
    public Task()
    {
        this(true, true);
    }

    /**
     * @param isIndeterminateProgress initial value of _isIndeterminateProgress
     * @param isInterruptible whether cancel(true) may interrupt the thread running process; a task
     *            that polls isCancelled and cleans up itself passes false
     */
    public Task(boolean isIndeterminateProgress, boolean isInterruptible)
    {
        _isIndeterminateProgress = isIndeterminateProgress;
        _interruptible = isInterruptible;
    }

    /** The work, run on the manager's thread. */
    protected abstract O process(I input) throws Exception;

    /** Records progress in the chain's GlobalProgress and reports it to the head's listeners. */
    protected void publishProgress(final P progress)
    {
        _globalProgress.setProgress(progress);
        // The listeners get the values of this moment: the chain may move on before they run.
        final GlobalProgress globalProgress = _globalProgress.snapshot();
        postToMain(new Runnable()
        {
            @Override
            public void run()
            {
                Task<?, ?, ?> head = head();
                for (GenericEvent<GlobalProgress> l : alive(head._globalProgressListeners))
                {
                    l.performed(Task.this, new EventArgs<GlobalProgress>(globalProgress));
                }
                if (_manager != null)
                {
                    _manager.onProgress(Task.this, globalProgress);
                }
            }
        });
    }

    public boolean isIndeterminateProgress()
    {
        return _isIndeterminateProgress;
    }

    public boolean isCancelled()
    {
        return _cancelled;
    }

    /**
     * Cancels this task and the tasks linked after it. A queued chain is dropped at once; a running
     * task ends when process returns, and then the chain reports the cancel.
     */
    public void cancel(boolean mayInterruptIfRunning)
    {
        for (Task<?, ?, ?> t = this; t != null; t = t._linkedTask)
        {
            t._cancelled = true;
            Thread thread = t._thread;
            if (mayInterruptIfRunning && t._interruptible && thread != null)
            {
                thread.interrupt();
            }
        }
        if (_manager != null)
        {
            _manager.onCancelled(head());
        }
    }

    public long getId()
    {
        return _id;
    }

    public Object getTag()
    {
        return _tag;
    }

    public void setTag(Object tag)
    {
        _tag = tag;
    }

    /**
     * Runs next (and the tasks linked after it) after this task; the chain then shares this task's
     * GlobalProgress, whose size grows by the number of tasks added. With passResult, next gets
     * this task's result as its input.
     */
    public <T extends Task<?, ?, ?>> T linkedTo(T next, boolean passResult)
    {
        _linkedTask = next;
        _passResult = passResult;
        next._previous = this;
        int added = 0;
        for (Task<?, ?, ?> t = next; t != null; t = t._linkedTask)
        {
            t._globalProgress = _globalProgress;
            t._manager = _manager;
            added++;
        }
        _globalProgress.setSize(_globalProgress.size() + added);
        return next;
    }

    /** The first task of the chain. */
    public Task<?, ?, ?> head()
    {
        Task<?, ?, ?> t = this;
        while (t._previous != null)
        {
            t = t._previous;
        }
        return t;
    }

    public Task<?, ?, ?> getLinkedTask()
    {
        return _linkedTask;
    }

    /** 1 for the head, 2 for the task after it, and so on. */
    public int getPosition()
    {
        int position = 1;
        for (Task<?, ?, ?> t = this; t._previous != null; t = t._previous)
        {
            position++;
        }
        return position;
    }

    /** Share of the chain's GlobalProgress this task adds when it finishes (default 1). */
    public void setProgressWeight(double weight)
    {
        _progressWeight = weight;
    }

    public double getProgressWeight()
    {
        return _progressWeight;
    }

    public GlobalProgress getGlobalProgress()
    {
        return _globalProgress;
    }

    public void addWeakCancelListener(SimpleEvent l)
    {
        add(_cancelListeners, l);
    }

    public void removeWeakCancelListener(SimpleEvent l)
    {
        remove(_cancelListeners, l);
    }

    public void addWeakExceptionListener(GenericEvent<Exception> l)
    {
        add(_exceptionListeners, l);
    }

    public void removeWeakExceptionListener(GenericEvent<Exception> l)
    {
        remove(_exceptionListeners, l);
    }

    public void addWeakGlobalProgressListener(GenericEvent<GlobalProgress> l)
    {
        add(_globalProgressListeners, l);
    }

    public void removeWeakGlobalProgressListener(GenericEvent<GlobalProgress> l)
    {
        remove(_globalProgressListeners, l);
    }

    public void addWeakAllTasksCompleteListener(SimpleEvent l)
    {
        add(_allTasksCompleteListeners, l);
    }

    public void removeWeakAllTasksCompleteListener(SimpleEvent l)
    {
        remove(_allTasksCompleteListeners, l);
    }

    /** Called with this task's result when it finishes without cancel or exception. */
    public void addWeakCompleteListener(GenericEvent<O> l)
    {
        add(_completeListeners, l);
    }

    /**
     * Runs the chain starting at this task on the calling thread, then reports its end: cancel,
     * exception or all-tasks-complete. Returns the status the chain ended with.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    ITaskView.TaskStatus runChain()
    {
        Object input = null;
        Task last = this;
        for (Task t = this; t != null; t = t._linkedTask)
        {
            last = t;
            if (t.isCancelled())
            {
                return t.endWithCancel();
            }
            Object output;
            try
            {
                t._thread = Thread.currentThread();
                output = t.process(input);
            }
            catch (final Exception e)
            {
                if (t.isCancelled())
                {
                    return t.endWithCancel();
                }
                final Task sender = t;
                postToMain(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        for (GenericEvent<Exception> l : alive(head()._exceptionListeners))
                        {
                            l.performed(sender, new EventArgs<Exception>(e));
                        }
                        if (_manager != null)
                        {
                            _manager.onChainEnded(head(), ITaskView.TaskStatus.EXCEPTION, e);
                        }
                    }
                });
                return ITaskView.TaskStatus.EXCEPTION;
            }
            finally
            {
                t._thread = null;
                Thread.interrupted();
            }
            if (t.isCancelled())
            {
                return t.endWithCancel();
            }
            _globalProgress.addGlobalProgress(t._progressWeight);
            final Task done = t;
            final Object result = output;
            postToMain(new Runnable()
            {
                @Override
                public void run()
                {
                    for (Object l : alive(done._completeListeners))
                    {
                        ((GenericEvent) l).performed(done, new EventArgs(result));
                    }
                }
            });
            input = t._passResult ? output : null;
        }
        final Task sender = last;
        postToMain(new Runnable()
        {
            @Override
            public void run()
            {
                for (SimpleEvent l : alive(head()._allTasksCompleteListeners))
                {
                    l.performed(sender);
                }
                if (_manager != null)
                {
                    _manager.onChainEnded(head(), ITaskView.TaskStatus.COMPLETED, null);
                }
            }
        });
        return ITaskView.TaskStatus.COMPLETED;
    }

    /** Reports the cancel of the chain, with this task as sender. */
    ITaskView.TaskStatus endWithCancel()
    {
        postToMain(new Runnable()
        {
            @Override
            public void run()
            {
                for (SimpleEvent l : alive(head()._cancelListeners))
                {
                    l.performed(Task.this);
                }
                if (_manager != null)
                {
                    _manager.onChainEnded(head(), ITaskView.TaskStatus.CANCELLED, null);
                }
            }
        });
        return ITaskView.TaskStatus.CANCELLED;
    }

    static void postToMain(Runnable r)
    {
        new Handler(Looper.getMainLooper()).post(r);
    }

    private static <L> void add(List<WeakReference<L>> list, L l)
    {
        list.add(new WeakReference<L>(l));
    }

    private static <L> void remove(List<WeakReference<L>> list, L l)
    {
        for (WeakReference<L> ref : list)
        {
            if (ref.get() == null || ref.get() == l)
            {
                list.remove(ref);
            }
        }
    }

    private static <L> List<L> alive(List<WeakReference<L>> list)
    {
        List<L> result = new java.util.ArrayList<L>();
        for (WeakReference<L> ref : list)
        {
            L l = ref.get();
            if (l != null)
            {
                result.add(l);
            }
        }
        return result;
    }
}
