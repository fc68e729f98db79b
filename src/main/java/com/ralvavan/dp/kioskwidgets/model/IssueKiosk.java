/*
 * Wraps a kiosk-kit Issue with the client-side state a widget needs to show downloads: flags for
 * downloading, preview downloading, cancelling, deleting, extracting, readable and downloaded,
 * three progress counters, an opaque tag and a list of parts. The copy constructor takes the base
 * issue's catalog fields and then resets this state through init(). Listeners register through
 * addObserver and are called back with this instance by notifyObservers. The setters do not notify
 * on their own, so a change reaches observers only when notifyObservers is called. Custom
 * serialization leaves the observers out of the saved form and writes the state values in a fixed
 * order that readObject reads back.
 */
package com.ralvavan.dp.kioskwidgets.model;

import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.utils.observer.AFIObservable;
import com.ralvavan.utils.observer.AFIObserver;
import com.ralvavan.utils.zave.ZavePart;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class IssueKiosk extends Issue implements AFIObservable, Serializable {

    private boolean downloadStarted;
    private boolean downloading;
    private boolean downloadingPreview;
    private boolean downloadCancelling;
    private boolean deleting;
    private boolean extracting;
    private boolean readable;
    private boolean previewDownloaded;
    private boolean downloaded;
    /**
     * The setters store progress values as given, with no clamping or range check.
     */
    private int firstPartDownloadProgress;
    private int globalDownloadProgress;
    private int previewDownloadProgress;
    /**
     * Opaque value attached by callers; init() resets it to null.
     */
    private Object tag;
    private List<ZavePart> issueParts;
    /**
     * Null until the first addObserver call, and null again after deserialization, because
     * writeObject saves this field as null.
     */
    private List<AFIObserver> observers;

    public IssueKiosk() {
        super();
        init();
    }

    /**
     * Copies the base issue's fields one by one through its getters, so issue must be non-null.
     * Any Issue field not listed here keeps the value super() left it with.
     */
    public IssueKiosk(Issue issue) {
    	super();
    	
        setAvailability(issue.getAvailability());
        setAcquired(issue.isAcquired());
        setAcquirableViaSubscription(issue.isAcquirableViaSubscription());
        setInLibrary(issue.isInLibrary());
        setSku(issue.getSku());
        setBuying(issue.isBuying());
        setDescription(issue.getDescription());
        setId(issue.getId());
        setManifest(issue.getManifest());
        setName(issue.getName());
        setPublicationDate(issue.getPublicationDate());
        setRead(issue.isRead());
        setReadDate(issue.getReadDate());
        setTest(issue.isTest());
        setTitle(issue.getTitle());
        setType(issue.getType());
        setVersion(issue.getVersion());
        setMetaData(issue.getMetaData());
        setKind(issue.getKind());
        setPrice(issue.getPrice());
        setNumber(issue.getNumber());
        
        setCoverId(issue.getCoverId());
        setCoverIds(issue.getCoverIdsDatas());
        
        setThumbnailId(issue.getThumbnailId());
        setThumbnailIds(issue.getThumbnailIdsDatas());
        
        setPreviewId(issue.getPreviewId());
        setPreviewIds(issue.getPreviewIdsDatas());
        
        setSummaryId(issue.getSummaryId());
        setSummaryIds(issue.getSummaryIdsDatas());
        // Runs after the copied fields are set, so only the local download state is reset and the
        // catalog data stays.
        init();
    }

    protected void init() {
        downloadStarted = false;
        downloading = false;
        downloadCancelling = false;
        deleting = false;
        readable = false;
        previewDownloaded = false;
        downloaded = false;
        extracting = false;
        globalDownloadProgress = 0;
        firstPartDownloadProgress = 0;
        previewDownloadProgress = 0;
        setTag(null);
    }

    public int getGlobalDownloadProgress() {
        return globalDownloadProgress;
    }

    public void setGlobalDownloadProgress(int progress) {
        globalDownloadProgress = progress;
    }

    public int getFirstPartDownloadProgress() {
        return firstPartDownloadProgress;
    }
    
    public void setFirstPartDownloadProgress(int progress) {
        firstPartDownloadProgress = progress;
    }

    public int getPreviewDownloadProgress() {
        return previewDownloadProgress;
    }

    public void setPreviewDownloadProgress(int progress) {
        previewDownloadProgress = progress;
    }

    public void setDownloadCancelling(boolean downloadCancelling) {
        this.downloadCancelling = downloadCancelling;
    }

    public boolean isDownloadCancelling() {
        return (this.downloadCancelling);
    }

    public void setIsReadable(boolean isReadable) {
        readable = isReadable;
    }

    public boolean isReadable() {
        return (readable);
    }

    public void setPreviewDownloaded(boolean isPreviewDownloaded) {
        previewDownloaded = isPreviewDownloaded;
    }

    public boolean isPreviewDownloaded() {
        return (previewDownloaded);
    }

    public void setDownloadingPreview(boolean downloadingPreview) {
        this.downloadingPreview = downloadingPreview;
    }

    public boolean isDownloadingPreview() {
        return (downloadingPreview);
    }

    public void setDeleting(boolean isDeleting) {
        deleting = isDeleting;
    }

    public boolean isDeleting() {
        return (deleting);
    }
    
    public void setDownloading(boolean isDownloading) {
        this.downloading = isDownloading;
    }

    public boolean isDownloading() {
        return (this.downloading);
    }

    public void setDownloadStarted(boolean downloadStarted) {
        this.downloadStarted = downloadStarted;
    }
    
    public boolean isDownloadStarted() {
        return (downloadStarted);
    }

    public Object getTag() {
        return tag;
    }
    
    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void setIsDownloaded(boolean isDownloaded) {
        downloaded = isDownloaded;
    }

    public boolean isDownloaded() {
        return (downloaded);
    }

    public void setIsExtracting(boolean isExtracting) {
        extracting = isExtracting;
    }
    
    public boolean isExtracting() {
        return (this.extracting);
    }
    
    /**
     * Nulls the observer list around defaultWriteObject so the listeners are not written. The
     * finally block puts the list back even when the write throws.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        // Observers are runtime listeners and are not part of the saved state.
        List<AFIObserver> savedObservers = observers;
        observers = null;
        try {
            out.defaultWriteObject();
        } finally {
            observers = savedObservers;
        }
        // These values follow the default data in a fixed order: eight booleans, three ints, then
        // readable. readObject must read them in exactly this order, so a new value has to be
        // appended at the same position on both sides.
        out.writeBoolean(downloadStarted);
        out.writeBoolean(downloading);
        out.writeBoolean(extracting);
        out.writeBoolean(downloaded);
        out.writeBoolean(downloadingPreview);
        out.writeBoolean(previewDownloaded);
        out.writeBoolean(downloadCancelling);
        out.writeBoolean(deleting);
        out.writeInt(firstPartDownloadProgress);
        out.writeInt(globalDownloadProgress);
        out.writeInt(previewDownloadProgress);
        out.writeBoolean(readable);
    }

    /**
     * Mirrors writeObject's order. The observers field comes back null, so observers must register
     * again after loading.
     */
    private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
        in.defaultReadObject();
        downloadStarted = in.readBoolean();
        downloading = in.readBoolean();
        extracting = in.readBoolean();
        downloaded = in.readBoolean();
        downloadingPreview = in.readBoolean();
        previewDownloaded = in.readBoolean();
        downloadCancelling = in.readBoolean();
        deleting = in.readBoolean();
        firstPartDownloadProgress = in.readInt();
        globalDownloadProgress = in.readInt();
        previewDownloadProgress = in.readInt();
        readable = in.readBoolean();
    }
    
    @Override
    public String toString() {
        // Uses only the id and name, for example "…IssueKiosk[id=42, name=May]", so two instances
        // with equal ids print the same.
        return getClass().getName() + "[id=" + super.getId() + ", name=" + super.getName() + "]";
    }
    
    /**
     * Creates the list on first use. Duplicates are not checked, so an observer added twice is
     * called twice per notification.
     */
    @Override
    public void addObserver(AFIObserver observer) {
        if (observers == null)
            observers = new ArrayList<AFIObserver>();
        
        synchronized (observers) {
            observers.add(observer);
        }
    }

    /**
     * Does nothing when no observer was ever added. ArrayList.remove drops only the first matching
     * entry.
     */
    @Override
    public void removeObserver(AFIObserver observer) {
        if (observers != null)
            synchronized (observers) {
                observers.remove(observer);
            }
    }

    /**
     * Copies the list while holding the lock and then calls each observer on the copy without the
     * lock. An observer can therefore add or remove observers inside updateModel without a
     * ConcurrentModificationException and without blocking other threads on the lock.
     */
    @Override
    public void notifyObservers() {
        if (observers != null) {
            List<AFIObserver> snapshot;
            synchronized (observers) {
                snapshot = new ArrayList<AFIObserver>(observers);
            }
            for (AFIObserver observer : snapshot)
                observer.updateModel(this);
        }
    }
    
    /**
     * Returns the live list, which may be null. Changes made through it skip the synchronization
     * used by the observer methods.
     */
    public List<AFIObserver> getObservers() {
        return (observers);
    }

    public List<ZavePart> getIssueParts() {
        return issueParts;
    }

    public void setIssueParts(List<ZavePart> issueParts) {
        this.issueParts = issueParts;
    }
}
