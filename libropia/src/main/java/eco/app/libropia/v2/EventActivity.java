/*
 * Event screen that watches Bluetooth state and beacon detection broadcasts, and leads the user
 * from turning Bluetooth on, to finding a beacon, to a button that opens VideoActivity. The beacon
 * service is started whenever Bluetooth is on or turning on. It is stopped once two beacons are
 * reported or the screen is destroyed. A status text pulses with a repeating fade animation, and
 * the receiver, registered only between onResume and onPause, updates that text.
 */
package eco.app.libropia.v2;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.TextSwitcher;
import android.widget.TextView;

import eco.app.libropia.v2.service.BeaconService;

public class EventActivity extends Activity {
    /**
     * Built in onCreate and registered in onResume, so the receiver only hears these three actions
     * while the screen is in front.
     */
    IntentFilter filter;
    private TextView tv;
    private TextSwitcher textSwitcher;
    private Animation fadeOut;
    private Animation fadeIn;
    private Button eventBtn;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event);
        // Made visible only when a beacon detection broadcast arrives.
        eventBtn = (Button)findViewById(R.id.event);
        eventBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i  = new Intent(EventActivity.this, VideoActivity.class);
                startActivity(i);
            }
        });
        filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction("eco.app.libropia.beacon.detect");
        filter.addAction("DETECT_BEACON_TWO");



        fadeOut = new AlphaAnimation(1.0f,0.1f);
        fadeOut.setInterpolator(new DecelerateInterpolator());

        fadeIn = new AlphaAnimation(0.1f,1.0f);
        fadeIn.setInterpolator(new AccelerateInterpolator());

        // With true, the set shares one interpolator across its child animations; both fades start
        // together and take the set's 2000 ms duration, and the set is asked to repeat without
        // end.
        AnimationSet aSet = new AnimationSet(true);
        aSet.addAnimation(fadeOut);
        aSet.addAnimation(fadeIn);
        aSet.setRepeatMode(Animation.RESTART);
        aSet.setRepeatCount(Animation.INFINITE);
        aSet.setDuration(2000);
        aSet.setFillAfter(true);


        // onAnimationEnd restarts the same set on the status text, so the pulse continues even
        // when the set stops after a run.
        aSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                tv.startAnimation(aSet);
            }
        });



        // The status view is looked up after the listener is built; the listener reads the field
        // only when it fires, so it sees this value.
        tv = (TextView)findViewById(R.id.eventStatus);
        tv.startAnimation(aSet);

        // Runs once at creation; later changes arrive through the receiver, which calls this
        // method again.
        blueToothCheck();
    }

    @Override
    protected void onResume() {

        super.onResume();
        registerReceiver(receiver, filter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Must stay paired with the registration in onResume; unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        unregisterReceiver(receiver);
    }

    /**
     * When the device has no Bluetooth adapter, nothing is shown or started; states other than the
     * four handled ones leave the text unchanged. Calling startService while the service already
     * runs does not create a second instance.
     */
    private void blueToothCheck() {
        if(BluetoothAdapter.getDefaultAdapter() != null) {
            switch(BluetoothAdapter.getDefaultAdapter().getState()) {
                case BluetoothAdapter.STATE_OFF:
                case BluetoothAdapter.STATE_TURNING_OFF:
                    tv.setText("블루투스를 켜 주시기 바랍니다.");
                    break;
                case BluetoothAdapter.STATE_ON:
                case BluetoothAdapter.STATE_TURNING_ON:
                    startService(new Intent(EventActivity.this, BeaconService.class));
                    tv.setText("비콘을 찾아보세요.");
                    break;
            }
        }
    }


    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                // 상태가 변경되면 다시 체크함
                blueToothCheck();

            }
            // A single detection shows the invitation and reveals the button that leads to the
            // video.
            if(action.equals("eco.app.libropia.beacon.detect")) {
                tv.setText("비콘을 찾았습니다.\n비콘시스템에 대한 간략한 동영상 시청 후 이벤트 응모가 가능합니다.\n버튼을 터치해 주세요.");
                eventBtn.setVisibility(View.VISIBLE);
            }
            if(action.equals("DETECT_BEACON_TWO")) {
                tv.setText("비콘을 두 개 찾았습니다.");
                // Once two beacons are found, scanning is no longer needed, so the service is
                // stopped while the screen stays open.
                stopService(new Intent(EventActivity.this, BeaconService.class));
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopService(new Intent(EventActivity.this, BeaconService.class));
    }
}
