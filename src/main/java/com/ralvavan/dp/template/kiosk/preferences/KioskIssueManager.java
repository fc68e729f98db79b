/*
 * Keeps the kiosk's in-memory issue list in step with the kiosk kit controller, which handles the
 * catalog, purchases and source URLs, and with the Zave download manager, then relays every change
 * to one KioskEventListener and to any number of PurchaseListeners. A single shared instance
 * registers as a controller listener on construction, loads issues in the background once the kit
 * reports it is initialized, and then connects. Actions from the issue view (read, download, buy,
 * delete, cancel) first request the issue source. The stored per-issue source hash is compared
 * with the new one to decide between starting a download and prompting for an update, and download
 * callbacks then write progress and flags back onto the IssueKiosk objects. TouchLocker2 lock and
 * unlock calls bracket each asynchronous step so the UI ignores touches while it waits.
 */
package com.ralvavan.dp.template.kiosk.preferences;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.error.ConnectionError.ConnectionErrorType;
import com.ralvavan.dp.connection.error.ConnectionErrorFactory;
import com.ralvavan.dp.connection.listener.issue.SourceIssueListener;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.listener.KioskKitControllerListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitPurchaseListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitSubscriptionsListener;
import com.ralvavan.dp.kioskkit.listener.OnKioskKitInitializedListener;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Product;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.dp.reader.ReaderFactoryTask;
import com.ralvavan.dp.template.kiosk.KioskApplication;
import com.ralvavan.dp.template.kiosk.KioskStorage;
import com.ralvavan.dp.template.kiosk.activities.KioskMainTabActivity;
import com.ralvavan.dp.template.kiosk.common.IssueTaskInfoFactory;
import com.ralvavan.dp.template.kiosk.common.TouchLocker2;
import com.ralvavan.dp.template.kiosk.ui.IssueView;
import com.ralvavan.tasks.Task;
import com.ralvavan.tasks.TaskInfo;
import com.ralvavan.tasks.TasksManagerNotifView;
import com.ralvavan.tasks.TasksManagerProxy;
import com.ralvavan.tasks.TasksManagerProxy.SearchTaskRequestListener;
import com.ralvavan.utils.BaseAsyncTask;
import com.ralvavan.utils.DialogUtils;
import com.ralvavan.utils.DialogUtils.SimpleQuestionListener;
import com.ralvavan.utils.FileUtils;
import com.ralvavan.utils.Internet;
import com.ralvavan.utils.SafeHandler;
import com.ralvavan.utils.zave.ZaveDownloadManager;
import com.ralvavan.utils.zave.ZaveDownloadManager.ZaveDownloadListener;
import com.ralvavan.utils.zave.ZaveDownloadManager.ZaveType;
import com.ralvavan.utils.zave.ZavePart;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CopyOnWriteArrayList;

import tr.bimeks.bihaber.R;

/**
 * Implements the controller, subscription, issue-view, dialog and download listener interfaces, so
 * a single object receives kit events, user clicks and download progress, and reacts to each on
 * the same shared lists.
 */
public class KioskIssueManager implements KioskKitControllerListener, KioskKitSubscriptionsListener, IssueView.IssueViewListener, SimpleQuestionListener, ZaveDownloadListener {
    /**
     * Shared instance. It is rebuilt when it is null, or when setAppContext(null) has cleared its
     * context.
     */
    private static KioskIssueManager instance = null;
    /**
     * Appended to an issue id to key the preview download of that issue. onCompleted splits on it
     * to get the full issue id back.
     */
    protected static String previewSuffix = "-preview";
	
    private KioskKitController kioskKitController;
    /**
     * Read from the controller once, at construction, and not assigned again.
     */
    private String linkedLogin;
    /**
     * Set to true only in onKitInitialized, which runs after the first issue load has finished.
     */
    private boolean initialized;

    /**
     * Master list searched by findIssue. loadIssues replaces its contents in place rather than
     * swapping the object.
     */
    private List<IssueKiosk> allIssues;
    /**
     * Subset of allIssues whose isAcquired is true, rebuilt by loadIssues. handlePurchaseCompleted
     * also appends to it directly.
     */
    private List<IssueKiosk> acquiredIssues;
    /**
     * Subset of allIssues whose isAvailable is true. An issue can be in both this list and the
     * acquired list.
     */
    private List<IssueKiosk> availableIssues;

    /**
     * Creates the manager on first use, or again once its context has been cleared. Every other
     * call returns the same object, and the context argument is then ignored.
     */
    public static KioskIssueManager getInstance(final Context context) {
        if (instance == null || !instance.hasContext()) {
            instance = new KioskIssueManager(context);
        }
        return instance;
    }

    /**
     * appContext is set first because loadIssues and the download manager calls below use it.
     * Listeners are registered before the initialization check, so controller events reach this
     * object from construction onward.
     */
    private KioskIssueManager(final Context context) {
        this.appContext = context.getApplicationContext();
        this.initialized = false;
        this.allIssues = new ArrayList<IssueKiosk>();
        this.acquiredIssues = new ArrayList<IssueKiosk>();
        this.availableIssues = new ArrayList<IssueKiosk>();
        this.eventListener = null;
        this.kioskKitController = KioskKitController.getInstance(context);
        this.kioskKitController.addKioskKitControllerListener(this);
        this.kioskKitController.addKioskKitSubscriptionsListener(this);
		// After the kit reports initialization, issues are loaded first and only then does
		// onKitInitialized run. The success flag is passed through unchanged, even when it is
		// false.
		this.kioskKitController.isInitialized(new OnKioskKitInitializedListener() {
			@Override
			public void onKioskKitInitialized(final boolean success) {
				loadIssues(new IssueListCallback() {
					@Override
					public void onIssuesLoaded(List<IssueKiosk> issues) {
						onKitInitialized(success);
					}
				});
			}
		});
        this.linkedLogin = this.kioskKitController.getLinkedLogin();
        // Replaces the map already created by the field initializer. That initializer runs before
        // this constructor body.
        this.issueKinds = new HashMap<String, String>();

        // Intent for the persistent download notification. FLAG_ACTIVITY_CLEAR_TOP brings an
        // existing KioskMainTabActivity forward by clearing the activities above it.
        Intent restartIntent = new Intent(context, KioskMainTabActivity.class);
        restartIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        restartIntent.putExtra("extra_tab", 71);
        
        ZaveDownloadManager.getInstance(appContext).setTasksManagerNotifView(new TasksManagerNotifView(
        		context, android.R.drawable.stat_sys_download, 
        		this.appContext.getString(R.string.afdptek_notif_persistent_ticker), 
        		this.appContext.getString(R.string.afdptek_notif_persistent_title) + "...", 
        		restartIntent));
    }

