/*
 * Turns gestures on an LEPhysicsLight into speed changes on its PhysicsWorld. A tap rearms the
 * handler. Any other gesture type pushes every enabled body along its direction, but only when no
 * push has happened since the last tap or since construction. All three callbacks report the
 * gesture as handled.
 */
package com.ralvavan.dp.reader.layoutelements.physicslight;

import com.ralvavan.dp.reader.engine.GestureReceiver;
import com.ralvavan.dp.reader.layoutelements.EventWellListener;
import com.ralvavan.dp.reader.model.Constants;

/**
 * Gestures on a physics element: a swipe pushes its bodies in the swipe's direction, once per swipe.
 */
public class PhysicsEventHandler extends EventWellListener<LEPhysicsLight> {

	/**
	 * Added to each enabled body's speed in px/s. Screen y grows downward, so Up pushes with a
	 * negative y.
	 */
	private static final float PUSH = 600f;

	private final PhysicsWorld world;

	private boolean pushed;

	public PhysicsEventHandler(LEPhysicsLight le, PhysicsWorld world) {
		super(le);
		this.world = world;
	}

	@Override
	public boolean handleGesture(GestureReceiver.GestureType type, GestureReceiver.GestureDirection direction, Constants.Point touch) {
		if (type == GestureReceiver.GestureType.Tap) {
			pushed = false;
		} else if (!pushed) {
			pushed = true;
			switch (direction) {
				case Left: world.push(-PUSH, 0); break;
				case Right: world.push(PUSH, 0); break;
				case Up: world.push(0, -PUSH); break;
				case Down: world.push(0, PUSH); break;
				default: break;
			}
		}
		// Returns true for every gesture type and direction, including directions that push
		// nothing.
		return true;
	}

	@Override
	public boolean endGesture(GestureReceiver.GestureType type, GestureReceiver.GestureDirection direction) {
		return true;
	}

	@Override
	public boolean cancelGesture(GestureReceiver.GestureType type, GestureReceiver.GestureDirection direction) {
		return true;
	}
}
