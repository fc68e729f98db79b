/*
 * Renders one PDF page as a grid of PdfTileCache tiles, scaled to the element's bounds and drawn
 * in row-major order. loadElementContent takes the path, page and size on the calling thread and
 * builds the tile list on the PdfContainer executor. postExecute then publishes the list together
 * with its column count and invalidates. onDraw and computeMemorySize only read what was
 * published. A static registry of instances lets releaseAll drop the tiles of all of them at once.
 */
package com.ralvavan.dp.reader.layoutelements.pdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.ralvavan.dp.reader.layoutelements.EventWellListener;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.pdf.tile.PdfContainer;
import com.ralvavan.dp.reader.layoutelements.pdf.tile.PdfTileCache;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.Status;
import com.ralvavan.dp.reader.model.layoutelements.LEBackgroundPDFDescription;
import com.ralvavan.utils.os.Task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Page background drawn from a page of a PDF file: the page is stretched over the element's bounds and drawn in
 * tiles (PdfTileCache), rendered on the PdfContainer executor.
 */
public class LEBackgroundPDF extends LayoutElement<LEBackgroundPDFDescription> {

    /**
     * Weak keys let an element be garbage-collected while it is still in the registry. The set is
     * guarded by synchronized blocks because a set backed by WeakHashMap is not thread-safe.
     */
    private static final Set<LEBackgroundPDF> elements = Collections.newSetFromMap(new WeakHashMap<LEBackgroundPDF, Boolean>());

    private List<Bitmap> tiles = new ArrayList<Bitmap>();

    /**
     * Tiles per row of the published grid, which onDraw uses to turn a list index into a position.
     * A non-empty tile list always comes with a column count of at least 1, because no tile is
     * made when there are zero columns.
     */
    private int columns;

    public LEBackgroundPDF(Context context) {
        super(context);
        setWillNotDraw(false);
        synchronized (elements) {
            elements.add(this);
        }
    }

    /** Drops the tiles of every PDF background. */
    public static void releaseAll() {
        synchronized (elements) {
            for (LEBackgroundPDF element : elements) {
                element.unloadElementContent();
            }
        }
    }

    @Override
    public void loadElementContent() {
        final String path = layoutElementDescription.getFileSource().getAbsoluteFilePath();
        final int pageIndex = layoutElementDescription.getPageIndex();
        // The size is read before the task starts, so the background work uses a fixed snapshot
        // even if the bounds change during rendering.
        final double width = bounds.size.width, height = bounds.size.height;
        new Task<Object, List<Bitmap>>(null) {
            // Written on the executor thread and read by postExecute. It stays 0 if opening the
            // file or reading the page size throws.
            int cols;

            @Override
            public List<Bitmap> doInBackground() {
                List<Bitmap> result = new ArrayList<Bitmap>();
                try {
                    PdfContainer pdf = PdfContainer.getInstance();
                    pdf.open(path);
                    Constants.Size size = pdf.getPageSize(pageIndex);
                    // Example: bounds of 600 × 300 give ceil(600/256) = 3 columns and
                    // ceil(300/256) = 2 rows, so 6 tiles. The last column and the last row extend
                    // past the bounds.
                    cols = (int) Math.ceil(width / PdfTileCache.TILE_SIZE);
                    int rows = (int) Math.ceil(height / PdfTileCache.TILE_SIZE);
                    for (int y = 0; y < rows; y++)
                        for (int x = 0; x < cols; x++)
                            result.add(PdfTileCache.getTile(path, pageIndex, (float) (width / size.width), (float) (height / size.height), x, y));
                } catch (Exception e) {
                    // On an exception the tiles rendered so far are still returned, and the
                    // element is still marked Loaded.
                    e.printStackTrace();
                }
                return result;
            }

            @Override
            public void postExecute(List<Bitmap> result) {
                // The column count and the list are assigned one after the other, before
                // invalidating, so the redraw pairs the list with its own grid width.
                columns = cols;
                tiles = result;
                invalidate();
                setLoadContentState(Status.LoadState.Loaded);
            }
        }.executeOnExecutor(PdfContainer.getExecutor());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (int i = 0; i < tiles.size(); i++) {
            // Index to grid position: with 3 columns, i = 4 is column 1, row 1, drawn at (256,
            // 256).
            canvas.drawBitmap(tiles.get(i), (i % columns) * PdfTileCache.TILE_SIZE, (i / columns) * PdfTileCache.TILE_SIZE, null);
        }
    }

    @Override
    protected long computeMemorySize() {
        long size = 0;
        for (Bitmap tile : tiles) {
            // Counts the bitmaps in this element's list. The same bitmaps are also held by
            // PdfTileCache's own cache.
            size += tile.getByteCount();
        }
        return size;
    }

    @Override
    public EventWellListener<?> getEventWellListener() {
        return null;
    }

    @Override
    public void onShowContent() {
    }

    @Override
    public void playContent() {
    }

    @Override
    public void pauseElementContent() {
    }

    @Override
    public void releaseElementContent() {
    }

    @Override
    public void unloadElementContent() {
        // The list is replaced, not cleared, and the bitmaps are not recycled. A load still
        // running will publish its own list afterwards.
        tiles = new ArrayList<Bitmap>();
        invalidate();
    }
}