    /**
     * The returned looper is discarded. The call only guarantees that this class, and so its
     * static SafeHandler-created handler, has been initialized.
     */
    public static void waitForLooper() {
        handler.getLooper();
    }

    /**
     * Stores the context as given, unlike the constructor, which keeps the application context.
     * Passing null makes the next getInstance build a new manager.
     */
    public void setAppContext(final Context context) {
        this.appContext = context;
    }


    /**
     * Order matters here: connect, mark as initialized, tell the single initialized listener, then
     * call launchApp on each purchase listener. isKitInitialized already returns true while those
     * callbacks run.
     */
    private void onKitInitialized(final boolean success) {
        connectKiosk();
        initialized = true;
        if (initializedListener != null) {
            initializedListener.onKioskKitInitialized(success);
        }
        notifyKitReady();
    }

    /**
     * Created lazily by addListener2. The copy-on-write list lets callbacks add listeners while a
     * notification loop is iterating. Adding the same listener twice makes it get every call
     * twice.
     */
    private CopyOnWriteArrayList<PurchaseListener> listeners;

    public void addListener2(final PurchaseListener listener) {
        if (listeners == null) {
            listeners = new CopyOnWriteArrayList<PurchaseListener>();
        }
        listeners.add(listener);
    }

	/**
	 * Only one initialized listener is held, and a later setter call replaces it. It is called
	 * from onKitInitialized.
	 */
	private OnKioskKitInitializedListener initializedListener;
	public void setInitializedListener(final OnKioskKitInitializedListener listener) {
		initializedListener = listener;
	}

    /**
     * Sends launchApp to each purchase listener once the kit and the first issue load are ready.
     */
    private void notifyKitReady() {
        if (listeners != null) {
            for (PurchaseListener pl : listeners) {
                pl.launchApp();
            }
        }
    }

    /**
     * Sends downloadIssue to the purchase listeners after startIssueDownload has queued a download
     * with the manager.
     */
    private void notifyIssueUpdated(Issue issue) {
        if (listeners != null) {
            for (PurchaseListener pl : listeners) {
                pl.downloadIssue(issue);
            }
        }
    }


    /**
     * The event listener is told first to start the reader, then each purchase listener receives
     * readIssue for the same issue.
     */
    public void openReader(final IssueKiosk issue) {
        if (eventListener != null) {
            eventListener.readerShouldStart(issue);
        }
        if (listeners != null) {
            for (PurchaseListener pl : listeners) {
                pl.readIssue(issue);
            }
        }
    }

    /**
     * With null extras this is exactly openReader. Otherwise the event listener gets the
     * two-argument readerShouldStart, and purchase listeners still get readIssue without the
     * extras.
     */
    public void openReaderWithExtras(final IssueKiosk issue, Map<String, Object> extras) {
        if (extras != null) {
            if (eventListener != null) {
                eventListener.readerShouldStart(issue, extras);
            }
            if (listeners != null) {
                for (PurchaseListener pl : listeners) {
                    pl.readIssue(issue);
                }
            }
        } else {
            openReader(issue);
        }
    }

    /**
     * Sends removeIssue to purchase listeners. It is called when the user deletes an issue's data.
     */
    private void notifyIssueCompleted(Issue issue) {
        if (listeners != null) {
            for (PurchaseListener pl : listeners) {
                pl.removeIssue(issue);
            }
        }
    }

    /**
     * Sends validateIssueOrder with the purchase's order id when a purchase completes and its
     * download is about to start.
     */
    private void notifyIssueDownloadStarted(Issue issue, String orderTID) {
        if (listeners != null) {
            for (PurchaseListener pl : listeners) {
                pl.validateIssueOrder(issue, orderTID);
            }
        }
    }

    /**
     * Sends cancelIssueOrder with the order id. It runs first in handlePurchaseFailure.
     */
    private void notifyIssueFailed(Issue issue, String orderTID) {
        if (listeners != null) {
            for (PurchaseListener pl : listeners) {
                pl.cancelIssueOrder(issue, orderTID);
            }
        }
    }

    /**
     * Forwards a purchased product and its order id to each purchase listener as
     * validateSubscription.
     */
    public void notifyProductPurchased(Product product, String orderTID) {
        if (listeners != null) {
            for (PurchaseListener pl : listeners) {
                pl.validateSubscription(product, orderTID);
            }
        }
    }

    /**
     * Forwards an order id and its error to each purchase listener as cancelSubscription.
     */
    public void notifyError(String orderTID, ConnectionError error) {
        if (listeners != null) {
            for (PurchaseListener pl : listeners) {
                pl.cancelSubscription(orderTID, error);
            }
        }
    }

    /**
     * Sends showMessage to the purchase listeners. onSubscriptionsUpdated passes an empty message.
     */
    private void notifySubscriptionsUpdated(String message) {
        if (listeners != null) {
            for (PurchaseListener pl : listeners) {
                pl.showMessage(message);
            }
        }
    }


	/**
	 * handles error by dispatching the error to the listeners
	 * @param error
	 */
	private void handleError(final ConnectionError error) {
		// Errors go only to the event listener, never to the purchase listeners. With no event
		// listener set, the error is dropped.
		if (eventListener != null) {
			eventListener.onErrorKioskKitHappened(error);
		}
	}
	
	/**
	 * handles a content change by forwarding event to listeners
	 */
	public void notifyContentChanged() {
		// Every state change on the issues funnels through here, so the UI redraws only when this
		// is called.
		if (eventListener != null) {
			eventListener.onKioskContentChanged();
		}
	}
	
