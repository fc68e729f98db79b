package com.ralvavan.dp.reader.layoutelements.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Looper;
import android.view.View;

import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.LayoutElementFactory;
import com.ralvavan.dp.reader.layoutelements.pdf.tile.PdfContainer;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.layoutelements.LEBackgroundPDFDescription;
import com.ralvavan.dp.reader.parser.AVEDocumentController;
import com.ralvavan.utils.os.Task;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The PDF page background of a sample issue, and the PDF engine stand-in behind it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LEBackgroundPDFTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    private LEBackgroundPDFDescription pdfBackground() throws Exception {
        AVEDocument doc = new AVEDocumentController(ctx, "stubs/portal/data/issues/gundem-001").prepareDocument();
        return (LEBackgroundPDFDescription) doc.getPage(ctx, 1, 0).getBackgroundElements().get(0);
    }

    @Test
    public void pageBackgroundRendersTilesWithThePdfText() throws Exception {
        LEBackgroundPDFDescription desc = pdfBackground();
        LayoutElement<?> element = LayoutElementFactory.createElement(desc, ctx);
        assertTrue(element instanceof LEBackgroundPDF);
        // half the page size: 384 x 512, drawn in 2 x 2 tiles
        element.setBounds(new Constants.Rect(0, 0, 384, 512));
        element.loadContent();
        // the tiles render on the PDF executor (one thread): a task queued after them marks their end
        CountDownLatch rendered = new CountDownLatch(1);
        new Task<Object, Object>(null) {
            @Override
            public Object doInBackground() {
                rendered.countDown();
                return null;
            }
        }.executeOnExecutor(PdfContainer.getExecutor());
        assertTrue(rendered.await(30, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();

        element.measure(View.MeasureSpec.makeMeasureSpec(384, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(512, View.MeasureSpec.EXACTLY));
        element.layout(0, 0, 384, 512);
        Bitmap screen = Bitmap.createBitmap(384, 512, Bitmap.Config.ARGB_8888);
        element.draw(new Canvas(screen));
        // the title "Sehirde ulasim" (28 pt at 60,700 on a 595 x 842 page) is dark ink on white
        int dark = 0;
        for (int x = 30; x < 200; x++)
            for (int y = 70; y < 90; y++)
                if (Color.red(screen.getPixel(x, y)) < 100) dark++;
        assertTrue("dark pixels: " + dark, dark > 50);
        assertEquals(Color.WHITE, screen.getPixel(300, 400));
    }

    @Test
    public void pdfContainerFindsAWordWithItsRectangle() throws Exception {
        PdfContainer pdf = PdfContainer.getInstance();
        pdf.open(pdfBackground().getFileSource().getAbsoluteFilePath());
        assertTrue(pdf.getPageText(0).contains("Gundem Sayi 1"));
        // the first word of the page, at character 0
        List<RectF> rects = pdf.searchPage(0, "sehirde");
        assertEquals(1, rects.size());
        RectF r = rects.get(0);
        // baseline 700 pt from the bottom of the 842 pt page: 142 from the top
        assertEquals(60, r.left, 1);
        assertEquals(142, r.bottom, 8);
        assertTrue(r.top < r.bottom - 10 && r.right > 140);
        assertTrue(pdf.searchPage(0, "yok").isEmpty());
    }
}
