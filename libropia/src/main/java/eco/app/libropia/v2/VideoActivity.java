/*
 * Plays the event video with playback controls and, once it ends, hands over to the entry screen.
 */
package eco.app.libropia.v2;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * 응모(이벤트) 영상 재생. 영상 주소는 url_event_video 설정값이며, 재생이 끝나면 응모(EntryActivity)로 넘어간다.
 */
public class VideoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        VideoView videoView = (VideoView) findViewById(R.id.videoView);
        videoView.setMediaController(new MediaController(this));
        // Finishing right after starting EntryActivity takes this screen off the back stack, so
        // going back from the entry screen does not replay the video.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                startActivity(new Intent(VideoActivity.this, EntryActivity.class));
                finish();
            }
        });
        // The URI must be set before start, and it comes from a string resource rather than code.
        videoView.setVideoURI(Uri.parse(getResources().getString(R.string.url_event_video)));
        videoView.start();
    }
}
