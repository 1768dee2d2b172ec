/*
 * Test screen that binds eight text views for beacon identifiers, then opens a book file from
 * external storage through BookApplication. Once connected, the ServiceConnection sends the
 * service a Messenger wrapping a handler. The service is expected to reply with messages whose obj
 * is a four-element Object array: a Beacon array followed by three single beacons. The handler
 * writes each beacon's major and minor values into the text views.
 */
package eco.app.libropia.v2;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.wjopms.bookapp.BookApplication;

import org.altbeacon.beacon.Beacon;

//test
public class BeaconTestActivity extends AppCompatActivity {
    private Messenger serviceMessenger;
    /**
     * Static and filled in onCreate; the handler needs it set before any message arrives.
     */
    private static TextView[] textViews;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_beacon_test);
        // Slots 0 to 4 are meant for the beacon array and slots 5 to 7 for the three single
        // beacons in each message.
        textViews = new TextView[8];
        textViews[0] = (TextView)findViewById(R.id.b1);
        textViews[1] = (TextView)findViewById(R.id.b2);
        textViews[2] = (TextView)findViewById(R.id.b3);
        textViews[3] = (TextView)findViewById(R.id.b4);
        textViews[4] = (TextView)findViewById(R.id.b5);
        textViews[5] = (TextView)findViewById(R.id.b6);
        textViews[6] = (TextView)findViewById(R.id.b7);
        textViews[7] = (TextView)findViewById(R.id.b8);
        BookApplication bm = new BookApplication();
        bm.initialize(BeaconTestActivity.this);
        // The book path is the external storage root followed by an apk folder and a fixed file
        // name.
        bm.openBook(Environment.getExternalStorageDirectory().getAbsolutePath() + "/apk/" +"CPP0000631001.BXP");

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private class BeaconTestHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Element 0 is cast to a Beacon array and elements 1 to 3 to single beacons; a message
            // shaped differently throws ClassCastException or ArrayIndexOutOfBoundsException.
            Beacon[] beacons = (Beacon[])((Object[])msg.obj)[0];
            Beacon tmp1 = (Beacon)((Object[])msg.obj)[1];
            Beacon tmp2 = (Beacon)((Object[])msg.obj)[2];
            Beacon tmp3 = (Beacon)((Object[])msg.obj)[3];

            // Clears every slot first so entries from a previous message with more beacons do not
            // remain.
            for(int x = 0 ; x < textViews.length ; x++) {
                textViews[x].setText("");
            }

            if(beacons != null) {
                // The array must hold at most eight beacons; entries at index five or above are
                // overwritten below when the matching single beacon is non-null. Id2 and Id3 are
                // the major and minor identifiers.
                for (int i = 0; i < beacons.length; i++) {
                    textViews[i].setText("MAJOR : " + beacons[i].getId2().toString() + "MINOR : " + beacons[i].getId3().toString());
                }
            }

            if(tmp1 != null) {
                textViews[5].setText("MAJOR : " + tmp1.getId2().toString() + "MINOR : " + tmp1.getId3().toString());
            }
            if(tmp2 != null) {
                textViews[6].setText("MAJOR : " + tmp2.getId2().toString() + "MINOR : " + tmp2.getId3().toString());
            }
            if(tmp3 != null) {
                textViews[7].setText("MAJOR : " + tmp3.getId2().toString() + "MINOR : " + tmp3.getId3().toString());
            }

        }
    }

    private ServiceConnection svc = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceMessenger = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The reply Messenger goes out as the first message, so the service knows where to
            // post beacon results.
            serviceMessenger = new Messenger(service);
            if (serviceMessenger != null) {
                Message msg = new Message();
                msg.obj = new Messenger(new BeaconTestActivity.BeaconTestHandler());
                try {
                    serviceMessenger.send(msg);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    };
}
