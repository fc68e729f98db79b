/*
 * Hosts a PhysicsWorld built over the container's children, which the device accelerometer can
 * drive and a debug view can draw. loadElementContent builds the world and its event handler
 * inactive and paused. playContent starts a thread that initializes the world and only then
 * activates it and marks the content Loaded; it also registers the accelerometer when the
 * description asks for it and adds a debug view in debug mode. Pausing interrupts that thread and
 * pauses the world, releasing resets it and stops the sensor, and detach or unload stop and
 * destroy it. Actions reset the world or, through ToggleBodyEnableTask, enable or disable bodies.
 */
package com.ralvavan.dp.reader.layoutelements.physicslight;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PointF;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.View;

import com.ralvavan.dp.reader.engine.PhysicsEventListener;
import com.ralvavan.dp.reader.layoutelements.ActionDataListener;
import com.ralvavan.dp.reader.layoutelements.EventWellListener;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.ToggleBodyEnableTask;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.Status;
import com.ralvavan.dp.reader.model.actions.AveGenAction;
import com.ralvavan.dp.reader.model.layoutelements.LEPhysicsLightDescription;
import com.ralvavan.dp.reader.model.layoutelements.physics.PhysicsDebugView;
import com.ralvavan.events.DispatchEvent;
import com.ralvavan.events.DispatchListenersManager;

import java.util.List;
import java.util.Map;

public class LEPhysicsLight extends LayoutElement<LEPhysicsLightDescription> implements SensorEventListener, ActionDataListener<Map<String, String>> {

	private PhysicsWorld physicsWorld;
	
	private PhysicsDebugView debugView;
	
	private PhysicsEventHandler eventListener;
	
	private SensorManager sensorManager;
	
	private Sensor accelerometer;
	
	/**
	 * Created in playContent and reused: onSensorChanged overwrites its fields on each reading.
	 */
	private PointF gravity;
	
	private Thread physicsThread;
	
	public LEPhysicsLight(Context context) {
		super(context);
	}

	@Override
	public void loadElementContent() {
		// The Loaded state is set later by updateTask, after the world has been initialized.
		setLoadContentState(Status.LoadState.Loading);
		
		physicsWorld = new PhysicsWorld(layoutElementDescription, layoutContainer.getChildrenCollection(), this);
		eventListener = new PhysicsEventHandler(this, physicsWorld);
		
		physicsWorld.setActive(false);
		physicsWorld.setPaused(true);
	}

	@Override
	public void onShowContent() {
		if (layoutElementDescription.getBGroundColor() != null) {
			setBackgroundColor(Color.parseColor(Constants.RGBAtoARGB(layoutElementDescription.getBGroundColor())));
		}
	}

	@Override
	public void onContentPrepared() {
		// Pausing and then releasing leaves the world reset and inactive until onContentReleased
		// calls playContent.
		pauseContent();
		releaseElementContent();
	}

	@Override
	public void onContentReleased() {
		playContent();
	}

	@Override
	public void playContent() {
		// Each call starts a new thread running updateTask.
		physicsThread = new Thread(updateTask);
		physicsThread.start();
		
		gravity = new PointF();
		
		if (layoutElementDescription.getAccelerometer()) {
			sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
			accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			if (accelerometer != null) {
				// Listeners are told the accelerometer started only when the device has one.
				sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
				
				DispatchListenersManager.getInstance().perform(new DispatchEvent(PhysicsEventListener.class) {

					@Override
					public void dispatch(Object listener) {
						notifyListener((PhysicsEventListener) listener);
					}
					
					public void notifyListener(PhysicsEventListener listener) {
						listener.onAccelerometerStarted();
					}
				});
				
			}
		}
		
		// In debug mode the element gets a red background and its parent container gets a
		// PhysicsDebugView over the world.
		if (layoutElementDescription.isDebugActivate()) {
			setBackgroundColor(0xFFFF0000);
			
			debugView = new PhysicsDebugView(getContext(), physicsWorld.getWorld(), getBounds());
			setWillNotDraw(false);
			getLayoutContainerParent().addView(debugView);
		}
	}