	/**
	 * The controller is obtained in the constructor. The error branch runs only when none is held
	 * and no issues are loaded, and in that case a NoIssuesError is reported.
	 */
	public void connectKiosk() {
		if (kioskKitController != null) {
			kioskKitController.connect();
        } else {
            if (allIssues.size() == 0) {
                this.handleError(ConnectionErrorFactory.getInstance(appContext).getError(ConnectionErrorType.NoIssuesError));
            }
        }
	}
	
	public boolean isKitInitialized() {
		return initialized;
	}

    /**
     * Used by getInstance to decide whether the shared instance must be rebuilt.
     */
    private boolean hasContext() {
        return this.appContext != null;
    }
    
    /**
     * Registers this object for download callbacks. startIssueDownload also adds it before each
     * new download.
     */
    public void registerDownloadListener() {
        ZaveDownloadManager.getInstance(appContext).addListener(this);
    }
    
	public void requestTitles() {
		this.kioskKitController.requestAllTitles();
	}
	
	/**
	 * Wraps each controller Issue in a new IssueKiosk. Download flags and kind on the previous
	 * wrappers are not carried over, which is why loadIssues copies the kind and rebinds task
	 * states.
	 */
	public List<IssueKiosk> loadIssueKiosks(final KioskKitController controller) {
		List<IssueKiosk> result = new ArrayList<IssueKiosk>();
		for (Issue issue : controller.getAllIssues()) {
			IssueKiosk kioskIssue = new IssueKiosk(issue);
			result.add(kioskIssue);
		}
		return result;
	}
	
	/**
	 * The start time is taken after bindTaskStates, so the logged duration covers only the
	 * content-change notification.
	 */
	public void bindAllTasks() {
		bindTaskStates(allIssues);
		long start = SystemClock.uptimeMillis();
		notifyContentChanged();
		Log.e("KioskController", "bindAllTasks : " + (SystemClock.uptimeMillis() - start) + "ms");
	}
	
	/**
	 * Derives each issue's download flags from the download manager rather than trusting the
	 * wrapper. isDownloaded and isReadable are refreshed first, whatever the task state.
	 */
	public void bindTaskStates(List<IssueKiosk> newList) {
		final ZaveDownloadManager myDownloadManager = ZaveDownloadManager.getInstance(appContext);
		for (IssueKiosk issue : newList) {
			final String issueId = issue.getId();
			issue.setIsDownloaded(myDownloadManager.isDownloaded(issue.getId()));
			issue.setIsReadable(myDownloadManager.isFirstPartDownloaded(issue.getId()));

			// Looks for a full download task first, then for a preview task under id + "-preview".
			// Example for issue "42": a task under "42" means not a preview and progress keyed
			// "42"; with none there but one under "42-preview", it is a preview and progress is
			// keyed "42-preview".
			Task<?, ?, ?> aTask = myDownloadManager.getTaskFromIssueId(issueId);
			boolean isPreview = false;
			if (aTask == null) {
				aTask = myDownloadManager.getTaskFromIssueId(issue.getId() + "-preview");
				isPreview = true;
			}

			if (aTask != null) {
				issue.setDownloadStarted(true);
				issue.setDownloading(true);
				issue.setDownloadCancelling(false);
				issue.setDownloadingPreview(isPreview);
				int globalProgress = myDownloadManager.getGlobalProgress(isPreview ? issue.getId() + previewSuffix : issue.getId());
				// The manager reports -1 for unknown progress, and it is clamped to 0 for display.
				if (globalProgress == -1) {
					globalProgress = 0;
				}
				issue.setGlobalDownloadProgress(globalProgress);
				
				// First-part progress is always read under the plain id, even for a preview task.
				int firstPartProgress = myDownloadManager.getFirstPartProgress(issue.getId());
				if (firstPartProgress == -1) {
					firstPartProgress = 0;
				}
				issue.setFirstPartDownloadProgress(firstPartProgress);
			} else {
				// With previewSuffix still "-preview", this repeats the lookup that already
				// failed, so the reset branch below is the one taken.
				String previewIssueId = issue.getId() + KioskIssueManager.previewSuffix;
				aTask = myDownloadManager.getTaskFromIssueId(previewIssueId);
				
				if (aTask != null) {
					issue.setDownloadStarted(true);
					issue.setDownloading(true);
					issue.setDownloadCancelling(false);
					issue.setDownloadingPreview(true);
					int globalProgress = myDownloadManager.getGlobalProgress(previewIssueId);
					if (globalProgress != -1) {
						issue.setGlobalDownloadProgress(globalProgress);
					} else {
						issue.setGlobalDownloadProgress(0);
					}
				} else {
					// No task exists for either id, so all in-progress flags and the progress bar
					// are reset.
					issue.setDownloadStarted(false);
					issue.setDownloading(false);
					issue.setDownloadCancelling(false);
					issue.setDownloadingPreview(false);
					issue.setGlobalDownloadProgress(0);
				}
			}
		}
    }
	
	public boolean hasIssues() {
		return allIssues.size() != 0;
	}
	
	public boolean isLinked() {
		return kioskKitController.isLinked();
	}


	/**
	 * Called once the background load has replaced the shared lists.
	 */
	private interface IssueListCallback {
		public void onIssuesLoaded(List<IssueKiosk> issues);
	}
	
