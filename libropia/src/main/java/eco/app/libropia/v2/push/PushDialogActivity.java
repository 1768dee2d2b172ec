/*
 * Shows a pushed message on a dialog-style screen, using the "ticker" extra as the title and the
 * "msg" extra as the body. The single button closes the screen. Opening the screen also cancels
 * the status-bar notification posted under id 101.
 */
package eco.app.libropia.v2.push;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import eco.app.libropia.v2.R;

public class PushDialogActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.push_msg);

        String msg = "";
        // When the extra is absent, the empty default stays in place, so the view shows blank text
        // instead of failing on a missing key.
        if(getIntent().hasExtra("msg")){
            msg = getIntent().getStringExtra("msg");
        }

        String ticker = "";
        if(getIntent().hasExtra("ticker")){
            ticker = getIntent().getStringExtra("ticker");
        }

        ((TextView)findViewById(R.id.textLoginTitle)).setText(ticker);
        ((TextView)findViewById(R.id.loginWinMsgText)).setText(msg);
        ((Button)findViewById(R.id.btnLogin)).setText("확인");
        findViewById(R.id.btnLogin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes only this screen; the notification was already cleared during onCreate.
                finish();
            }
        });

        NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes only the notification posted with id 101 and no tag; notifications under other
        // ids stay.
        nm.cancel(101);
    }
}
