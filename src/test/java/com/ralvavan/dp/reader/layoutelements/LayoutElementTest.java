/*
 * Checks that layout elements built for a sample issue sit at their relative frames, draw their
 * colours, pass a tap's actions to their listener, and follow hidden flags and group values. Each
 * test calls showPageOf to parse the issue and show the page holding a given element in a fixed
 * 1536x1024 container. It then uses element to find an element by its description id, and draw to
 * render a view into a bitmap whose pixels it checks. The parsed document and the container are
 * cached in fields, so later calls in the same test reuse them and any description changes the
 * test made.
 */
package com.ralvavan.dp.reader.layoutelements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.dp.reader.model.actions.AveActionGoToAnchor;
import com.ralvavan.dp.reader.parser.AVEDocumentController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Elements of a sample issue, built by LayoutElementFactory inside the page's LayoutContainer.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LayoutElementTest {

    /**
     * Built and set up before any test runs; its content view is the container, so elements have a
     * window to attach to.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Null until the first showPageOf call, or after a test clears it; the next call then parses
     * again and creates a new container.
     */
    private AVEDocument document;
    private LayoutContainer container;

    /** Shows the page holding the element with that id in a 1536x1024 container and loads it. */
    private LayoutContainer showPageOf(String id) throws InterruptedException {
        // Parsing and creating the container happen only on the first call, so calls after it only
        // switch, lay out and reload the page.
        if (document == null) {
            AtomicReference<AVEDocument> doc = new AtomicReference<>();
            AVEDocumentController controller = new AVEDocumentController(activity, new File("stubs/portal/data/issues/gundem-001").getAbsolutePath());
            controller.setOnDocumentParsedListener((success, d) -> doc.set(d));
            controller.parseDocumentAsync();
            // The listener sets the document once the parse ends; this polls at most 1000 times
            // with 5 ms sleeps, about 5 s, idling the main looper each time. If the listener never
            // fires, document stays null and the page lookup below throws.
            for (int i = 0; i < 1000 && doc.get() == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(5);
            }
            document = doc.get();
            container = new LayoutContainer(activity);
            activity.setContentView(container, new FrameLayout.LayoutParams(1536, 1024));
        }
        // The page shown is the parent page of that id's element, so any id on the page brings up
        // the same page.
        container.setPage(document.findLayoutElementDescriptionByID(id).getParentPage());
        // Measured and laid out at the exact container size before load, so the elements are
        // placed against a known 1536x1024 frame.
        container.measure(View.MeasureSpec.makeMeasureSpec(1536, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1024, View.MeasureSpec.EXACTLY));
        container.layout(0, 0, 1536, 1024);
        container.load();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the elements fade in
        // A second measure and layout after loading and idling gives the loaded element views
        // their sizes before the tests read layout params or draw them.
        container.measure(View.MeasureSpec.makeMeasureSpec(1536, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1024, View.MeasureSpec.EXACTLY));
        container.layout(0, 0, 1536, 1024);
        return container;
    }

    /**
     * Linear search by description id; returns the first match and fails the test with the id as
     * message when none matches.
     */
    private LayoutElement<?> element(String id) {
        for (LayoutElement<?> element : container.getLayoutElements())
            if (id.equals(element.getLayoutElementDescription().getID()))
                return element;
        throw new AssertionError(id);
    }

    private static Bitmap draw(View view) {
        // The bitmap takes the view's laid-out size, so the view must have been laid out; a zero
        // width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void imageShowsItsImageAtItsRelativeFrame() throws Exception {
        // Worked frame: x 0.5 times 1536 gives left margin 768, width 0.5 times 1536 gives 768,
        // and height 1 times 1024 gives 1024.
        showPageOf("bg3"); // spread 1536x1024, image at 0.5,0,0.5,1
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) element("bg3").getLayoutParams();
        assertEquals(768, params.leftMargin);
        assertEquals(768, params.width);
        assertEquals(1024, params.height);
        Bitmap screen = draw(container);
        // 1152 is 768 plus 384, the middle of the image's right half; 600 falls in the left half,
        // outside the image.
        assertEquals(0xFFDCA01E, screen.getPixel(1152, 512)); // the colour of img/p3.png
        assertNotEquals(0xFFDCA01E, screen.getPixel(600, 512));
    }

    @Test
    public void frameDrawsItsColour() throws Exception {
        showPageOf("baslik");
        assertEquals(0xCC000000, draw(element("baslik")).getPixel(10, 10));
        Bitmap gradient = draw(element("link1")); // white at the top to grey at the bottom
        // ORing 0x010101 sets each colour channel's low bit, so a near white such as 0xFFFEFEFE
        // also compares equal to white.
        assertEquals(0xFFFFFFFF, gradient.getPixel(5, 0) | 0x010101);
        // The blue channel of the bottom row must be below 0x90, darker than the white top row.
        assertTrue((gradient.getPixel(5, gradient.getHeight() - 1) & 0xFF) < 0x90);
    }

    @Test
    public void tapSendsTheElementsActionsToTheListener() throws Exception {
        showPageOf("baslik");
        List<AveActionDescription> received = new ArrayList<>();
        element("baslik").setOnActionListener(new LayoutElementActionListener() {
            @Override
            public void performAction(View v, AveActionDescription action) {
                received.add(action);
            }

            @Override
            public void performActions(View v, List<AveActionDescription> actions) {
                // The listener also checks that the view it is passed is the tapped element
                // itself.
                assertEquals(element("baslik"), v);
                received.addAll(actions);
            }
        });
        // performClick returns true only when a click listener ran, so this also proves the
        // element has one.
        assertTrue(element("baslik").performClick());
        assertEquals("haber", ((AveActionGoToAnchor) received.get(0)).getAnchorName());
    }

    @Test
    public void hiddenFlagAndGroupValuesHideAndShowElements() throws Exception {
        // Forces a fresh parse, so the descriptions changed below start from the issue's own
        // values.
        document = null;
        // This first show creates the element views; the description and group changes below only
        // take effect on the next show.
        showPageOf("link1");
        element("baslik").getLayoutElementDescription().setHidden(true);
        element("link1").getLayoutElementDescription().getGroupsIDs().add("g1");
        element("link1").getLayoutElementDescription().setPersistent(true);
        // link1 was just added to g1, so setting g1 hidden should hide it despite its own unset
        // flag.
        LayoutElementGroups.getInstance(activity).setValue("g1", "hidden", true);
        showPageOf("link1");
        assertEquals(View.INVISIBLE, element("baslik").getVisibility());
        assertEquals(View.INVISIBLE, element("link1").getVisibility());

        // the group shown again wins over the hidden state the element stored when released
        LayoutElementGroups.clear();
        // Clearing first drops every stored value; only g1's visible state is set afresh.
        LayoutElementGroups.getInstance(activity).setValue("g1", "hidden", false);
        showPageOf("link1");
        assertEquals(View.VISIBLE, element("link1").getVisibility());
        // link1's own stored hidden value is still true while the element shows, so its visibility
        // came from the group.
        assertTrue(LayoutElementGroups.getInstance(activity).getBooleanValue("link1", "hidden", false));
    }
}
