package com.ralvavan.dp.reader.engine;

/**
 * Told when a physics element starts or stops reading the accelerometer (registered with the DispatchListenersManager).
 */
public interface PhysicsEventListener {

    default void onAccelerometerStarted() {
    }

    default void onAccelerometerStopped() {
    }
}