	/**
	 * Asynchronously loads Issues and sorts them into acquired and available lists.
	 */
	private void loadIssues(final IssueListCallback callback) {
		// The anonymous task's own lists collect results in the background. The shared lists are
		// written only in onPostExecute, so readers of allIssues never see a half-built list.
		new BaseAsyncTask<Void, Void, Boolean>() {
			List<IssueKiosk> acquired = new ArrayList<IssueKiosk>();
			List<IssueKiosk> available = new ArrayList<IssueKiosk>();
			List<IssueKiosk> issues = new ArrayList<IssueKiosk>();
			
			@Override
			protected Boolean doInBackground(Void... params) {
		    	long start = SystemClock.uptimeMillis();
		    	// The snapshot is read only for its emptiness check, and newIssues stays true, so
		    	// every call reloads the whole list from the controller.
		    	List<IssueKiosk> copy = new ArrayList<IssueKiosk>(allIssues);
		    	boolean newIssues = true;
		    	if (copy.isEmpty()) {
		    	} else {
		    		// TODO add comparison mechanism...
		    	}
		    	
		    	if (newIssues) {
			    	List<IssueKiosk> aIssueKiosks = loadIssueKiosks(kioskKitController);
			    	// acquired, available, all
			    	issues.addAll(aIssueKiosks);

			    	// calculate categories
			    	for (IssueKiosk aIssue : issues) {
			    		// The two checks are independent: an issue that is both available and
			    		// acquired goes into both lists.
			    		if (aIssue.isAvailable()) {
			    			available.add(aIssue);
			    		}
			    		if (aIssue.isAcquired()) {
			    			acquired.add(aIssue);
			    		}
			    	}
			    	Log.e("KioskController", "getIssues from DB : " + (SystemClock.uptimeMillis() - start) + "ms");
			    	// The Boolean returned here is not read by onPostExecute.
			    	return null;
		    	}
		    	return null;
			}
			
			@Override
			protected void onPostExecute(Boolean issuesFound) {
				super.onPostExecute(issuesFound);
				// The issues were read in the background: a kind set meanwhile by startIssueDownload
				// is kept, and any download task in progress (even one queued meanwhile) is rebound.
				for (IssueKiosk aIssue : issues) {
					// findIssue still searches the old allIssues at this point, because the
					// replacement happens only after this loop.
					IssueKiosk shown = findIssue(aIssue.getId());
					if (aIssue.getKind() == null && shown != null) aIssue.setKind(shown.getKind());
				}
				// States are bound before the lists are published, so listeners notified by the
				// callback see current download flags.
				bindTaskStates(issues);
				// clear plus addAll keeps each list object the same, so lists already handed out
				// by getAcquiredIssues and getAvailableIssues stay current.
				allIssues.clear();
				allIssues.addAll(issues);
				
				availableIssues.clear();
				availableIssues.addAll(available);
				
				acquiredIssues.clear();
				acquiredIssues.addAll(acquired);
				
				if (callback != null) {
					callback.onIssuesLoaded(issues);
				}
			};
		}.submit();
	}

	/**
	 * Linear scan without an early exit, so with duplicate ids the last match wins. It returns
	 * null when nothing matches. id must not be null, because contentEquals throws on a null
	 * argument.
	 */
	public IssueKiosk findIssue(final String id) {
    	IssueKiosk foundIssue = null;
    	for (IssueKiosk f : allIssues) {
    		if (f.getId().contentEquals(id)) {
    			foundIssue = f;
    		}
    	}
    	return foundIssue;
    }
	
	/**
	 * Touches stay locked until startIssueDownload finishes, the source request reports an error
	 * or the update prompt shows.
	 */
	public void downloadIssue(final IssueKiosk issue) {
		// ignore any touches on UI, this should be unlocked when the issue has been downloaded.
		TouchLocker2.getInstance().lock();

		// Marks the issue as started but not yet downloading, with both progress values at zero,
		// so the UI shows a pending state until the source request answers.
		final String issueId = issue.getId();
		
		issue.setDownloadStarted(true);
		issue.setDownloading(false);
		issue.setIsExtracting(false);
		issue.setGlobalDownloadProgress(0);
		issue.setFirstPartDownloadProgress(0);

		notifyContentChanged();

		// this is used to generate the source used in the preference store for update mechanism
		kioskKitController.requestSourceForIssue(issueId, null, new SourceIssueListener() {
			
			@Override
			public void onIssueSourceFinished(String idIssue, String sourceUrl, String sourceHash, String kind, ConnectionError error, List<ZavePart> zaveParts) {
				
				/**
				 * If the request had no error and the previously saved source is different, the
				 * issue has been updated, so we display a dialog to confirm the update.
				 * Otherwise, we launch the download unless an error was encountered.
				 */
				String previousSource = KioskPreferences.getPreference(appContext, idIssue);
				// An error is reported whatever the stored source. Otherwise a null stored source
				// (never started) or an equal one (same version) lets the download proceed, and a
				// different one (new version) releases the lock and asks the user first.
				if (error.getType() != ConnectionErrorType.NoError || previousSource == null || sourceHash.equals(previousSource)) {
					// The parts are set before startIssueDownload because that method passes
					// getIssueParts to the download manager. The issue is looked up by id here, so
					// this is the wrapper in allIssues, not necessarily the object passed in.
					if (error.getType() == ConnectionErrorType.NoError) {
						final IssueKiosk issue = findIssue(idIssue);
						issue.setIssueParts(zaveParts);
						startIssueDownload(sourceUrl, idIssue, sourceHash, kind);
						// Called after the download has started. Only the first kind seen for an
						// id is kept.
						rememberIssueKind(idIssue, kind);
					} else {
						// On a source error the pending flag set above is cleared again on the
						// object passed in, and the error goes to the event listener.
						TouchLocker2.getInstance().unlock();
						issue.setDownloadStarted(false);
						notifyContentChanged();
						handleError(error);
					}
				} else {
					// The stored hash is left unchanged here. If the user confirms,
					// startIssueDownload writes the new hash.
					TouchLocker2.getInstance().unlock();
					issue.setDownloadStarted(false);
					notifyContentChanged();
					promptUpdate(sourceUrl, idIssue, sourceHash, kind);
				}



			}
		});
	}

	/**
	 * Nothing happens when the question dialog is dismissed.
	 */
	@Override
	public void dialogCancelled(Object data) {

	}

	/**
	 * Used when this object is itself the dialog listener. A confirmed answer runs the Runnable
	 * passed as data, and any other data is ignored.
	 */
	@Override
	public void dialogResponse(boolean valid, Object data) {
		if (valid && data instanceof Runnable) {
			Runnable r = (Runnable)data;
            r.run();
		}
	}
	
