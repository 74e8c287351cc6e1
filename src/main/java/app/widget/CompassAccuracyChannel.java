/*
 * Sets up the compass accuracy event channel. register looks up the sensor service and the
 * magnetic field sensor, then attaches a CompassAccuracyStreamHandler to the EventChannel named by
 * channelName, which streams accuracy values to the Flutter side.
 */
package app.widget;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;

import org.jetbrains.annotations.NotNull;

/**
 * 罗盘传感器精度回调
 *
 * Android: SensorEventListener.onAccuracyChanged
 */
public final class CompassAccuracyChannel {

    @NotNull
    public static final String sensorTag = "CompassAccuracy";

    @NotNull
    public static final String channelName = "app/compass_accuracy";

    @NotNull
    public static final CompassAccuracyChannel INSTANCE = new CompassAccuracyChannel();

    public final void register(
            @NotNull BinaryMessenger binaryMessenger, @NotNull Context context
    ) {
        // Without a manager, no handler is set on the channel.
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager == null) {
            return;
        }
        // getDefaultSensor can return null on devices without this sensor. The handler is still
        // attached in that case and reports -1 once on listen.
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        new EventChannel(binaryMessenger, channelName).setStreamHandler(new CompassAccuracyStreamHandler(sensor, sensorManager));
    }
}
