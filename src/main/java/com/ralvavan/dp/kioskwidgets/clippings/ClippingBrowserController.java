/*
 * Keeps the clipping library for one storage folder: a tree of ClippingDirectory and ClippingClip
 * objects rooted at mainDirectory, saved through ClippingDAO and mirrored by the files on disk.
 * Instances exist only through the static getControlerFormPath factories, which reuse the
 * controller already registered for a path or build one that reads the saved tree and registers
 * itself. Each create, move, rename and remove changes the disk, the in-memory tree and the saved
 * data. Most of them end with refreshDataPersistance, which rewrites the main directory's whole
 * file list. The create methods also set lastClip, and destroyControler or saveAndDestroyControler
 * save once more and drop the instance from the registry.
 */
package com.ralvavan.dp.kioskwidgets.clippings;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import com.ralvavan.events.DispatchListenersManager;
import com.ralvavan.utils.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class ClippingBrowserController implements OnClippingActionListener
{

    /**
     * Built once when the class loads, for example "<external storage>/Clips". It is both the
     * default path and the registry key for the one-argument factory.
     */
    public static final String DEFAULT_CLIPPING_PATH = Environment.getExternalStorageDirectory() + File.separator + "Clips";

    /**
     * Registry of live controllers keyed by their clipping path, so every caller asking for the
     * same path shares one tree. The constructor adds entries, and the destroy methods remove
     * them.
     */
    public static final Map<String, ClippingBrowserController> _browserControlerByPath = new HashMap<String, ClippingBrowserController>();
    /**
     * The parent of the all folders and clips
     */
    ClippingDirectory mainDirectory;

    public String _clippingPath = DEFAULT_CLIPPING_PATH;

    /**
     * This initializer only holds for the default path; the constructor recomputes it from the
     * real path.
     */
    public String _thumbnailsPath = _clippingPath + File.separator + ".thumbClips";

    private SharedPreferences preferences;

    Context context;

    /**
     * Set only after a createClip succeeds all the way through, so a failed save leaves the
     * previous clip here.
     */
    ClippingClip lastClip;

    /**
     * The order matters: paths and preferences are set before the main directory is built and
     * filled from saved data, and the listener and registry entry come last. Without the
     * recomputed thumbnail path, clips of a non-default folder would put their thumbnails under
     * the default folder.
     */
    private ClippingBrowserController(Context context, String path)
    {
        this.context = context;
        _clippingPath = path;
        _thumbnailsPath = _clippingPath + File.separator + ".thumbClips";
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        mainDirectory = new ClippingDirectory(_clippingPath);
        mainDirectory.setMainDirectory(true);
        parseDirectory(mainDirectory);

        initListener();
        _browserControlerByPath.put(_clippingPath, this);
    }

    protected void initListener()
    {
        DispatchListenersManager.getInstance().addListener(OnClippingActionListener.class, this);
    }

    /**
     * Replaces the directory's children with whatever ClippingDAO has saved under that directory's
     * path.
     */
    public void parseDirectory(ClippingDirectory cDirectory)
    {
        cDirectory.setFiles(ClippingDAO.readPersistance(context, cDirectory.getFilePath()));
    }

    @Override
    public void addFile(ClippingFile addedFile, ClippingDirectory targetDirectory, boolean isPersistanceEnabled)
    {
        if (isPersistanceEnabled)
        {
            ClippingDAO.saveFile(context, addedFile, targetDirectory.getFilePath());
        }

        targetDirectory.addFile(addedFile);
    }

    @Override
    public void removeFile(ClippingFile clipToDelete, ClippingDirectory parentDirectory, boolean isPersistanceEnabled)
    {
        // The sequence is saved-data removal, then disk deletion, then the tree, then a full
        // rewrite of the main directory's list. That rewrite runs whether or not
        // isPersistanceEnabled is set.
        if (isPersistanceEnabled)
        {
            ClippingDAO.removeFile(context, clipToDelete, parentDirectory.getFilePath());
        }

        File fileToDelete = new File(clipToDelete.getFilePath());
        // A path that no longer exists on disk skips both branches, but the entry still leaves the
        // tree and the saved data.
        if (fileToDelete.exists() && !fileToDelete.isDirectory())
        {
            // this is a file
            fileToDelete.delete();
        }
        else if (fileToDelete.exists())
        {
            // this is a folder, delete it recursively
            FileUtils.deleteDirectory(fileToDelete.getAbsolutePath());
        }
        parentDirectory.removeFile(clipToDelete);
        refreshDataPersistance();
    }

    @Override
    public void moveFileTo(ClippingFile clipToSwap, ClippingDirectory oldParentDirectory, ClippingDirectory newParentDirectory)
    {
        File oldFile = new File(clipToSwap.getFilePath());
        // A clip of the same name in the target is not overwritten: this one stays where it was, as
        // renameFileTo does with a taken name.
        if (new File(newParentDirectory.getFilePath(), oldFile.getName()).exists())
        {
            // Returns before anything is copied or changed in the model.
            return;
        }

        moveFileInBackground(oldParentDirectory.getFilePath(), oldFile.getName(), newParentDirectory.getFilePath());
        // The model and the clip path change at once while the copy still runs, so right after
        // this returns the file may not yet exist at the new path.
        clipToSwap.setFilePath(newParentDirectory.getFilePath() + File.separator + oldFile.getName());
        oldParentDirectory.removeFile(clipToSwap);
        newParentDirectory.addFile(clipToSwap);
        refreshDataPersistance();

    }

    /**
     * Copies the file on a new thread and deletes the original only once the copy and both closes
     * succeed. On any exception the message is logged and the source stays in place.
     */
    private void moveFileInBackground(final String oldFilePath, final String fileName, final String newFilePath)
    {
        Thread thread = new Thread(new Runnable()
        {

            @Override
            public void run()
            {
                InputStream in = null;
                OutputStream out = null;
                try
                {

                    File inputFilePath = new File(newFilePath);
                    // Creates the target folder chain first, because FileOutputStream fails on a
                    // missing parent.
                    if (!inputFilePath.exists())
                    {
                        inputFilePath.mkdirs();
                    }
                    in = new FileInputStream(oldFilePath + File.separator + fileName);
                    out = new FileOutputStream(newFilePath + File.separator + fileName);

                    // Transfer bytes from in to out
                    byte[] buf = new byte[1024];
                    int len;
                    // Copies in 1024-byte chunks until read returns -1 at end of file, so a
                    // 2500-byte clip takes three writes: 1024, 1024 and 452.
                    while ((len = in.read(buf)) != -1)
                    {
                        out.write(buf, 0, len);
                    }
                    in.close();
                    // write the output file
                    out.flush();
                    out.close();

                    File fileToDelete = new File(oldFilePath + File.separator + fileName);
                    fileToDelete.delete();
                }
                catch (FileNotFoundException e)
                {

                    Log.e("tag", e.getMessage());
                }
                catch (Exception e)
                {

                    Log.e("tag", e.getMessage());
                }
                finally
                {
                    // Closes the streams even when the copy failed partway. closeQuietly ignores
                    // streams that are null or already closed.
                    IOUtils.closeQuietly(in);
                    IOUtils.closeQuietly(out);
                }

            }
        });
        thread.start();

    }

    /**
     * Counter kept in the default shared preferences under "clippingNumber", which starts at -1,
     * so the first call returns 0. A stored 4 becomes 5, is written back with commit and is
     * returned, which keeps clip file names from repeating across restarts.
     */
    public int getAndSetClippingNum()
    {
        int clippingCount = preferences.getInt("clippingNumber", -1);
        clippingCount++;
        SharedPreferences.Editor edit = preferences.edit();
        edit.putInt("clippingNumber", clippingCount);
        edit.commit();
        return clippingCount;
    }

    /**
     * Same scheme as getAndSetClippingNum under the separate "directoryNumber" key, starting at 0
     * on first use.
     */
    public int getAndSetDirectoryNum()
    {
        int directoryNum = preferences.getInt("directoryNumber", -1);
        directoryNum++;
        SharedPreferences.Editor edit = preferences.edit();
        edit.putInt("directoryNumber", directoryNum);
        edit.commit();
        return directoryNum;
    }

    /**
     * Saves a new clip for the bitmap into the main directory. It writes a half-size JPEG
     * thumbnail to the thumbnail folder, then the full JPEG, then the saved entry, then the model
     * entry. Both JPEGs use quality 90. Any exception is logged and stops the steps that follow,
     * so a failure can leave files on disk with no entry.
     */
    @Override
    public void createClip(Bitmap bitmap)
    {
        File file;
        String imagePath;
        File thumbFile;
        String thumbPath;
        ClippingClip clip;

        Bitmap resizedBitmap;

        try
        {
            int clippNum = getAndSetClippingNum();
            // Integer halving, so an 801x601 bitmap gives a 400x300 thumbnail; the last argument
            // turns off filtering.
            resizedBitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / 2, bitmap.getHeight() / 2, false);

            // saving the thumbnails
            createThumbnailsDirectory();

            // The number comes from getAndSetClippingNum, so clip 5 gets "clipthumb5.jpg" here and
            // "clipping-5.jpg" as its image.
            thumbFile = new File(_thumbnailsPath, "clipthumb" + clippNum + ".jpg");
            FileOutputStream thumbOut = new FileOutputStream(thumbFile);

            resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, thumbOut);

            IOUtils.closeQuietly(thumbOut);

            // saving the original file
            imagePath = "clipping" + "-" + clippNum + ".jpg";

            file = new File(mainDirectory.getFilePath(), imagePath);

            FileOutputStream outputStreamWriter = new FileOutputStream(file);

            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStreamWriter);
            IOUtils.closeQuietly(outputStreamWriter);

            clip = new ClippingClip(file);

            thumbPath = thumbFile.getAbsolutePath();
            clip.setThumbnailPath(thumbPath);
            clip.setFileName("clipping" + "-" + clippNum);
            // The entry is saved under the main directory's path before it is added to the model,
            // matching addFile with persistence on.
            ClippingDAO.saveFile(context, clip, mainDirectory.getFilePath());
            mainDirectory.addFile(clip);

            lastClip = clip;
        }
        catch (Exception e)
        {
            Log.d("ClippingActivity", "Error while saving snapshot: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Registers an image already stored at destinationFile and only writes its thumbnail. The clip
     * takes its name from the file's base name and goes into the main directory.
     */
    @Override
    public void createClip(File destinationFile, Bitmap bitmap)
    {

        File thumbFile;
        ClippingClip clip;

        Bitmap resizedBitmap;

        try
        {
            resizedBitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / 2, bitmap.getHeight() / 2, false);

            // saving the thumbnails
            createThumbnailsDirectory();

            // The thumbnail sits next to the image with "clipthumb" prefixed to the full name, so
            // "/x/page.jpg" gets "/x/clipthumbpage.jpg".
            thumbFile = new File(destinationFile.getParent(), "clipthumb" + destinationFile.getName());
            FileOutputStream thumbOut = new FileOutputStream(thumbFile);

            resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, thumbOut);

            IOUtils.closeQuietly(thumbOut);

            clip = new ClippingClip(destinationFile);

            clip.setThumbnailPath(thumbFile.getAbsolutePath());
            clip.setFileName(FilenameUtils.getBaseName(destinationFile.getName()));
            ClippingDAO.saveFile(context, clip, mainDirectory.getFilePath());
            mainDirectory.addFile(clip);

            lastClip = clip;
        }
        catch (Exception e)
        {
            Log.d("ClippingActivity", "Error while saving snapshot: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Same as the two-argument file variant, but it also stores the issue and title ids and the
     * article, spread and page indices. getLocationMap later hands these back to the reader.
     */
    @Override
    public void createClip(File file, Bitmap bitmap, String titleId, String issueId, int articleIndex, int spreadIndex, int pageIndex)
    {
        File thumbFile;
        ClippingClip clip;

        Bitmap resizedBitmap;

        try
        {
            resizedBitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / 2, bitmap.getHeight() / 2, false);

            // saving the thumbnails
            createThumbnailsDirectory();

            thumbFile = new File(file.getParent(), "clipthumb" + file.getName());
            FileOutputStream thumbOut = new FileOutputStream(thumbFile);

            resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, thumbOut);

            IOUtils.closeQuietly(thumbOut);

            clip = new ClippingClip(file);

            clip.setTitleId(titleId);
            clip.setIssueId(issueId);

            clip.setArticleIndex(articleIndex);
            clip.setSpreadIndex(spreadIndex);
            clip.setPageIndex(pageIndex);

            clip.setThumbnailPath(thumbFile.getAbsolutePath());
            clip.setFileName(FilenameUtils.getBaseName(file.getName()));
            ClippingDAO.saveFile(context, clip, mainDirectory.getFilePath());
            mainDirectory.addFile(clip);

            lastClip = clip;
            
        }
        catch (Exception e)
        {
            Log.d("ClippingActivity", "Error while saving snapshot: " + e.getMessage());
            e.printStackTrace();
        }
    }

    public ClippingClip getLastClip()
    {
        return lastClip;
    }

    /**
     * Returns the new directory, or null when a directory of that name already exists in
     * cDirectory's folder. Only a newly created folder is added to the model and saved.
     */
    @Override
    public ClippingDirectory createDirectory(ClippingDirectory cDirectory, String directoryName)
    {
        boolean isCreated = false;

        ClippingDirectory dirToCreate = new ClippingDirectory(cDirectory.getFilePath() + File.separator + directoryName);

        dirToCreate.setFileName(directoryName);
        File dirFolder = new File(dirToCreate.getFilePath());

        if (!dirFolder.exists() || !dirFolder.isDirectory())
        {
            dirFolder.mkdirs();
            cDirectory.addFile(dirToCreate);
            isCreated = true;
            refreshDataPersistance();
        }

        if (isCreated)
        {
            return dirToCreate;
        }
        else
        {
            return null;
        }

    }

    /**
     * Writes the main directory's children through ClippingDAO under the main path, which is the
     * same data parseDirectory reads back.
     */
    public void refreshDataPersistance()
    {
        ClippingDAO.saveFiles(this.context, mainDirectory.getFiles(), mainDirectory.getFilePath());
    }

    /**
     * Rebuilds the main directory's children from the saved data, dropping any unsaved in-memory
     * changes.
     */
    public void refreshModel()
    {
        parseDirectory(mainDirectory);
    }

    private void createThumbnailsDirectory()
    {
        File dirFolder = new File(_thumbnailsPath);
        if (!dirFolder.exists() || !dirFolder.isDirectory())
        {
            dirFolder.mkdirs();
        }
    }

    /**
     * Renames the file or folder on disk and in the model, then saves the whole tree. The return
     * value tells whether the rename branch ran.
     */
    @Override
    public boolean renameFileTo(ClippingFile clipToCopy, String newName)
    {
        boolean isRename = false;
        File oldFile = new File(clipToCopy.getFilePath());

        File newName2;
        // Clips are always stored as JPEGs, so only they get ".jpg" appended. Renaming
        // "/sd/Clips/clipping-3.jpg" to "beach" targets "/sd/Clips/beach.jpg", and the clip's file
        // name becomes "beach".
        if (clipToCopy.getFileType().equals(ClippingFile.ClippingFileType.FILETYPE_CLIP))
        {
            newName2 = new File(oldFile.getParentFile().getAbsolutePath(), newName + ".jpg");
        }
        else
        {
            newName2 = new File(oldFile.getParentFile().getAbsolutePath(), newName);
        }

        // Returns false with nothing changed when the source is gone or the target name is taken.
        if (oldFile.exists() && !newName2.exists())
        {
            oldFile.renameTo(newName2);
            clipToCopy.setFileName(newName);
            clipToCopy.setFilePath(newName2.getAbsolutePath());
            // The clips of a renamed folder follow it: their paths, and their thumbnails kept in it.
            if (clipToCopy instanceof ClippingDirectory)
            {
                for (ClippingFile file : ((ClippingDirectory) clipToCopy).getFiles())
                {
                    file.setFilePath(followFolder(file.getFilePath(), oldFile, newName2));
                    ((ClippingClip) file).setThumbnailPath(followFolder(((ClippingClip) file).getThumbnailPath(), oldFile, newName2));
                }
            }
            isRename = true;
            refreshDataPersistance();
        }
        return isRename;
    }

    /** A path inside oldFolder, moved into newFolder; any other path as it is. */
    private static String followFolder(String path, File oldFolder, File newFolder)
    {
        String oldPath = oldFolder.getAbsolutePath();
        // With oldFolder "/sd/Clips/A" and newFolder "/sd/Clips/B", "/sd/Clips/A/x.jpg" becomes
        // "/sd/Clips/B/x.jpg". The separator check leaves "/sd/Clips/AB/y.jpg" unchanged.
        return path.startsWith(oldPath + File.separator) ? newFolder.getAbsolutePath() + path.substring(oldPath.length()) : path;
    }

    public ClippingDirectory getMainDirectory()
    {
        return this.mainDirectory;
    }

    /**
     * Returns the controller registered for path, building and registering one on first request.
     * The context is used only when a new controller is built.
     */
    public static ClippingBrowserController getControlerFormPath(Context context, String path)
    {
        ClippingBrowserController browserControler = _browserControlerByPath.get(path);
        if (browserControler != null)
        {
            // Registers again in case the listeners were released (ReaderView releases them all).
            browserControler.initListener();
            return browserControler;
        }
        else
        {
            return new ClippingBrowserController(context, path);
        }

    }

    /**
     * Same lookup for DEFAULT_CLIPPING_PATH.
     */
    public static ClippingBrowserController getControlerFormPath(Context context)
    {
        ClippingBrowserController browserControler = _browserControlerByPath.get(DEFAULT_CLIPPING_PATH);

        if (browserControler != null)
        {
            // Registers again in case the listeners were released (ReaderView releases them all).
            browserControler.initListener();
            return browserControler;
        }
        else
        {
            return new ClippingBrowserController(context, DEFAULT_CLIPPING_PATH);
        }
    }

    /**
     * Saves the tree, then removes this instance from the registry, so the next factory call for
     * its path reads the saved data into a fresh controller.
     */
    public void destroyControler()
    {
        refreshDataPersistance();
        _browserControlerByPath.remove(_clippingPath);
    }

    /**
     * Static form of destroyControler for a controller known only by its path; it expects that
     * path to be registered.
     */
    public static void saveAndDestroyControler(String path)
    {
        ClippingBrowserController browserControler = _browserControlerByPath.get(path);

        browserControler.refreshDataPersistance();
        _browserControlerByPath.remove(path);
    }
}
