/*
 * Downloads, unpacks and tracks issue archives ("zave" files) through chains of linked background
 * tasks, reporting progress and outcome to registered listeners. getZave either moves an issue's
 * running chain to the front of the queue or has createNewTask build one. A fresh issue gets a
 * chain of download, then unzip, then either a part-builder task (multipart) or a marker-file task
 * (single part). If the issue folder already exists, only the part builder is queued, or the issue
 * is reported complete at once. Every chain's head carries a tag map holding the issue ID, and
 * bindTask attaches the manager's listeners to that head. _issueIDToFirstLinkedTasksRunning is the
 * shared state: entries are added when a chain is posted and removed on cancel, exception or
 * completion.
 */
package com.ralvavan.utils.zave;

import android.content.Context;
import android.text.TextUtils;

import com.ralvavan.events.EventArgs;
import com.ralvavan.events.GenericEvent;
import com.ralvavan.events.SimpleEvent;
import com.ralvavan.tasks.GlobalProgress;
import com.ralvavan.tasks.SimpleProgress;
import com.ralvavan.tasks.Task;
import com.ralvavan.tasks.TaskInfo;
import com.ralvavan.tasks.TasksManagerNotifView;
import com.ralvavan.tasks.TasksManagerProxy;
import com.ralvavan.utils.FileUtils;
import com.ralvavan.utils.web.DownloadUrlTask;
import com.ralvavan.zip.UnzipTask;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ZaveDownloadManager
{
    private static final String LOG_TAG = "ZaveDownloadManager";
    
    /**
     * Keys of the per-chain tag HashMap set on a chain's head task; the listeners read the issue
     * ID from it and write the latest progress values back into it.
     */
    private static final String TAG_KEY_TASK_INFO = TaskInfo.class.getName();
    private static final String TAG_KEY_GLOBAL_PROGRESS_ID = "KeyGlobalProgressID";
    private static final String TAG_KEY_FIRST_PART_PROGRESS_ID = "KeyFirstPartProgressID";
    private static final String TAG_KEY_ISSUE_ID = "KeyIssueID";
    private static final String TAG_KEY_IS_READABLE = "KeyIsReadable";
    
    /**
     * Subfolder of an issue folder holding downloaded parts; the lower-case name is an older
     * spelling that createZavePartFolder renames.
     */
    public static final String ZAVE_PART_FOLDER = ".zavePart";
    public static final String ZAVE_PART_FOLDER_OLD = ".zavepart";
    
    public static enum ZaveType
    {
        SINGLEPART,
        MULTIPART
    }
    
    /**
     * Maps an issue ID to its unpacked destination folder; the archive is downloaded next to it as
     * that path plus ".zave".
     */
    private ZaveDestinationPathBuilder _pathBuilder;
    /**
     * Issue ID to the first task of its running chain; getZave uses it to avoid building a second
     * chain for the same issue.
     */
    private HashMap<String, Task<?, ?, ?>> _issueIDToFirstLinkedTasksRunning;
    /**
     * Set up as a CopyOnWriteArrayList so the perform* loops can iterate while listeners are added
     * or removed.
     */
    private List<ZaveDownloadListener> _listeners;
    private Context _context;
    private TasksManagerProxy _taskManagerProxy;
    /**
     * Lazily created by getInstance; any later context argument is ignored.
     */
    private static ZaveDownloadManager _instance;
    
    /**
     * Callbacks fired by the perform* methods, each keyed by issue ID.
     */
    public interface ZaveDownloadListener
    {
        
        void onExceptionOccurred(String issueID, Exception e);
        
        void onCanceled(String issueID);
        
        void onProgressChanged(String issueID, int globalProgress, int firstPartProgress);
        
        void onCompleted(String issueID);
        
        /**
         * hasLinkedTasks is true when more tasks follow the part builder, and always true when the
         * issue folder already existed.
         */
        void onFirstPartCompleted(String issueID, boolean hasLinkedTasks);
    }
    
    public static interface TasksListener
    {
        void onAllTasksBinded(List<String> tasksIds);
    }
    // mustBeSingleton    
    
    public static ZaveDownloadManager getInstance(Context context) {
   
    	// Only the first call builds the instance, with a default path builder;
    	// setZaveDestinationPathBuilder can replace it afterwards.
    	if (_instance == null)
    	{
    		_instance = new ZaveDownloadManager(context,new ZaveDestinationPathBuilder() {
                @Override
                public String buildPathFromId(Context context, String issueID)
                {
                    // Returns the external cache directory plus "/" plus the issue ID, or an empty
                    // string when external cache storage is unavailable; isDownloaded then reports
                    // false.
                    return context.getApplicationContext().getExternalCacheDir() == null ? "" : context.getApplicationContext().getExternalCacheDir().getAbsolutePath()
                    + "/" + issueID;
                }
            });
    	}
    	return _instance;
    }
    
    private ZaveDownloadManager(Context context, ZaveDestinationPathBuilder pathBuilder)
    {
        
        // The application context is kept rather than the caller's context, so the singleton holds
        // no reference to an activity.
        _context = context.getApplicationContext();
        
        _issueIDToFirstLinkedTasksRunning = new HashMap<String, Task<?, ?, ?>>();
        _listeners = new CopyOnWriteArrayList<ZaveDownloadManager.ZaveDownloadListener>();
        
        _taskManagerProxy = TasksManagerProxy.getInstance(context);
        _pathBuilder = pathBuilder;
    }
    
    public void setZaveDestinationPathBuilder(ZaveDestinationPathBuilder pathBuilder)
    {
        _pathBuilder = pathBuilder;
    }
    
    public void setTasksManagerNotifView(TasksManagerNotifView notifView)
    {
        _taskManagerProxy.setNotifView(notifView);
    }
    
    /**
     * Duplicates are ignored, so each listener receives a given event once.
     */
    public void addListener(ZaveDownloadListener listener)
    {
        if (!_listeners.contains(listener))
        {
            _listeners.add(listener);
        }
    }
    
    public void removeListener(ZaveDownloadListener listener)
    {
        if (_listeners.contains(listener))
        {
            _listeners.remove(listener);
        }
    }
    
    /**
     * compute the zave file size and set it to each zave parts
     */
    private long computeZaveMultiPartSize(List<ZavePart> parts)
    {
        // Side effect: every part gets the same total size; getGlobalProgress(String) later reads
        // it back from the first persisted part.
        long size = getTotalSize(parts);
        for (ZavePart zavePart : parts)
        {
            zavePart.setZaveSize(size);
        }
        
        return size;
    }
    
    /**
     * compute and return the zave file size (from parts size)
     */
    private long getTotalSize(List<ZavePart> parts)
    {
        long size = 0;
        for (ZavePart zavePart : parts)
        {
            size += zavePart.getZavePartSize();
        }
        
        return size;
    }
    
    /**
     * Builds and queues the task chain for one issue, or reports completion right away when the
     * destination folder is already present. Any exception, including an empty otherParts list,
     * ends in performException rather than propagating.
     */
    private void createNewTask(final Context context, final String issueID, final String zaveUrl, final TaskInfo taskInfo,
            ZaveType zaveType, String firstDownloadedPart, Task<?, ?, ?> firstLinkedTask, List<ZavePart> otherParts)
    {
        
        final String destPath = _pathBuilder.buildPathFromId(_context, issueID);
        // The archive is downloaded to a sibling file, not inside the destination folder that the
        // unzip task fills.
        String zaveDest = destPath + ".zave";
        
        try
        {
            Task<?, ?, ?> downloadTask = null;
            
            // A non-null firstLinkedTask is only used on the single-part path, where it is chained
            // after the marker task.
            if (firstLinkedTask == null)
            {
                // DO NOTHING = DOWNLOAD WHOLE ZAVE
                downloadTask = null;
            }
            else
            {
                // ATTACH THE NEW TASK TO OTHER TASKS ALREADY CREATED
                downloadTask = firstLinkedTask;
            }
            
            File file = new File(destPath);
            
            // A missing destination folder means nothing has been unpacked yet, so the full
            // download, unzip, follow-up chain is needed.
            if (!file.exists())
            {
                // This download task heads the chain, so its tag is the one every listener reads;
                // without TAG_KEY_ISSUE_ID the listener casts would fail to find the issue.
                DownloadUrlTask downloadZaveTask = new DownloadUrlTask(context, zaveUrl, zaveDest);
                downloadZaveTask.setTag(new HashMap<String, Object>()
                {
                    private static final long serialVersionUID = 8011043291339396960L;
                    
                    {
                        put(TAG_KEY_TASK_INFO, taskInfo);
                        put(TAG_KEY_ISSUE_ID, issueID);
                    }
                });
                
                // Unzips the archive into destPath; the unzip task carries its own issue-ID tag.
                UnzipTask unzipTask = new UnzipTask(context, zaveDest, destPath, true);
                unzipTask.setTag(new HashMap<String, Object>()
                {
                    
                    private static final long serialVersionUID = -8965387981918259705L;
                    
                    {
                        put(TAG_KEY_ISSUE_ID, issueID);
                    }
                });
                
                // linkedTo makes the unzip task run after the download.
                downloadZaveTask.linkedTo(unzipTask, true);
                
                if (zaveType.equals(ZaveType.MULTIPART))
                {
                    // For multipart, the part builder runs after unzip and fetches the remaining
                    // parts from zaveUrl into destPath.
                    ZavePartBuilderTask buildFromPartsTask = new ZavePartBuilderTask(context, destPath, zaveUrl);
                    
                    /** If we use multipart, the first part already downloaded, MUST be passed in tool property, so pass it in the ZavePartBuilderTask */
                    if (!TextUtils.isEmpty(firstDownloadedPart))
                    {
                        buildFromPartsTask.setFirstDownloadedPart(firstDownloadedPart);
                    }
                    
                    unzipTask.linkedTo(buildFromPartsTask, true);
                    // Fires onFirstPartCompleted once the builder's first part is done, so the
                    // issue becomes readable before all parts arrive.
                    buildFromPartsTask.addWeakCompleteListener(_firstPartCompleteEvent);
                    if (otherParts != null)
                    {
                        // The first part is dropped only from the copy handed to the builder; the
                        // full list still sizes the whole archive.
                        List<ZavePart> clonedParts = new ArrayList<ZavePart>(otherParts);
                        ZavePart firstPart = clonedParts.remove(0);
                        long fullSize = computeZaveMultiPartSize(otherParts);
                        // Example: part sizes 20, 30 and 50 give fullSize 100, so
                        // firstPartProgress = 20 * 100 / 100 = 20.
                        double firstPartProgress = (firstPart.getZavePartSize() * 100) / (fullSize * 1.0f);

                        buildFromPartsTask.setParts(clonedParts);
                        // Download, unzip and builder weights split the first part's share 90/9/1;
                        // with 20 that is 18, 1.8 and 0.2, and the builder's remaining total is
                        // 80.
                        downloadZaveTask.setProgressWeight(0.9 * firstPartProgress);
                        unzipTask.setProgressWeight(0.09 * firstPartProgress);
                        buildFromPartsTask.setProgressWeight(0.01 * firstPartProgress);
                        buildFromPartsTask.setTotalProgress((int) (100 - firstPartProgress));
                    }
                    else
                    {
                        // Without part list, the first part represents 15% of the total progression
                        downloadZaveTask.setProgressWeight(13);
                        unzipTask.setProgressWeight(1);
                        buildFromPartsTask.setProgressWeight(1);
                        buildFromPartsTask.setTotalProgress(85);
                    }
                }
                else // Single part
                {
                    // Single part: download and unzip share the full 100, and the marker task adds
                    // only 0.1.
                    downloadZaveTask.setProgressWeight(70);
                    unzipTask.setProgressWeight(30);
                    
                    Task<String, SimpleProgress, String[]> legacyIssueTask = new Task<String, SimpleProgress, String[]>()
                    {
                        @Override
                        protected String[] process(String input) throws Exception
                        {
                            // The ".downloaded" marker is what isDownloaded checks first.
                            File baliseFile = new File(destPath + File.separator + ".downloaded");
                            
                            if (!baliseFile.exists())
                            {
                                baliseFile.createNewFile();
                            }
                            
                            return null;
                        }
                    };
                    
                    // Not multipart, so the last task only creates the marker file and weighs very little
                    legacyIssueTask.setProgressWeight(0.1);
                    
                    // A caller-supplied task is chained after the marker task.
                    if (downloadTask != null)
                    {
                        legacyIssueTask.linkedTo(downloadTask, true);
                    }
                    unzipTask.linkedTo(legacyIssueTask, true);
                }
                // execute the first task
                
                /** Force the global progress size to 100 */
                downloadZaveTask.getGlobalProgress().setSize(100);
                
                // Listeners are attached before posting, so no early event from the chain is
                // missed.
                bindTask(downloadZaveTask);
                // Registered before posting, so a repeat getZave call finds it and reprioritises
                // instead of duplicating.
                _issueIDToFirstLinkedTasksRunning.put(issueID, downloadZaveTask);
                _taskManagerProxy.postSerial(downloadZaveTask);
                // The chain is queued serially and then moved to the front of the queue.
                _taskManagerProxy.putFirst(downloadZaveTask);
                
            }
            else
            {
                // Folder exists: the first part is already unpacked, so only the remaining parts
                // have to be fetched.
                if (zaveType.equals(ZaveType.MULTIPART))
                {
                    ZavePartBuilderTask partBuilderTask = new ZavePartBuilderTask(context, destPath, zaveUrl);
                    // The first part's share is credited up front, since its download is not
                    // repeated. With parts 20/30/50, progress starts at 20 and the builder covers
                    // 80.
                    partBuilderTask.getGlobalProgress().setSize(100);
                    
                    if (otherParts != null)
                    {
                        List<ZavePart> clonedParts = new ArrayList<ZavePart>(otherParts);
                        ZavePart firstPart = clonedParts.remove(0);
                        long fullSize = computeZaveMultiPartSize(otherParts);
                        double firstPartProgress = (firstPart.getZavePartSize() * 100) / (fullSize * 1.0f);

                        partBuilderTask.setParts(clonedParts);
                        partBuilderTask.setTotalProgress((int) (100 - firstPartProgress));

                        partBuilderTask.getGlobalProgress().addGlobalProgress(firstPartProgress);

                    }
                    else
                    {
                        // Without part list, the first part represents 15% of the total progression
                        partBuilderTask.setTotalProgress(85);
                        partBuilderTask.getGlobalProgress().addGlobalProgress(15);
                    }
                    
                    // bindTask comes before setTag; the listeners only read the tag when they fire
                    // later.
                    bindTask(partBuilderTask);
                    final Task<?, ?, ?> finalFtask = partBuilderTask;
                    
                    partBuilderTask.setTag(new HashMap<String, Object>()
                    {
                        
                        private static final long serialVersionUID = 8011043291339396960L;
                        
                        {
                            put(TAG_KEY_TASK_INFO, taskInfo);
                            put(TAG_KEY_ISSUE_ID, issueID);
                        }
                    });
                    
                    /** If we use multipart, the first part already downloaded, MUST be passed in tool property, so pass it in the ZavePartBuilderTask */
                    if (!TextUtils.isEmpty(firstDownloadedPart))
                    {
                        partBuilderTask.setFirstDownloadedPart(firstDownloadedPart);
                    }
                    
                    // The builder is both head and only task, so it is what the map and the
                    // listeners track.
                    _issueIDToFirstLinkedTasksRunning.put(issueID, partBuilderTask);
                    _taskManagerProxy.postSerial(finalFtask);
                    _taskManagerProxy.putFirst(finalFtask);
                    
                    // Reported right away because the first part is already on disk;
                    // _firstPartCompleteEvent is not attached on this path.
                    performFirstPartCompleted(issueID, true);
                }
                else
                {
                    // The issue has been already unzipped;
                    performCompleted(issueID);
                    
                    // Create the marker file of a single part issue
                    File baliseFile = new File(destPath + File.separator + ".downloaded");
                    
                    // Written after performCompleted, so the marker also exists for issues
                    // unpacked before markers were written.
                    if (!baliseFile.exists())
                    {
                        baliseFile.createNewFile();
                    }
                }
            }
            
        }
        catch (MalformedURLException e)
        {
            e.printStackTrace();
            
            // Both catch blocks route the error to listeners; no map entry is left behind, since
            // registration only happens after the chain is built.
            performException(issueID, e);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            
            performException(issueID, e);
        }
    }
    
    /**
     * Get downloaded zaves from an app cache
     * @param zaveCacheDir
     */
    public List<String> getDownloadedZaves(String zaveCacheDir)
    {
        // Returns the subfolder names of zaveCacheDir that hold a documentInfo file and pass
        // isDownloaded; an empty or missing directory gives an empty list.
        List<String> ids = new ArrayList<String>();
        if (!TextUtils.isEmpty(zaveCacheDir))
        {
            File mainCacheDir = new File(zaveCacheDir);
            if (mainCacheDir.exists())
            {
                List<String> fileNames = new ArrayList<String>(Arrays.asList(mainCacheDir.list()));
                for (String issueId : fileNames)
                {
                    String issuePath = zaveCacheDir + File.separator + issueId;
                    if (!TextUtils.isEmpty(issueId))
                    {
                        // The ".proj" file is checked first, with ".xml" as the fallback.
                        File infoDocument = new File(issuePath + File.separator + "documentInfo" + ".proj");
                        if (!infoDocument.exists())
                        {
                            infoDocument = new File(issuePath + File.separator + "documentInfo" + ".xml");
                        }
                        
                        if (infoDocument.exists())
                        {
                            // isDownloaded resolves the folder through the path builder, not
                            // zaveCacheDir, so a folder only counts if both locations agree.
                            boolean isDownloaded = isDownloaded(issueId);
                            if (isDownloaded)
                            {
                                ids.add(issueId);
                            }
                        }
                    }
                }
            }
        }
        
        return ids;
    }
    
    /**
     * Return the size occupied by the downloaded zave
     * @param issueID
     */
    public long getSize(final String issueID)
    {
        // Recursive size of the unpacked folder only; the ".zave" archive file is not included.
        String destPath = _pathBuilder.buildPathFromId(_context, issueID);
        return FileUtils.dirSize(new File(destPath));
    }
    
    /**
     * Indicate if an issueID is available. BE CAREFUL this method can takes few time to return, so put this code in background thread
     */
    public boolean isDownloaded(String issueID)
    {
        // Decides in three steps: the marker file, then the persisted part list, then a check that
        // each listed part exists in the part folder. Success is cached by writing the marker.
        boolean isDownloaded = false;
        String destPath = null;
        File baliseFile = null;
        
        if (!TextUtils.isEmpty(issueID))
        {
            destPath = _pathBuilder.buildPathFromId(_context, issueID);
            // If file already exists and it is from an old issue (before '.zavePart') return true
            if (!TextUtils.isEmpty(destPath))
            {
                baliseFile = new File(destPath + File.separator + ".downloaded");
                if (baliseFile.exists())
                {
                    isDownloaded = true;
                }
                else
                {
                    // A null part list, or a missing destination folder, leaves the result false.
                    List<ZavePart> zaveParts = ZavePartPersistor.getParts(destPath);
                    if ((zaveParts != null) && (new File(destPath).exists()))
                    {
                        // An empty persisted list means no parts remain outstanding, so the issue
                        // counts as complete.
                        if (zaveParts.size() == 0)
                        {
                            isDownloaded = true;
                        }
                        else
                        {
                            File zavePartFolder = new File(destPath + File.separator + ZAVE_PART_FOLDER + File.separator);
                            if (zavePartFolder.exists())
                            {
                                List<String> fileNames = new ArrayList<String>(Arrays.asList(zavePartFolder.list()));
                                
                                // This reverses the persisted list in place, which only changes
                                // the order in which parts are checked.
                                Collections.reverse(zaveParts);
                                isDownloaded = true;
                                
                                for (ZavePart part : zaveParts)
                                {
                                    // A part is present when a file named by its ID exists in the
                                    // part folder; one missing part makes the whole check false.
                                    if (!fileNames.contains(part.getId()))
                                    {
                                        isDownloaded = false;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    
                    // Creating the marker lets later calls return at the first check; a failure to
                    // create it is only printed.
                    if (isDownloaded)
                    {
                        try
                        {
                            baliseFile.createNewFile();
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        
        return isDownloaded;
    }
    
    public boolean isFirstPartDownloaded(String issueId)
    {
        // True as soon as the destination folder exists, whether or not the remaining parts have
        // arrived.
        String destPath = _pathBuilder.buildPathFromId(_context, issueId);
        
        return (new File(destPath)).exists();
    }
    
    public String getFinalDestPath(String issueID)
    {
        return _pathBuilder.buildPathFromId(_context, issueID);
    }
    
    // #SECTION Add current call or add to Async TASKs manager
    public void getZave(final Context context, final String issueID, final String zaveUrl, final TaskInfo taskInfo,
            ZaveType zaveType, String firstDownloadedPart, Task<?, ?, ?> ftask, List<ZavePart> multiPartList)
    {
        // If we have already download it or are currently downloading it
        Task<?, ?, ?> task = _issueIDToFirstLinkedTasksRunning.get(issueID);
        
        // A null entry means no chain is running for this issue, so one is built; otherwise the
        // existing chain is moved to the front of the queue and all other arguments are ignored.
        if (task == null)
        {
            createNewTask(context, issueID, zaveUrl, taskInfo, zaveType, firstDownloadedPart, ftask, multiPartList);
        }
        else
        {
            _taskManagerProxy.putFirst(task);
        }
    }
    
    public long getDownloadTaskIDForIssueID(String issueID)
    {
        Task<?, ?, ?> task = _issueIDToFirstLinkedTasksRunning.get(issueID);
        
        if (task != null)
        {
            return task.getId();
        }
        
        // -1 signals that no chain is registered for the issue.
        return -1;
    }
    
    /**
     * Overall percentage for the chain: the current task's progress scaled by its weight and the
     * progress size, plus progress already finished. Example: progress 50, weight 18, size 100,
     * finished 10 gives 9 + 10 + 0.5, which truncates to 19. Capped at 100; -1 when the task is
     * cancelled or the progress is not a SimpleProgress.
     */
    private int getGlobalProgress(Task<?, ?, ?> task, GlobalProgress globalProgress)
    {
        if (!task.isCancelled() && globalProgress.getProgress() instanceof SimpleProgress)
        {
            SimpleProgress simpleProgress = (SimpleProgress) globalProgress.getProgress();
            int localProgress = (int) Math.min(100, (simpleProgress.getProgress() * task.getProgressWeight())
                    / globalProgress.size() + (globalProgress.getGlobalProgress() * (100 / globalProgress.size())) + 0.5);
            
            return localProgress;
        }
        else
        {
            return -1;
        }
    }
    
    /**
     * Maps the chain onto a 0-100 first-part scale: the first task in the chain covers 0-75 and
     * the second covers 75-100. Example: progress 40 gives 30 on the first task and 10 + 75 = 85
     * on the second; any later task reports 100.
     */
    private int getFirstPartProgress(Task<?, ?, ?> task, GlobalProgress globalProgress)
    {
        int firstPartProgress = -1;
        
        if (!task.isCancelled() && globalProgress.getProgress() instanceof SimpleProgress)
        {
            SimpleProgress simpleProgress = (SimpleProgress) globalProgress.getProgress();
            // getPosition() is shifted so that a position of 1 maps to the first branch.
            int position = task.getPosition() - 1;
            
            firstPartProgress = Math.min(100, (position == 0) ? (int) ((simpleProgress.getProgress() * 1.5) / 2 + 0.5)
                    : (position == 1) ? ((int) (simpleProgress.getProgress() * 0.5 / 2 + 0.5) + 75) : 100);
        }
        
        return firstPartProgress;
    }
    
    public List<String> getBindedIssues()
    {
        List<String> bindedTask = new ArrayList<String>();
        
        // Returns a copy of the keys, so callers cannot change the map through it.
        bindedTask.addAll(_issueIDToFirstLinkedTasksRunning.keySet());
        
        return bindedTask;
    }
    
    public Task<?, ?, ?> getTaskFromIssueId(String issueID)
    {
        return _issueIDToFirstLinkedTasksRunning.get(issueID);
    }
    
    public Iterator<Task<?, ?, ?>> getTasks()
    {
        return _taskManagerProxy.getTasks();
    }
    
    public void bindTask(Task<?, ?, ?> lastTask)
    {
        // Listeners go on the chain's head; the cancel, exception and completion handlers read the
        // tag from head() as well.
        Task<?, ?, ?> headTask = lastTask.head();
        
        // Removing before adding keeps a second bindTask call on the same chain from registering
        // the listeners twice.
        headTask.removeWeakCancelListener(_cancelListener);
        headTask.removeWeakExceptionListener(_exceptionListener);
        headTask.removeWeakGlobalProgressListener(_globalProgressListener);
        headTask.removeWeakAllTasksCompleteListener(_allTasksCompletedListener);
        
        headTask.addWeakCancelListener(_cancelListener);
        headTask.addWeakExceptionListener(_exceptionListener);
        headTask.addWeakGlobalProgressListener(_globalProgressListener);
        headTask.addWeakAllTasksCompleteListener(_allTasksCompletedListener);
    }
    
    /**
     * The next four handlers are kept as fields so the same instances can be removed and re-added
     * by bindTask.
     */
    private SimpleEvent _cancelListener = new SimpleEvent()
    {
        @Override
        public void performed(Object sender)
        {
            // The head's tag must be a HashMap holding the issue ID; otherwise this cast or lookup
            // fails.
            final String issueID = (String) ((HashMap<?, ?>) ((Task<?, ?, ?>) sender).head().getTag()).get(TAG_KEY_ISSUE_ID);
            _issueIDToFirstLinkedTasksRunning.remove(issueID);
            
            performCanceled(issueID);
        }
    };
    
    private GenericEvent<Exception> _exceptionListener = new GenericEvent<Exception>()
    {
        @Override
        public void performed(Object sender, EventArgs<Exception> args)
        {
            final String issueID = (String) ((HashMap<?, ?>) ((Task<?, ?, ?>) sender).head().getTag()).get(TAG_KEY_ISSUE_ID);
            _issueIDToFirstLinkedTasksRunning.remove(issueID);
            
            performException(issueID, args.getValue1());
        }
    };
    
    /**
     * Computes both percentages and caches them in the head's tag, so getGlobalProgress(String)
     * and getFirstPartProgress(String) can answer between events. A result of -1 is not stored or
     * sent.
     */
    GenericEvent<GlobalProgress> _globalProgressListener = new GenericEvent<GlobalProgress>()
    {
        @Override
        public void performed(Object sender, EventArgs<GlobalProgress> args)
        {
            GlobalProgress globalProgress = args.getValue1();
            
            Task<?, ?, ?> task = (Task<?, ?, ?>) sender;
            
            // Common progression for downloader listener
            int progress = getGlobalProgress(task, globalProgress);
            int firstPartProgress = getFirstPartProgress(task, globalProgress);
            
            if (progress != -1)
            {
                Task<?, ?, ?> headTask = task.head();
                
                if (headTask.getTag() != null)
                {
                    @SuppressWarnings("unchecked")
                    HashMap<String, Object> tag = (HashMap<String, Object>) headTask.getTag();
                    
                    final String issueID = (String) tag.get(TAG_KEY_ISSUE_ID);
                    tag.put(TAG_KEY_GLOBAL_PROGRESS_ID, progress);
                    tag.put(TAG_KEY_FIRST_PART_PROGRESS_ID, firstPartProgress);
                    
                    performProgress(issueID, progress, firstPartProgress);
                }
            }
        }
    };
    
    SimpleEvent _allTasksCompletedListener = new SimpleEvent()
    {
        @Override
        public void performed(Object sender)
        {
            final String issueID = (String) ((HashMap<?, ?>) ((Task<?, ?, ?>) sender).head().getTag()).get(TAG_KEY_ISSUE_ID);
            _issueIDToFirstLinkedTasksRunning.remove(issueID);
            
            performCompleted(issueID);
        }
    };
    
    /**
     * Attached only to part builders created on the fresh-download path; marks the issue as
     * readable in the head's tag.
     */
    GenericEvent<String> _firstPartCompleteEvent = new GenericEvent<String>()
    {
        @Override
        public void performed(Object sender, EventArgs<String> args)
        {
            Task<?, ?, ?> task = (Task<?, ?, ?>) sender;
            
            @SuppressWarnings("unchecked")
            HashMap<String, Object> tag = (HashMap<String, Object>) task.head().getTag();
            
            final String issueID = (String) tag.get(TAG_KEY_ISSUE_ID);
            tag.put(TAG_KEY_IS_READABLE, true);
            
            // Whether more tasks follow the builder is passed on to listeners as hasLinkedTasks.
            boolean hasLinkedTask = (task.getLinkedTask() == null) ? false : true;
            
            performFirstPartCompleted(issueID, hasLinkedTask);
        }
    };
    
    /**
     * The perform* methods below call every registered listener in turn, in order of addition.
     */
    private void performException(String issueID, Exception exception)
    {
        for (ZaveDownloadListener listener : _listeners)
        {
            listener.onExceptionOccurred(issueID, exception);
        }
    }
    
    private void performCanceled(String issueID)
    {
        for (ZaveDownloadListener listener : _listeners)
        {
            listener.onCanceled(issueID);
        }
    }
    
    private void performProgress(String issueID, int globalProgress, int firstPartProgress)
    {
        for (ZaveDownloadListener listener : _listeners)
        {
            listener.onProgressChanged(issueID, globalProgress, firstPartProgress);
        }
    }
    
    private void performFirstPartCompleted(String issueID, boolean hasLinkedTasks)
    {
        for (ZaveDownloadListener listener : _listeners)
        {
            listener.onFirstPartCompleted(issueID, hasLinkedTasks);
        }
    }
    
    private void performCompleted(String issueID)
    {
        for (ZaveDownloadListener listener : _listeners)
        {
            listener.onCompleted(issueID);
        }
    }
    
    /**
     * A running chain returns its last cached progress, or 0 before any event. With no chain, the
     * value is rebuilt from disk; a missing folder gives 0.
     */
    public int getGlobalProgress(String issueID)
    {
        int progression = 0;
        
        Task<?, ?, ?> task = _issueIDToFirstLinkedTasksRunning.get(issueID);
        if (task != null)
        {
            Task<?, ?, ?> headTask = task.head();
            
            @SuppressWarnings("unchecked")
            HashMap<String, Object> tag = (HashMap<String, Object>) headTask.getTag();
            
            if (tag != null)
            {
                Integer i = (Integer) tag.get(TAG_KEY_GLOBAL_PROGRESS_ID);
                
                if (i != null)
                {
                	
                    progression = i;
                }
            }
        }
        else
        {
            String destPath = _pathBuilder.buildPathFromId(_context, issueID);
            
            if ((new File(destPath)).exists())
            {
                List<ZavePart> parts = ZavePartPersistor.getParts(destPath);
                // Without a persisted part list, the defaults treat the first part as 15% and the
                // remaining parts as 85%.
                double zaveProgression = 85;
                double requestProgression = 15;
                
                if (parts != null && parts.size() > 0)
                {
                    // Example: persisted part sizes summing to 80 with a stored total of 100 give
                    // 80 for the parts and 20 for the initial request.
                    zaveProgression = (getTotalSize(parts) * 100) / (parts.get(0).getZaveSize() * 1.0f);
                    requestProgression = 100 - zaveProgression;
                }
                
                // The remaining parts are tracked by a part builder task on the destination folder
                ZavePartBuilderTask lastZaveTask = new ZavePartBuilderTask(null, destPath, "");
                // A builder built only to measure the folder: with a null context and empty URL,
                // it is used here just for getCompletionPercent scaled to the parts' share.
                lastZaveTask.setTotalProgress((int) zaveProgression);
                
                
                // The request share counts as done, since the folder exists; 0.5 rounds the sum to
                // the nearest integer.
                progression = (int) (requestProgression + lastZaveTask.getCompletionPercent() + 0.5);
            }
        }
        
        return progression;
    }
    
    public int getFirstPartProgress(String issueID)
    {
        int progression = 0;
        
        Task<?, ?, ?> task = _issueIDToFirstLinkedTasksRunning.get(issueID);
        if (task != null)
        {
            Task<?, ?, ?> headTask = task.head();
            
            @SuppressWarnings("unchecked")
            HashMap<String, Object> tag = (HashMap<String, Object>) headTask.getTag();
            
            if (tag != null)
            {
                // Same lookup as getGlobalProgress(String), but for the cached first-part value.
                Integer i = (Integer) tag.get(TAG_KEY_FIRST_PART_PROGRESS_ID);
                
                if (i != null)
                {
                    progression = i;
                }
            }
        }
        else
        {
            // The first part is available once the destination folder exists
            String destPath = _pathBuilder.buildPathFromId(_context, issueID);
            String destDirPath = destPath + ".zave";
            
            File file = new File(destPath);
            
            // With no running chain, the result is all or nothing: 100 once the folder exists,
            // else 0.
            if (file.exists())
            {
                progression = 100;
            }
        }
        
        return progression;
    }
      
    
    /**
     * Creates the zave part directory (i.e. '.zavePart') in the given path.
     * If a deprecated '.zavepart' exists, it will be renamed and won't be deleted.
     * If the directory does not exist, it will be created.
     * @return the absolute path to the zave part directory.
     */
    public static String createZavePartFolder(final String cacheFolderPath)
    {
        // The trailing separator does not affect these File paths.
        final File legacyFolder = new File(cacheFolderPath + File.separator + ZAVE_PART_FOLDER_OLD + File.separator);
        final File zavepartFolder = new File(cacheFolderPath + File.separator + ZAVE_PART_FOLDER + File.separator);
        
        // The old folder is only renamed when the new one is absent, so existing content in the
        // new folder is never overwritten.
        if (legacyFolder.exists() && !zavepartFolder.exists())
        {
            // The '.zavepart' folder exists. Rename it into '.zavePart' without deleting it!
            legacyFolder.renameTo(zavepartFolder);
        }

        if (!zavepartFolder.exists())
        {
            // The final '.zavePart' folder doesn't exists. Create it!
            zavepartFolder.mkdir();
        }

        // The path is returned whether or not the rename or mkdir succeeded.
        return zavepartFolder.getAbsolutePath();
    }
}
