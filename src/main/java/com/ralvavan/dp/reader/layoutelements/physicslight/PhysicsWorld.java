package com.ralvavan.dp.reader.layoutelements.physicslight;

import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.view.View;

import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEPhysicsLightDescription;
import com.ralvavan.utils.SafeHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A small 2D world: its bodies are the page's elements inside the physics element. They fall with the gravity (m/s2,
 * 9.81 down until the accelerometer sets it) and bounce on the element's edges. The world steps on the main thread
 * every 16 ms while it is active and not paused; a body moves its view by translation.
 */
public class PhysicsWorld {

	/** A body: its bounds in the container, its view, its name (the element ID), its move from the view's place and speed in px/s. */
	public static class Body extends RectF {
		final View view;
		final String name;
		float tx, ty, vx, vy;
		boolean enabled = true;

		Body(View view, String name) {
			this.view = view;
			this.name = name;
			move(0, 0);
		}

		/** Moves the body by (dx, dy) from where it is. */
		void move(float dx, float dy) {
			tx += dx;
			ty += dy;
			set(view.getLeft() + tx, view.getTop() + ty, view.getRight() + tx, view.getBottom() + ty);
		}
	}

	private static final long STEP_MS = 16;
	private static final float PIXELS_PER_METER = 100f;
	private static final float RESTITUTION = 0.5f;

	private final LEPhysicsLightDescription description;
	private final Collection<? extends View> children;
	private final LEPhysicsLight element;
	private final Handler handler = SafeHandler.getInstance().createHandler();
	private final PointF gravity = new PointF(0, 9.81f);
	private final List<Body> bodies = new CopyOnWriteArrayList<Body>();
	private volatile boolean active, paused;
	private double scale = 1;

	private final Runnable stepRunnable = new Runnable() {
		@Override
		public void run() {
			step(STEP_MS / 1000f);
			schedule();
		}
	};

	public PhysicsWorld(LEPhysicsLightDescription description, Collection<? extends View> children, LEPhysicsLight element) {
		this.description = description;
		this.children = children;
		this.element = element;
	}

	/**
	 * Makes a body of each of the page's elements (not its background) whose frame lies inside the element's frame, read
	 * from the descriptions so that the views' layout doesn't matter.
	 */
	public void initialize() {
		Constants.Rect walls = description.getRelativeFrame();
		List<Body> list = new ArrayList<Body>();
		for (View view : new ArrayList<View>(children)) {
			LayoutElementDescription d = ((LayoutElement<?>) view).getLayoutElementDescription();
			Constants.Rect f = d.getRelativeFrame();
			if (view != element && description.getParentPage().getLayoutElements().contains(d)
					&& f.origin.x >= walls.origin.x && f.origin.y >= walls.origin.y
					&& f.origin.x + f.size.width <= walls.origin.x + walls.size.width
					&& f.origin.y + f.size.height <= walls.origin.y + walls.size.height) {
				list.add(new Body(view, d.getID()));
			}
		}
		bodies.clear();
		bodies.addAll(list);
	}

	/** One step: speed from gravity, position from speed, bounce on the walls. */
	void step(float dt) {
		float ppm = (float) (PIXELS_PER_METER * scale);
		RectF walls = new RectF(element.getLeft(), element.getTop(), element.getRight(), element.getBottom());
		for (Body body : bodies) {
			if (!body.enabled) {
				continue;
			}
			body.vx += gravity.x * ppm * dt;
			body.vy += gravity.y * ppm * dt;
			body.move(body.vx * dt, body.vy * dt);
			if (body.left < walls.left || body.right > walls.right) {
				body.move(body.left < walls.left ? walls.left - body.left : walls.right - body.right, 0);
				body.vx = -body.vx * RESTITUTION;
			}
			if (body.top < walls.top || body.bottom > walls.bottom) {
				body.move(0, body.top < walls.top ? walls.top - body.top : walls.bottom - body.bottom);
				body.vy = -body.vy * RESTITUTION;
			}
			body.view.setTranslationX(body.tx);
			body.view.setTranslationY(body.ty);
		}
	}

	private void schedule() {
		handler.removeCallbacks(stepRunnable);
		if (active && !paused) {
			handler.postDelayed(stepRunnable, STEP_MS);
		}
	}

	public void setActive(boolean active) {
		this.active = active;
		schedule();
	}

	public void setPaused(boolean paused) {
		this.paused = paused;
		schedule();
	}

	/** Puts every body back where its view was laid out, at rest. */
	public void reset() {
		for (Body body : bodies) {
			body.move(-body.tx, -body.ty);
			body.vx = body.vy = 0;
			body.view.setTranslationX(0);
			body.view.setTranslationY(0);
		}
	}

	public void stop() {
		active = false;
		schedule();
	}

	public void destroy() {
		bodies.clear();
	}

	public void setScale(double scale) {
		this.scale = scale;
	}

	public void setGravity(PointF gravity) {
		this.gravity.set(gravity);
	}

	/** A disabled body stays where it is. */
	public void setBodyEnabled(String bodyName, boolean enable) {
		for (Body body : bodies) {
			if (bodyName != null && bodyName.equals(body.name)) {
				body.enabled = enable;
				body.vx = body.vy = 0;
			}
		}
	}

	/** The bodies, for the debug view. */
	public List<Body> getWorld() {
		return bodies;
	}

	/** Gives every enabled body a push (px/s). */
	public void push(float vx, float vy) {
		for (Body body : bodies) {
			if (body.enabled) {
				body.vx += vx;
				body.vy += vy;
			}
		}
	}
}