	/**
	 * Storing the hash first means a later source check that returns the same hash proceeds
	 * straight to download without a prompt. A null or empty hash leaves the previous value in
	 * place.
	 */
	protected void startIssueDownload(String sourceUrl, final String idIssue, final String sourceHash, String kind) {

		if (!TextUtils.isEmpty(sourceHash)) {
			KioskPreferences.putPreference(appContext, idIssue, sourceHash);
		}
		
		// A non-null kind is written onto the wrapper and saved through the controller, so the
		// next loadIssues keeps it.
		IssueKiosk issue = findIssue(idIssue);
		if (issue != null) {
			if (kind != null) {
				issue.setKind(kind);	
				kioskKitController.saveIssue(issue);
			}
		}

        // Only a kind equal to "MULTI_PART", ignoring case, selects MULTIPART. A null kind or any
        // other value gives SINGLEPART.
        ZaveType eZaveType = ZaveType.SINGLEPART;
        if (kind != null && kind.equalsIgnoreCase("MULTI_PART"))
            eZaveType = ZaveType.MULTIPART;

		final ZaveDownloadManager myDownloadManager = ZaveDownloadManager.getInstance(appContext);
		// If the manager already reports the issue as fully downloaded, no task is created.
		if (!myDownloadManager.isDownloaded(idIssue)) {
			IssueKiosk currentIssue = findIssue(idIssue);
			if (currentIssue != null) {
				currentIssue.setDownloadStarted(true);
				currentIssue.setDownloading(false);

				// Progress values are copied as the manager returns them, without the -1-to-0
				// clamp that bindTaskStates applies.
				currentIssue.setGlobalDownloadProgress(myDownloadManager.getGlobalProgress(idIssue));
				currentIssue.setFirstPartDownloadProgress(myDownloadManager.getFirstPartProgress(idIssue));
			}

            notifyContentChanged();

            myDownloadManager.addListener(this);

            TaskInfo taskInfo = createTaskInfo(issue);

            final String destPath = myDownloadManager.getFinalDestPath(idIssue);
            // Only single-part downloads get a ReaderFactoryTask that runs after the archive
            // download. Multi-part downloads pass null.
            ReaderFactoryTask finalTask = null;
            if (eZaveType == ZaveType.SINGLEPART)
                finalTask = new ReaderFactoryTask(appContext, destPath, sourceHash, idIssue, taskInfo);
            myDownloadManager.getZave(appContext, idIssue, sourceUrl, taskInfo, eZaveType, null, finalTask, currentIssue.getIssueParts());

            notifyIssueUpdated(currentIssue);

        } else {
            // Even if all files are already downloaded (is.isDownloaded() == true),
            // we need to reset a few values.
            IssueKiosk is = findIssue(idIssue);
            if (is != null) {
                // Already downloaded: the issue is shown complete and readable. This branch sends
                // no content-change notification.
                is.setGlobalDownloadProgress(100);
                is.setFirstPartDownloadProgress(100);
                is.setIsReadable(true);
                is.setDownloadStarted(false);
            }
        }

		// Releases the touch lock at the end of both branches.
		TouchLocker2.getInstance().unlock();
	}

