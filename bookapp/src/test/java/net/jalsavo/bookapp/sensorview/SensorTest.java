package net.jalsavo.bookapp.sensorview;

import static org.junit.Assert.*;
import static net.jalsavo.bookapp.AppDriver.*;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import net.jalsavo.bookapp.AppTestBase;
import net.jalsavo.papyrus.PapyrusLabel;
import net.jalsavo.storebase.SubViewController;

/** Sensor view, opened from the sidebar: the compass label shows the heading that the device's accelerometer and magnetic sensor give. */
public class SensorTest extends AppTestBase {
    @Test
    public void compassFollowsTheSensors() throws Exception {
        SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadow = Shadows.shadowOf(sm);
        Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnet = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadow.addSensor(accel);
        shadow.addSensor(magnet);

        SubViewController sensor = app.openFromSidebar("toSensor", "sensor");
        assertTrue(shadow.hasListener((android.hardware.SensorEventListener) sensor));
        // lying flat, the magnetic north along the device's +x axis: heading 270
        shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accel).setValues(new float[] {0f, 0f, 9.81f}).build());
        shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(magnet).setValues(new float[] {30f, 0f, -40f}).build());
        settle(200);
        assertEquals("270", findObject(sensor.getView(), "heading", PapyrusLabel.class).getText());
    }
}
