/*
 * Streams magnetic sensor accuracy over a Flutter EventChannel. onListen registers a listener at
 * UI rate and onCancel unregisters it. Both listener callbacks forward a value only when it
 * differs from lastAccuracy.
 */
package app.widget;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import io.flutter.plugin.common.EventChannel;

import kotlin.jvm.internal.Intrinsics;

public final class CompassAccuracyStreamHandler implements EventChannel.StreamHandler {
    public final Sensor sensor;
    public final SensorManager sensorManager;
    /**
     * Last value sent to the sink, shared by both callbacks. It starts at -1 so the first real
     * reading is sent. onCancel does not reset it, so after a new onListen an unchanged accuracy
     * is not sent again.
     */
    public int lastAccuracy;
    public SensorEventListener sensorListener;

    public CompassAccuracyStreamHandler(Sensor sensor, SensorManager sensorManager) {
        this.sensor = sensor;
        this.sensorManager = sensorManager;
        this.lastAccuracy = -1;
    }

    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        Intrinsics.checkNotNullParameter(events, "events");
        // With no sensor, -1 is emitted once and no listener is registered, so onCancel has
        // nothing to unregister.
        if (this.sensor == null) {
            events.success(-1);
            return;
        }
        this.sensorListener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                if (event != null) {
                    // Each sensor reading also carries its accuracy, which passes through the same
                    // change check before being forwarded.
                    int accuracy = event.accuracy;
                    if (accuracy != lastAccuracy) {
                        CompassAccuracyStreamHandler.this.lastAccuracy = accuracy;
                        events.success(accuracy);
                        return;
                    }
                }
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
                if (accuracy != CompassAccuracyStreamHandler.this.lastAccuracy) {
                    CompassAccuracyStreamHandler.this.lastAccuracy = accuracy;
                    events.success(accuracy);
                }
            }
        };
        this.sensorManager.registerListener(this.sensorListener, this.sensor, SensorManager.SENSOR_DELAY_UI);
    }

    @Override
    public void onCancel(Object arguments) {
        SensorEventListener sensorEventListener = this.sensorListener;
        if (sensorEventListener != null) {
            this.sensorManager.unregisterListener(sensorEventListener);
        }
        this.sensorListener = null;
    }
}
