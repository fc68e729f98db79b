package com.ralvavan.utils.zave;

import android.content.Context;
import android.text.TextUtils;

import com.ralvavan.tasks.GlobalProgress;
import com.ralvavan.tasks.SimpleProgress;
import com.ralvavan.tasks.Task;
import com.ralvavan.utils.web.DownloadUrlTask;
import com.ralvavan.zip.UnzipTask;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Fetches the further parts of a multipart zave whose first part is unpacked in _destPath. It saves the part list
 * (ZavePartPersistor; without a list it goes on with the saved one), then links after itself, for each part not yet
 * present, the download of its zip (src resolved against the zave URL) into '.zavePart/<id>.zave', its unzip into
 * _destPath, and a step leaving the file '.zavePart/<id>' that marks the part as present. It completes as soon as these
 * tasks are linked, so the first part is readable while the others arrive. The parts share _totalProgress of the chain's
 * progress in proportion to their sizes; the share of the parts already present is credited at once.
 */
public class ZavePartBuilderTask extends Task<Object, SimpleProgress, String>
{
    private Context _context;
    private String _destPath;
    private String _zaveUrl;
    private String _firstDownloadedPart;
    private List<ZavePart> _parts;
    private int _totalProgress = 100;
    
    /** context may be null when the task only answers getCompletionPercent. */
    public ZavePartBuilderTask(Context context, String destPath, String zaveUrl)
    {
        _context = context;
        _destPath = destPath;
        _zaveUrl = zaveUrl;
    }
    
    /** Id of a part already downloaded: it is marked present without being fetched. */
    public void setFirstDownloadedPart(String firstDownloadedPart)
    {
        _firstDownloadedPart = firstDownloadedPart;
    }
    
    public void setParts(List<ZavePart> parts)
    {
        _parts = parts;
    }
    
    /** The share of the chain's progress (out of its GlobalProgress size, 100) that the parts stand for. */
    public void setTotalProgress(int totalProgress)
    {
        _totalProgress = totalProgress;
    }
    
    /** The share of the total progress done by the parts present: 0 when no list was saved, all of it for an empty one. */
    public double getCompletionPercent()
    {
        List<ZavePart> parts = getParts();
        if (parts == null)
        {
            return 0;
        }
        
        double percent = parts.isEmpty() ? _totalProgress : 0;
        for (ZavePart part : parts)
        {
            if (new File(_destPath + File.separator + ZaveDownloadManager.ZAVE_PART_FOLDER, part.getId()).exists())
            {
                percent += share(part, parts);
            }
        }
        return percent;
    }
    
    @Override
    protected String process(Object input) throws Exception
    {
        String partFolder = ZaveDownloadManager.createZavePartFolder(_destPath);
        List<ZavePart> parts = getParts();
        if (parts == null)
        {
            parts = new ArrayList<ZavePart>();
        }
        ZavePartPersistor.saveParts(_destPath, parts);
        
        if (!TextUtils.isEmpty(_firstDownloadedPart))
        {
            new File(partFolder, _firstDownloadedPart).createNewFile();
        }
        
        // linkedTo adds the tasks it links to the GlobalProgress size; the weights here are shares of the size set by the
        // caller, so it is kept.
        GlobalProgress globalProgress = getGlobalProgress();
        int size = globalProgress.size();
        Task<?, ?, ?> next = getLinkedTask();
        Task<?, ?, ?> last = this;
        
        for (ZavePart part : parts)
        {
            final File marker = new File(partFolder, part.getId());
            double share = share(part, parts);
            if (marker.exists())
            {
                globalProgress.addGlobalProgress(share);
                continue;
            }
            
            String zave = marker.getPath() + ".zave";
            DownloadUrlTask download = new DownloadUrlTask(_context, new URL(new URL(_zaveUrl), part.getZavePartSrc()).toString(), zave);
            UnzipTask unzip = new UnzipTask(_context, zave, _destPath, true);
            Task<Object, SimpleProgress, String> markTask = new Task<Object, SimpleProgress, String>()
            {
                @Override
                protected String process(Object input) throws Exception
                {
                    marker.createNewFile();
                    return null;
                }
            };
            download.setProgressWeight(0.9 * share);
            unzip.setProgressWeight(0.1 * share);
            markTask.setProgressWeight(0);
            last = last.linkedTo(download, true).linkedTo(unzip, true).linkedTo(markTask, true);
        }
        
        if (next != null && last != this)
        {
            last.linkedTo(next, true);
        }
        globalProgress.setSize(size);
        
        return _destPath;
    }
    
    private List<ZavePart> getParts()
    {
        return (_parts != null) ? _parts : ZavePartPersistor.getParts(_destPath);
    }
    
    /** The part's share of _totalProgress, by size (by count when no size is known). */
    private double share(ZavePart part, List<ZavePart> parts)
    {
        long size = 0;
        for (ZavePart p : parts)
        {
            size += p.getZavePartSize();
        }
        return (size == 0) ? _totalProgress / (double) parts.size() : part.getZavePartSize() * _totalProgress / (double) size;
    }
}
