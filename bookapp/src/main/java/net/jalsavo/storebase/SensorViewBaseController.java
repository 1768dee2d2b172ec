/*
 * Drives compass views from the accelerometer and magnetometer. Listeners are registered when the
 * view is about to appear and removed when it disappears. Each reading is cloned, and once both
 * sensors have reported, their latest values are combined into an azimuth. Views whose "type" is
 * "compass" are collected as the catalog builds them. Labels among them show the azimuth as text,
 * and other views are turned with a short animation. reloadCatalogView empties the list before a
 * rebuild so that views are collected fresh.
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;

import java.util.ArrayList;

import net.jalsavo.papyrus.PapyrusLabel;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusSbmlView;
import net.jalsavo.papyrus.basekit.BKGeometry;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.store.StoreCatalog;

public class SensorViewBaseController extends StoreViewBaseController implements SensorEventListener {

    protected SensorManager mSensorManager;
    protected Sensor mAccelerometer;
    protected Sensor mMagneticField;
    /**
     * Holds the negated rotation last animated to, which is the angle the rotating compass views
     * currently show; the next animation starts from it.
     */
    protected float mLastAzimuth;
    /**
     * Latest sensor values, each null until its sensor first reports; the azimuth is computed only
     * once both are set.
     */
    protected float mGravity[];
    protected float mGeoMagnetic[];
    /**
     * Filled by storeViewCreateViewForObject during catalog building and emptied on every reload.
     */
    protected ArrayList<PapyrusObjectView> mCompassViews;

    public SensorViewBaseController(final MainViewBaseController mainViewController) {
        super(mainViewController);
    }

    @Override
    protected String getXmlName() {
        return BaseKit.isTablet() ? "sensorview_controller_tablet" : "sensorview_controller_phone";
    }

    @Override
    protected void initAttributes() {
        super.initAttributes();

        mSensorManager = (SensorManager)BaseKit.getSystemService(Context.SENSOR_SERVICE);
        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mMagneticField = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        mCompassViews = new ArrayList<PapyrusObjectView>();

        mGravity = null;
        mGeoMagnetic = null;
        mLastAzimuth = 0;
    }

    @Override
    public void viewWillAppear() {
        super.viewWillAppear();

        // Listening only runs between appear and disappear, so sensor events are not handled while
        // the screen is hidden.
        mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_UI);
        mSensorManager.registerListener(this, mMagneticField, SensorManager.SENSOR_DELAY_UI);
    }

    @Override
    public void viewDidDisappear() {
        super.viewDidDisappear();

        // One call removes this listener from both sensors.
        mSensorManager.unregisterListener(this);
    }

    @Override
    protected StoreCatalog getDefaultCatalog() {
        return getMainStore().getCatalogForIdentifier("Default");
    }

    @Override
    protected String getDefaultSubcatalog() {
        return null;
    }

    @Override
    public void reloadCatalogView() {
        // The reload recreates every view through storeViewCreateViewForObject, which adds compass
        // views again; clearing first keeps stale views from piling up.
        mCompassViews.clear();

        super.reloadCatalogView();
    }

    protected void updateCompassViews() {
        float rotate[] = new float[16];
        float orientations[] = new float[3];
        float azimuth;

        SensorManager.getRotationMatrix(rotate, null, mGravity, mGeoMagnetic);
        // orientations[0] is the azimuth in radians, from -π to π; it becomes degrees below, so
        // for example -90° maps to 270°.
        SensorManager.getOrientation(rotate, orientations);

        // normalize to [0, 360)
        azimuth = (BKGeometry.radiansToDegrees(orientations[0]) + 360) % 360;

        // Rotation equivalent to azimuth, chosen within half a turn of the last angle so the
        // animation takes the short way round.
        float rotation = azimuth;
        // Example: mLastAzimuth is -350 and the new azimuth is 10. Since 10 + (-350) = -340 <
        // -180, rotation becomes 370, so the animation runs from -350 to -370, a 20° turn rather
        // than 340°.
        while (rotation + mLastAzimuth > 180) {
            rotation -= 360;
        }
        while (rotation + mLastAzimuth < -180) {
            rotation += 360;
        }

        for (PapyrusObjectView objectView : mCompassViews) {
            if (objectView instanceof PapyrusLabel) {
                final PapyrusLabel label = (PapyrusLabel)objectView;
                // Labels show the normalized azimuth, not the unwrapped rotation, using the
                // label's "format" property with "%.1f" as the default.
                final String format = label.valueForProperty("format", "%.1f");
                label.setText(String.format(format, azimuth));
            } else {
                rotateCompassView(objectView, rotation);
            }
        }

        // Stored negated because the animation targets -rotation. This must run after the loop,
        // because rotateCompassView reads the old value as its start angle.
        mLastAzimuth = -rotation;
    }

    protected void rotateCompassView(PapyrusObjectView objectView, float azimuth) {
        // Turns about the view centre from the previous angle to -azimuth; here azimuth is the
        // unwrapped rotation passed in.
        RotateAnimation rotateAnimation = new RotateAnimation(mLastAzimuth, -azimuth, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

        rotateAnimation.setDuration(250);
        // Fill-after keeps the view at its end angle once the 250 ms animation finishes; otherwise
        // it would snap back.
        rotateAnimation.setFillAfter(true);

        objectView.startAnimation(rotateAnimation);
    }

    @Override
    public PapyrusObjectView storeViewCreateViewForObject(final StoreBaseView storeView, final PapyrusObject object, final PapyrusSbmlView sbmlView, final PapyrusObjectHelper objectHelper) {
        PapyrusObjectView objectView = storeView.createViewForStockObject(object, sbmlView, objectHelper);

        if (objectView != null) {
            // Only views whose "type" property is "compass" are tracked; all others are returned
            // untouched.
            if ("compass".equals(objectView.valueForProperty("type"))) {
                mCompassViews.add(objectView);
            }
        }

        return objectView;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // The values are cloned because Android may reuse a SensorEvent and its array after
            // this callback returns.
            mGravity = event.values.clone();

            if (mGravity != null && mGeoMagnetic != null) {
                updateCompassViews();
            }
        }
        else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            mGeoMagnetic = event.values.clone();

            if (mGravity != null && mGeoMagnetic != null) {
                updateCompassViews();
            }
        }
    }

    @Override
    public void release() {
        super.release();
    }

}
