/*
 * Builds a page by hand and runs it in a LayoutContainer, driving the main looper. The page has a
 * physics element over its top half, a blue box inside it, a green frame across the physics
 * element's bottom edge, and a white background. The test checks that only the box falls, that
 * switching its body off freezes it, and that switching it on again lets it settle at the physics
 * element's bottom edge. toggle builds a generic action from an attribute map, the way the
 * document supplies one, and hands it straight to the physics element.
 */
package com.ralvavan.dp.reader.layoutelements.physicslight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.dp.reader.model.actions.AveGenAction;
import com.ralvavan.dp.reader.model.layoutelements.LEFrameDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEPhysicsLightDescription;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/**
 * A physics element lets the enabled elements of the page inside it fall with gravity and stops them at its edges.
 */
@RunWith(RobolectricTestRunner.class)
public class LEPhysicsLightTest {

    @Test
    public void gravityMovesEnabledBodiesDownToTheElementsEdge() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Page of 768x1024 points; the relative frames below are fractions of this size.
        Page page = new Page("p1", "1", new Constants.Size(768, 1024));
        LEPhysicsLightDescription physics = new LEPhysicsLightDescription("#00000000", false, false);
        // Full width and top half of the page: 768 by 512.
        physics.setRelativeFrame(new Constants.Rect(0, 0, 1, 0.5));
        LEFrameDescription box = new LEFrameDescription(0, 0xFF0000FF, 0, 0, "left");
        // Worked frame: x 0.4 times 768 is 307.2, y 0.1 times 1024 is 102.4, size 153.6 by 102.4.
        // The box lies wholly inside the physics element's height of 512.
        box.setRelativeFrame(new Constants.Rect(0.4, 0.1, 0.2, 0.1));
        box.setID("box");
        physics.setParentPage(page);
        box.setParentPage(page);
        page.getLayoutElements().add(physics);
        page.getLayoutElements().add(box);
        // neither the page's background nor an element across the physics element's edge is a body
        LEFrameDescription bg = new LEFrameDescription(0, 0xFFFFFFFF, 0, 0, "left"), across = new LEFrameDescription(0, 0xFF00FF00, 0, 0, "left");
        // Spans y 0.45 to 0.55 of 1024, that is 460.8 to 563.2, straddling the physics element's
        // edge at 512.
        across.setRelativeFrame(new Constants.Rect(0, 0.45, 0.2, 0.1));
        bg.setParentPage(page);
        across.setParentPage(page);
        page.getBackgroundElements().add(bg);
        page.getLayoutElements().add(across);

        LayoutContainer container = new LayoutContainer(activity);
        activity.setContentView(container);
        container.setPage(page);
        // Runs whatever setPage posted to the main looper before the elements are loaded and
        // started.
        shadowOf(Looper.getMainLooper()).idle();
        container.load();
        container.start();
        // The test takes the container's order to be background at 0, then physics, box and across
        // at 1, 2 and 3, in the order they were added.
        LayoutElement<?> light = container.getLayoutElements().get(1), frame = container.getLayoutElements().get(2);
        // At most 200 rounds of a 5 ms real sleep plus 16 ms of looper time, stopping at the first
        // round in which the box has moved down.
        for (int i = 0; i < 200 && frame.getTranslationY() == 0; i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        assertTrue(frame.getTranslationY() > 0);
        // The background and the frame across the edge must not have moved at all.
        assertTrue(container.getLayoutElements().get(0).getTranslationY() == 0 && container.getLayoutElements().get(3).getTranslationY() == 0);

        // a disabled body stays where it is
        toggle((LEPhysicsLight) light, "false");
        // With the body disabled, a further second of looper time must leave the translation
        // exactly unchanged, with a delta of 0.
        float y = frame.getTranslationY();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(y, frame.getTranslationY(), 0);

        toggle((LEPhysicsLight) light, "true");
        // Five seconds of looper time gives the box time to fall the rest of the way and come to
        // rest.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // The drawn bottom is the layout bottom plus the translation; it must not pass the physics
        // element's bottom and must stop within 5 px above it.
        float bottom = frame.getBottom() + frame.getTranslationY();
        assertTrue(bottom <= light.getBottom() && bottom > light.getBottom() - 5);
    }

    /** The toggle action of the document, as the action controller hands it to the element. */
    private static void toggle(LEPhysicsLight light, String enable) throws InterruptedException {
        // Attributes the document's action would carry; the inner actionXml names the body by the
        // box's id and gives the enable value.
        Map<String, String> action = new HashMap<>();
        action.put("type", "-1");
        action.put("actionName", "toggleBodyEnable");
        action.put("actionXml", "<action bodyName='box' enable='" + enable + "'/>");
        // Handed over with a null view and cast to the generic action that fromAttributes builds
        // for these attributes.
        light.handleAction(null, (AveGenAction) AveActionDescription.fromAttributes(action, ""));
        // About half a second of 5 ms sleeps and looper idles, so the toggle takes effect before
        // the caller measures the box.
        for (int i = 0; i < 100; i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
