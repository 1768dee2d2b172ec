/*
 * Shows the full text of one agreement: reads the HTML content and title passed as intent extras,
 * renders them, and closes when the close button is pressed.
 */
package eco.app.libropia.v2.member;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import eco.app.libropia.v2.R;

public class LibropiaUserAgreementDetailActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.libropia_user_agree_fulltext);

        // When an extra is absent, the empty-string default is kept, so the title view and
        // Html.fromHtml still get a string.
        String content = "";
        if(getIntent().hasExtra("content")){
            content = getIntent().getStringExtra("content");
        }
        String title = "";
        if(getIntent().hasExtra("title")){
            title = getIntent().getStringExtra("title");
        }

        ((TextView) findViewById(R.id.textTitle)).setText("약관 전문");

        TextView
                textAgreeTitle = (TextView) findViewById(R.id.textAgreeTitle),
                textAgree = (TextView) findViewById(R.id.textAgree);

        textAgreeTitle.setText(title);
        textAgree.setText(Html.fromHtml(content));

        findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
