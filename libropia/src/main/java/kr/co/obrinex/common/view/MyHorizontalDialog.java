/*
 * A download dialog with a title, a progress bar and a percent label. Callers push progress
 * through setProgress, which passes the percent to a Handler so the views update on the thread
 * that built the dialog.
 */
package kr.co.obrinex.common.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.ProgressBar;
import android.widget.TextView;

import eco.app.libropia.v2.R;

public class MyHorizontalDialog extends Dialog{
	private ProgressBar progressBar=null;
	private TextView tv=null;
	private TextView message=null;
	public MyHorizontalDialog(Context context) {
		super(context, R.style.Dialog);
		setContentView(R.layout.dialog_download);
		progressBar=(ProgressBar)findViewById(R.id.progress);
		tv=(TextView)findViewById(android.support.v4.R.id.title);
		message=(TextView)findViewById(R.id.message);
		message.setText("0 %");
	}
	public void setTitle(String title){
		tv.setText(title);
	}
	/**
	 * The percent travels in msg.what. Because of this, the call can come from a worker thread
	 * without touching the views directly.
	 */
	public void setProgress(int percent){
		Message msg=mHandler.obtainMessage();
		msg.what=percent;
		mHandler.sendMessage(msg);
	}
	/**
	 * A Handler made with no Looper binds to the constructing thread's looper, so messages run
	 * where the dialog was created.
	 */
	private Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			int percent=msg.what;
			progressBar.setProgress(percent);
			message.setText(percent+" %");
		}
	};
	
}
