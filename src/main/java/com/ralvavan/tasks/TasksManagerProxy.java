package com.ralvavan.tasks;

import android.app.NotificationManager;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * Runs task chains one after the other on one background thread, in queue order. While a chain
 * runs, its progress is shown on the ITasksManagerView, whose notification is removed once the
 * queue is empty. A chain whose head carries a TaskInfo gets a TaskNotifView, which shows how it
 * ended.
 */
public class TasksManagerProxy
{
    /** Answer of find, on the main thread. */
    public interface SearchTaskRequestListener
    {
        void onTaskRequestReturned(Task<?, ?, ?> task);
    }

    private static TasksManagerProxy _instance;

    private Context _context;
    private final LinkedBlockingDeque<Task<?, ?, ?>> _queue = new LinkedBlockingDeque<Task<?, ?, ?>>();
    private volatile Task<?, ?, ?> _running;
    private volatile ITasksManagerView _notifView;
    private final Map<Task<?, ?, ?>, TaskNotifView> _taskViews = new HashMap<Task<?, ?, ?>, TaskNotifView>();
    private Thread _worker;

    private TasksManagerProxy()
    {
    }

    public static synchronized TasksManagerProxy getInstance(Context context)
    {
        if (_instance == null)
        {
            _instance = new TasksManagerProxy();
        }
        _instance._context = context.getApplicationContext();
        return _instance;
    }

    public void setNotifView(ITasksManagerView notifView)
    {
        _notifView = notifView;
    }

    /** Queues the chain of head, to run after the chains already queued. */
    public synchronized void postSerial(Task<?, ?, ?> head)
    {
        for (Task<?, ?, ?> t = head; t != null; t = t.getLinkedTask())
        {
            t._manager = this;
        }
        if (head.getTag() instanceof HashMap && ((HashMap<?, ?>) head.getTag()).get(TaskInfo.class.getName()) instanceof TaskInfo)
        {
            synchronized (_taskViews)
            {
                _taskViews.put(head, new TaskNotifView(_context, head));
            }
        }
        _queue.add(head);
        if (_worker == null)
        {
            _worker = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    runQueue();
                }
            }, "TasksManager");
            _worker.setDaemon(true);
            _worker.start();
        }
    }

    /** Moves the queued chain of task to the front of the queue. */
    public void putFirst(Task<?, ?, ?> task)
    {
        Task<?, ?, ?> head = task.head();
        if (_queue.remove(head))
        {
            _queue.addFirst(head);
        }
    }

    /** The heads of the running chain and of the queued ones, in order. */
    public Iterator<Task<?, ?, ?>> getTasks()
    {
        List<Task<?, ?, ?>> tasks = new ArrayList<Task<?, ?, ?>>();
        Task<?, ?, ?> running = _running;
        if (running != null)
        {
            tasks.add(running);
        }
        tasks.addAll(_queue);
        return tasks.iterator();
    }

    /** Looks for the running or queued task with this id, in any chain; answers null if none. */
    public void find(final long id, final SearchTaskRequestListener listener)
    {
        Task<?, ?, ?> found = null;
        for (Iterator<Task<?, ?, ?>> it = getTasks(); found == null && it.hasNext();)
        {
            for (Task<?, ?, ?> t = it.next(); t != null; t = t.getLinkedTask())
            {
                if (t.getId() == id)
                {
                    found = t;
                    break;
                }
            }
        }
        final Task<?, ?, ?> result = found;
        Task.postToMain(new Runnable()
        {
            @Override
            public void run()
            {
                listener.onTaskRequestReturned(result);
            }
        });
    }

    private void runQueue()
    {
        while (true)
        {
            try
            {
                Task<?, ?, ?> head = _queue.take();
                _running = head;
                try
                {
                    head.runChain();
                }
                finally
                {
                    _running = null;
                }
                if (_queue.isEmpty())
                {
                    Task.postToMain(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            ITasksManagerView view = _notifView;
                            if (view != null && _running == null && _queue.isEmpty())
                            {
                                ((NotificationManager) _context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(view.getId());
                            }
                        }
                    });
                }
            }
            catch (InterruptedException e)
            {
                return;
            }
        }
    }

    /** Main thread: shows the progress of task, if its chain is the running one. */
    void onProgress(Task<?, ?, ?> task, GlobalProgress globalProgress)
    {
        ITasksManagerView view = _notifView;
        if (view != null && task.head() == _running)
        {
            view.setProgress(task, percent(task, globalProgress), 0, 1 + _queue.size(), globalProgress);
        }
    }

    /** The chain's percentage: the running task's share plus the weight of the finished ones. */
    private static int percent(Task<?, ?, ?> task, GlobalProgress gp)
    {
        int progress = gp.getProgress() instanceof SimpleProgress ? ((SimpleProgress) gp.getProgress()).getProgress() : 0;
        return (int) Math.min(100, progress * task.getProgressWeight() / gp.size() + gp.getGlobalProgress() * 100 / gp.size() + 0.5);
    }

    /** Any thread: a queued chain that is cancelled leaves the queue and reports its cancel. */
    void onCancelled(Task<?, ?, ?> head)
    {
        if (_queue.remove(head))
        {
            head.endWithCancel();
        }
    }

    /** Main thread: shows how the chain of head ended on its TaskNotifView. */
    void onChainEnded(Task<?, ?, ?> head, ITaskView.TaskStatus status, Exception e)
    {
        TaskNotifView view;
        synchronized (_taskViews)
        {
            view = _taskViews.remove(head);
        }
        if (view != null)
        {
            if (e != null)
            {
                view.setErrorMessage(e.getMessage());
            }
            view.setStatus(status);
        }
    }
}