	@Override
	public void pauseElementContent() {
		// An interrupt during initialize makes updateTask skip activation, because it checks the
		// flag afterwards.
		if (physicsThread != null && physicsThread.isAlive()) {
			physicsThread.interrupt();
		}
		physicsWorld.setPaused(true);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void releaseElementContent() {
		physicsWorld.reset();
		physicsWorld.setActive(false);
		
		// The sensor is unregistered only when playContent found an accelerometer.
		if (layoutElementDescription.getAccelerometer()) {
			if (accelerometer != null) {
				sensorManager.unregisterListener(this);
				
				DispatchListenersManager.getInstance().perform(new DispatchEvent(PhysicsEventListener.class) {

					@Override
					public void dispatch(Object listener) {
						notifyListener((PhysicsEventListener) listener);
					}
					
					public void notifyListener(PhysicsEventListener listener) {
						listener.onAccelerometerStopped();
					}
				});
			}
		}
	}
	
	/**
	 * On detach the element is paused first, then the world is stopped and destroyed.
	 * unloadElementContent does the same without the pause.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		
		pauseContent();
		
		physicsWorld.stop();
		physicsWorld.destroy();
	}

	@Override
	public void unloadElementContent() {
		physicsWorld.stop();
		physicsWorld.destroy();
	}
	
	/**
	 * debugView exists only after playContent has run in debug mode.
	 */
	@Override
	public void setFactorScale(double d) {
		super.setFactorScale(d);
		physicsWorld.setScale(getScale());
		if (layoutElementDescription.isDebugActivate()) {
			debugView.setScale((float)getScale());
		}
	}
	
	@Override
	public EventWellListener<?> getEventWellListener() {
		return eventListener;
	}
	
	private Runnable updateTask = new Runnable() {
		
		@Override
		public void run() {
			// Runs off the UI thread. If the thread was interrupted during initialization, the
			// world stays inactive and the state never becomes Loaded.
			physicsWorld.initialize();
			
			if (!physicsThread.isInterrupted()) {
				physicsWorld.setActive(true);
				physicsWorld.setPaused(false);
				
				setLoadContentState(Status.LoadState.Loaded);
			}
		}
	};
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			// Readings are truncated to whole units. In portrait, values (1.7, 9.8) give gravity
			// (-1, -9); in landscape the axes swap and the same values give (9, -1). Any other
			// orientation keeps the previous gravity.
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				gravity.x = (int) event.values[1];
				gravity.y = -(int)event.values[0];
			} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				gravity.x = -(int)event.values[0];
				gravity.y = -(int)event.values[1];
			}
			
			
			physicsWorld.setGravity(gravity);
		}
	}
	
	/**
	 * Both toggle actions post a ToggleBodyEnableTask to the handler, and the task sends its data
	 * back to onActionDataReceived; other action names are ignored except "reset".
	 */
	public void handleAction(final AveGenAction action) {
		if (action.getActionName().equals("reset")) {
			physicsWorld.reset();
		} else if (action.getActionName().equals("toggleBodyEnable")) {
			Runnable runnable = new Runnable() {
				
				@Override
				public void run() {
					ToggleBodyEnableTask task = new ToggleBodyEnableTask(action);
					task.setActionDataListener(LEPhysicsLight.this);
					task.execute();
				}
			};
			
			handler.post(runnable);
			
		} else if (action.getActionName().equals("toggleBodyEnableMaze")) {
			Runnable runnable = new Runnable() {
				
				@Override
				public void run() {
					ToggleBodyEnableTask task = new ToggleBodyEnableTask(action);
					task.setActionDataListener(LEPhysicsLight.this);
					task.execute();	
				}
			};
			
			handler.post(runnable);
		}
	}
	
	@Override
	public void onActionReceived(View v, AveGenAction action) {
		handleAction(action);
	}

	@Override
	public void onActionDataReceived(final AveGenAction action, List<Map<String, String>> actionDataList) {
		
		if (action.getActionName().equals("toggleBodyEnable")) {

			String bodyName = null; // No bodyName param, body set to null.
			boolean enable = false;
			
			// Only the first data map is used, and an empty list or map changes nothing.
			if (actionDataList != null && actionDataList.size() > 0) {
				Map<String, String> actionDataMap = actionDataList.get(0);
				if (actionDataMap != null && actionDataMap.size() > 0) {
					bodyName = actionDataMap.get("bodyName") != null ? actionDataMap.get("bodyName") : bodyName;
					// A missing "enable" value counts as false.
					enable = actionDataMap.get("enable") != null ? Constants.parseBoolean(actionDataMap.get("enable")) : false;
					physicsWorld.setBodyEnabled(bodyName, enable);
				}
			}
		} else if (action.getActionName().equals("toggleBodyEnableMaze")) {
			if (actionDataList != null && actionDataList.size() > 0) {
				Map<String, String> actionDataMap = actionDataList.get(0);

				boolean enable = false;
				
				if (actionDataMap != null && actionDataMap.size() > 0) {
					enable = actionDataMap.get("enable") != null ? Constants.parseBoolean(actionDataMap.get("enable")) : enable;
					// The maze variant always acts on the body named "cursor".
					physicsWorld.setBodyEnabled("cursor", enable);
				}
			}
		}
	}

}