	private TaskInfo createTaskInfo(IssueKiosk issue) {
		IssueTaskInfoFactory factory = new IssueTaskInfoFactory();
        return factory.getTaskInfo(issue, appContext);
	}
	
	
	/**
	 * The deleting flag and a redraw come first. The cache directory is then deleted on a separate
	 * thread, and the state reset is posted back to the shared handler.
	 */
	private void deleteIssueData(final IssueKiosk issue, final Runnable onDeleted) {
		issue.setDeleting(true);

        notifyContentChanged();

		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				FileUtils.deleteDirectory(
						KioskStorage.resolveCacheFile((KioskApplication)appContext.getApplicationContext(), issue.getId()));
				// Runs after the directory is gone, so onDeleted starts only once the old files
				// are removed. promptUpdate relies on this before re-downloading.
				handler.post(new Runnable() {
					@Override
					public void run() {
						issue.setIsReadable(false);
						issue.setRead(false);
						issue.setReadDate(null);
						// Releases the lock taken by removeIssueData or removeIssueDataThen.
						TouchLocker2.getInstance().unlock();
						issue.setDeleting(false);
						notifyContentChanged();
						if (onDeleted != null) {
							onDeleted.run();
						}
					}
				});
			}
		});
		// Priority 4 is one step below Thread.NORM_PRIORITY.
		t.setPriority(4);
		t.start();
	}
	
	/**
	 * Locks touches. The lock is released once the deletion has finished on the handler.
	 */
	public void removeIssueData(final IssueKiosk issue) {
		TouchLocker2.getInstance().lock();
		
		deleteIssueData(issue, (Runnable)null);
	}
	
	/**
	 * Same as removeIssueData, but onDeleted runs after the files are removed and the flags reset.
	 */
	public void removeIssueDataThen(final IssueKiosk issue, final Runnable onDeleted) {
		TouchLocker2.getInstance().lock();
		
		deleteIssueData(issue, onDeleted);
	}
	
	
	/**
	 * Display is left to the event listener. Nothing happens if none is set.
	 */
	@Override
	public void onIssueClicked(final IssueKiosk issue) {
        if (eventListener != null) {
            eventListener.shouldDisplayIssue(issue);
        }
	}
	
	@Override
	public void onReadClicked(final IssueKiosk issue) {
        startDownloadIfConnected(issue, null);
	}

    /**
     * Offline, the reader opens directly. Online, the source request decides between opening the
     * reader, starting a download, or prompting for a new version. A failed request also opens the
     * reader.
     */
    public void startDownloadIfConnected(final IssueKiosk issue, final Map<String, Object> extras) {
        if (Internet.checkInternetConnection(appContext)) {
            TouchLocker2.getInstance().lock();
            kioskKitController.requestSourceForIssue(issue.getId(), null, new SourceIssueListener() {

                @Override
                public void onIssueSourceFinished(final String idIssue, final String sourceUrl, final String sourceHash, final String kind, final ConnectionError error, final List<ZavePart> zaveParts) {
                    // Unlocked first, because downloadIssue locks again on its own.
                    TouchLocker2.getInstance().unlock();
                    // see if  a new version is ready to download
                    if (error.getType() == ConnectionErrorType.NoError) {
                        String previous = KioskPreferences.getPreference(appContext, idIssue);
                        // The hash matches the stored one, or none was stored. The issue's
                        // notification, identified by the issue id as tag and id 0, is cleared.
                        if (previous == null || sourceHash.equals(previous)) {
                            // see if the download is/has started/ed
                            ((NotificationManager)appContext.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(issue.getId(), 0);
                            // A download is started only when the issue is neither downloading nor
                            // downloaded.
                            if (issue.isDownloading() || issue.isDownloaded()) {
                                // download already started or done: nothing to start
                            } else {
                                // download process will be started.
                                downloadIssue(issue);
                            }
                            // Readability is checked immediately after the download request is
                            // issued, so the reader opens only if enough was already present.
                            if (issue.isReadable()) {
                                openReaderWithExtras(issue, extras);
                            }
                        } else {

                            // New version available: parts are set on the wrapper in allIssues
                            // before the prompt, since startIssueDownload passes them to the
                            // manager.
                            final IssueKiosk issue = findIssue(idIssue);
                            issue.setIssueParts(zaveParts);
                            promptUpdate(sourceUrl, idIssue, sourceHash, kind);
                            notifyContentChanged();
                        }
                    } else {
                        ((NotificationManager)appContext.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(issue.getId(), 0);
                        // source request failed: open reader
                        openReaderWithExtras(issue, extras);
                    }
                }
            });
        } else {
            openReaderWithExtras(issue, extras);
        }
    }
	
	
	/**
	 * Flags are cleared at once, while the files are still being deleted in the background.
	 */
	@Override
	public void onDeleteClicked(final IssueKiosk issue) {
		removeIssueData(issue);

		issue.setIsDownloaded(false);
		issue.setIsReadable(false);
		
		notifyIssueCompleted(issue);
	}
	
	/**
	 * Looks up the manager's task id for this issue, then asks for confirmation before cancelling.
	 */
	@Override
	public void onCancelDownloadClicked(final IssueKiosk issue) {
        ZaveDownloadManager myDownloadManager = ZaveDownloadManager.getInstance(appContext);
        long dtid = myDownloadManager.getDownloadTaskIDForIssueID(issue.getId());
		confirmCancelDownload(issue, dtid);
	}
	
	@Override
	public void onDownloadClicked(final IssueKiosk issue) {
		downloadIssue(issue);
	}
	
	/**
	 * Touches stay locked until a purchase callback arrives. An error returned immediately by
	 * buyIssue unlocks and is reported instead.
	 */
	@Override
	public void onBuyClicked(final IssueKiosk issue) {
		TouchLocker2.getInstance().lock();
		ConnectionError error = this.kioskKitController.buyIssue(this.appContext, issue, new KioskKitPurchaseListener() {
			@Override
			public void onPurchaseCompleted(final String orderTID, final String issueId) {
				handlePurchaseCompleted(orderTID, issueId, issue);
			}

			@Override
			public void onPurchaseFailed(final String orderTID, final ConnectionError error, final boolean isSubscription) {
				handlePurchaseFailure(orderTID, error, isSubscription, issue);

			}
		});
		notifyContentChanged();
		if (error.getType() != ConnectionErrorType.NoError) {
			TouchLocker2.getInstance().unlock();
			handleError(error);
		}
	}

	/**
	 * Each id must be in allIssues, since the looked-up wrapper is used without a null check.
	 */
	@Override
	public void canRemoveDataForIssue(List<Issue> toBeDeletedIssues) {
		for (Issue i : toBeDeletedIssues) {
			IssueKiosk issue = findIssue(i.getId());
			removeIssueData(issue);
			issue.setIsDownloaded(false);
			issue.setIsReadable(false);
		}
	}
	
	@Override
	public void onLoginCompleted(KioskKitController controller) {
	}

    /**
     * Static flag set by the first NoConnectionError and cleared only by resetNoConnectionFlag.
     * handleError runs on every login failure either way.
     */
    private static boolean noConnectionReported = false;
	
	@Override
	public void onLoginFailed(KioskKitController controller, ConnectionError error) {
		notifyContentChanged();
        if (error.getType() == ConnectionErrorType.NoConnectionError && !noConnectionReported) {
            noConnectionReported = true;
        } else if (noConnectionReported) {
            if (error.getType() == ConnectionErrorType.NoConnectionError) {
            }
        }

		handleError(error);
	}
	
	/**
	 * A changed catalog reloads the lists, then redraws and releases any touch lock.
	 */
	@Override
	public void onIssueListUpdated(KioskKitController controller) {
		loadIssues(new IssueListCallback() {
			@Override
			public void onIssuesLoaded(List<IssueKiosk> issues) {
				notifyContentChanged();
				TouchLocker2.getInstance().unlock();
			}
		});
	}
	
	@Override
	public void onIssueContentUpdated(KioskKitController controller, Issue issue) {
        // Do nothing
	}
	
	/**
	 * Controller errors release the touch lock before being reported.
	 */
	@Override
	public void onError(KioskKitController controller, ConnectionError error) {
		TouchLocker2.getInstance().unlock();
		handleError(error);
	}



	/**
	 * handles the end of the first part of issue download
	 * @param idIssue
	 * @param needUnzip
	 */
	@Override
	public void onFirstPartCompleted(final String idIssue, final boolean needUnzip) {
		// The first part is enough to read the issue, so it becomes readable here. needUnzip is
		// not read.
		final IssueKiosk currentIssue = findIssue(idIssue);
		if (currentIssue != null) {
			currentIssue.setIsReadable(true);
			notifyContentChanged();
		}
	}
	
	/**
	 * Shared handler on which deleteIssueData posts its completion work.
	 */
	private static final Handler handler = SafeHandler.getInstance().createHandler();
	/**
	 * Throttle state shared by every issue: redraws happen at most once per progressInterval
	 * milliseconds. Example: events at t=0, 1500 and 2100 ms notify at 0 and 2100 only, though
	 * each event still updates the issue's fields.
	 */
	private static long lastProgressTime = 0;
	/**
	 * Interval in milliseconds between progress redraws.
	 */
	private static long progressInterval = 2000;

	@Override
	public void onProgressChanged(final String issueIOFid, final int globalProgress, final int firstPartProgress) {
		final IssueKiosk currentIssue = findIssue(issueIOFid);
		if (currentIssue != null) {
			currentIssue.setDownloadStarted(true);
			currentIssue.setDownloading(true);
			currentIssue.setFirstPartDownloadProgress(firstPartProgress);
			currentIssue.setGlobalDownloadProgress(globalProgress);
			
			// Reaching 100 on the first part also makes the issue readable, just as
			// onFirstPartCompleted does.
			if (firstPartProgress == 100) {
				currentIssue.setIsReadable(true);
			}
			
		}
		long current = System.currentTimeMillis();
		if (current - lastProgressTime > progressInterval) {
			lastProgressTime = current;
			notifyContentChanged();
		}
	}
	
	/**
	 * The stored hash is cleared only when nothing readable was downloaded. A partly readable
	 * issue keeps its version mark, so the next source check does not prompt.
	 */
	@Override
	public void onCanceled(final String id_iof) {
		IssueKiosk issue = findIssue(id_iof);
        if (issue != null) {
            if (!issue.isReadable()) {
                KioskPreferences.putPreference(appContext, issue.getId(), null);
            }
        }
        resetDownloadState(id_iof);
    }
	
	/**
	 * A preview download reports its suffixed id. Example: "42-preview" is not found, split gives
	 * "42", and issue 42 is marked complete. An unknown plain id splits to itself and is looked up
	 * again without success.
	 */
	@Override
	public void onCompleted(final String idIssue) {
		IssueKiosk issue = findIssue(idIssue);
		String originalIssueId = null; // if the PDL downloaded is a preview, then we need the id of th full PDL
		if (issue == null) {
			String [] splitted = idIssue.split(previewSuffix);
			if (splitted.length > 0) {
				originalIssueId = splitted[0];
			}
			if (! TextUtils.isEmpty(originalIssueId)) {
				issue = findIssue(originalIssueId);
			}
		}
    	if (issue != null) {
    		issue.setDownloadStarted(false);
    		issue.setDownloading(false);
    		issue.setDownloadCancelling(false);
    		issue.setDownloadingPreview(false);
    		issue.setFirstPartDownloadProgress(100);
    		issue.setGlobalDownloadProgress(100);
    		issue.setIsDownloaded(true);
    		issue.setIsExtracting(false);
    	}
        notifyContentChanged();
	}
	
	/**
	 * Unlike onCanceled, the stored hash is cleared whatever was downloaded. The next source check
	 * then treats the issue as never started.
	 */
	@Override
	public void onExceptionOccurred(String idIssue, Exception e) {
		IssueKiosk issue = findIssue(idIssue);
		if (issue != null) {
			KioskPreferences.putPreference(appContext, issue.getId(), null);
		}
		
       resetDownloadState(idIssue);
		if (e != null && !(e instanceof CancellationException)) {

		}
	}


    public static void resetNoConnectionFlag() {
        noConnectionReported = false;
    }
	

	/**
	 * The implementation set here must also be an Activity, since handlePurchaseFailure casts it
	 * when restoring an already-bought issue.
	 */
	public interface InfoDialogHandler {
		public void showInfoDialog(int icon, String title, String message, SimpleQuestionListener listener);
	}

    /** Custom handler for info dialogs. **/
	private InfoDialogHandler dialogHandler;
	public void setDialogHandler(InfoDialogHandler dialog) { dialogHandler = dialog; }

    /**
     * With no handler set, the dialog is silently skipped, and so are the update and cancel
     * confirmations that depend on it.
     */
    public void showInfoDialog(int icon, String title, String message, SimpleQuestionListener listener) {
        if (dialogHandler != null) dialogHandler.showInfoDialog(icon, title, message, listener);
    }

	
	/** Shows a dialog asking whether to update the issue to its new version. */
	public void promptUpdate(final String sourceUrl, final String idIssue, final String sourceHash, final String kind) {
		
		final IssueKiosk kiosk = findIssue(idIssue);
		if (kiosk.getKind().equals("MULTI_PART") && !kiosk.isDownloaded()) {
			DialogUtils.showSimpleDialog(appContext, 0, appContext.getString(R.string.afdptek_dialog_title_information), appContext.getString(R.string.afdptek_dialog_text_new_pdl_version), new Runnable() {
				
				@Override
				public void run() {
					removeIssueDataThen(kiosk, new Runnable() {
						@Override
						public void run() {
							
							// we need to download the new version.
							startIssueDownload(sourceUrl, idIssue, sourceHash, kind);
						}
					});
				}
			});
		} else {
			
			showInfoDialog(android.R.drawable.ic_dialog_info, appContext.getString(R.string.afdptek_dialog_title_information), appContext.getString(R.string.a_new_version_is_now_available__would_you_like_to_update_it__), 
					new SimpleQuestionListener() {

						@Override
						public void dialogResponse(boolean validated, Object data) {
							if (validated) {
								removeIssueDataThen(kiosk, new Runnable() {
									@Override
									public void run() {
										
										// we need to download the new version.
										startIssueDownload(sourceUrl, idIssue, sourceHash, kind);

									}
								});
							} else {
								// if the User doesn't want to update, we open the reader and nothing else
								openReader(kiosk);
							}
						}
						
						@Override
						public void dialogCancelled(Object data) {
							// nothing to do
						}
					});
		}
	}
	
	 
	/** Shows a dialog which asks for confirmation before cancelling download. */
	public void confirmCancelDownload(final IssueKiosk kiosk, final long dloadTID) {

		showInfoDialog(android.R.drawable.ic_dialog_alert, appContext.getString(R.string.afdptek_dialog_title_warning), appContext.getString(R.string.afdptek_dialog_text_cancel_download),
				new SimpleQuestionListener() {

					@Override
					public void dialogResponse(boolean validated, Object data) {
						
						if (validated) {
							TasksManagerProxy proxy = TasksManagerProxy.getInstance(appContext);
							proxy.find(dloadTID, new SearchTaskRequestListener() {
								
								@Override
								public void onTaskRequestReturned(final Task<?, ?, ?> task) {
									if (task != null) {
										// cancel download
										task.head().cancel(false);
										
										kiosk.setFirstPartDownloadProgress(0);
										kiosk.setGlobalDownloadProgress(0);
										kiosk.setDownloadCancelling(true);
                                        notifyContentChanged();
									}
								}
							});
						}
						
					}
					
					@Override
					public void dialogCancelled(Object data) {
						// nothing to do 
					}
				});
	}

	
	/**
	 * Stops the download callbacks to this object. Afterward progress and completion no longer
	 * reach the issues until the listener is added again.
	 */
	public void unregisterDownloadListener() {
		ZaveDownloadManager.getInstance(appContext).removeListener(this);
	}

	
	public static interface KioskEventListener {
		public void onErrorKioskKitHappened(ConnectionError error);
		public void onKioskContentChanged();
        public void shouldDisplayIssue(IssueKiosk issue);
        public void readerShouldStart(IssueKiosk issue);
        public void readerShouldStart(IssueKiosk issue, Map<String, Object> extras);
	}

	/**
	 * Single receiver of errors, redraw requests and display or reader requests. A later
	 * setEventListener call replaces it.
	 */
	private KioskEventListener eventListener;
	private Context appContext;

	public void setEventListener(KioskEventListener eventListener) {
		this.eventListener = eventListener;
	}

	/**
	 * Returns the live list that loadIssues refills in place. Callers see later changes without
	 * asking again.
	 */
	public List<IssueKiosk> getAcquiredIssues() {
		return acquiredIssues;
	}

	public List<IssueKiosk> getAvailableIssues() {
		return availableIssues;
	}

	
	/**
	 * Clears the buying flag on every issue the controller returns for the filter and saves each
	 * one. It also releases the touch lock before doing so.
	 */
	public void resetBuyingStates() {
		HashMap<String, Object> filterBuyingState = new HashMap<String, Object>();
		filterBuyingState.put("buuyingState", true);
		
		// get buying states.
		List<Issue> allIssues = this.kioskKitController.getIssues(-1, filterBuyingState);
        TouchLocker2.getInstance().unlock();

		if (!allIssues.isEmpty()) {
			for (Issue i : allIssues) {
				i.setBuying(false);
				this.kioskKitController.saveIssue(i);
			}
		}
	}


	/**
	 * Forwards a subscription change to purchase listeners as an empty message.
	 */
	@Override
	public void onSubscriptionsUpdated() {
		notifySubscriptionsUpdated("");
	}
	
	/**
	 * Every failure releases the buy lock and clears the buying flag. An already-bought issue
	 * locks again while the restore dialog runs over the host activity (the dialog handler) and
	 * unlocks in its callback. User cancels and already-bought subscriptions stay silent,
	 * and other errors are shown only for issue purchases.
	 */
	private void handlePurchaseFailure(final String orderTID, final ConnectionError error, final boolean isSubscription, final Issue issue) {
		// Purchase listeners hear of the failure before the lock and the buying flag are cleared.
		notifyIssueFailed(issue, orderTID);
        TouchLocker2.getInstance().unlock();
        if (issue != null) {
            issue.setBuying(false);
            notifyContentChanged();
        }
		if (error.getType() == ConnectionErrorType.IssueAlreadyBoughtError) {
            TouchLocker2.getInstance().lock();
			RestoreTransactionsDialog.getInstance(appContext).restore(
					(Activity)dialogHandler, 
					appContext.getString(R.string.afdptek_restore_issue_already_bought,
							RestoreTransactionsDialog.getInstance(appContext).getMarketName()), 
					new RestoreTransactionsDialog.RestoreCallback() {
						@Override
						public void onRestoreFinished() {
                            TouchLocker2.getInstance().unlock();
						}
					});
		} else if (error.getType() == ConnectionErrorType.UserCancelNoError
				|| error.getType() == ConnectionErrorType.SubscriptionAlreadyBoughtError) {
			// nothing to do
		} else if (!isSubscription) {
			handleError(error);
		}
	}
	
	/**
	 * A known issue is marked acquired and appended to the acquired list, then its download
	 * starts. An unknown id triggers a reload first.
	 */
	private void handlePurchaseCompleted(final String taskIdentifier, String issueId, Issue product) {
		TouchLocker2.getInstance().unlock();
		IssueKiosk iss = findIssue(issueId);
		if (iss != null) {
			iss.setBuying(false);
			iss.setAcquired(true);
            acquiredIssues.add(iss);
			notifyIssueDownloadStarted(iss, taskIdentifier);
			downloadIssue(iss);
			notifyContentChanged();
		} else {
			// tempIssue is a separate wrapper from the one the reload puts in allIssues.
			// downloadIssue sets its flags on tempIssue, while the source callback looks the
			// reloaded wrapper up by id.
			final IssueKiosk tempIssue = new IssueKiosk(kioskKitController.getIssue(issueId));
			loadIssues(new IssueListCallback() {
				@Override
				public void onIssuesLoaded(List<IssueKiosk> issues) {
					notifyIssueDownloadStarted(tempIssue, taskIdentifier);
					downloadIssue(tempIssue);
					
					notifyContentChanged();
				}
			});
		}
	}


	/**
	 * In-memory only: maps an issue id to the first kind reported for it. getIssueKind returns
	 * "DEFAULT" for ids never recorded or null.
	 */
	private HashMap<String, String> issueKinds = new HashMap<String, String>();

	private void rememberIssueKind(final String issueId, final String kind) {
		if (issueId != null && kind != null) {
			if (!issueKinds.containsKey(issueId)) {
				issueKinds.put(issueId, kind); 
			}
		}
	}
	
	public String getIssueKind(final String issueId) {
		if (issueId != null && issueKinds.containsKey(issueId)) {
			return issueKinds.get(issueId);
		} else {
			return "DEFAULT";
		}
	}

    /**
     * Clears the in-progress flags, zeroes progress and marks the issue not downloaded, then
     * redraws. The readable and preview flags are left as they are.
     */
    private void resetDownloadState(final String idIssue) {
        IssueKiosk issue = findIssue(idIssue);
        if (issue != null) {
            issue.setDownloadStarted(false);
            issue.setDownloading(false);
            issue.setDownloadCancelling(false);
            issue.setGlobalDownloadProgress(0);
            issue.setIsDownloaded(false);
        }
        notifyContentChanged();
    }

}
