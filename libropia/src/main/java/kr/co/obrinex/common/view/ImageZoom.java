/*
 * Opens a full-screen dialog showing one image, fitted and centred on black, which closes when
 * tapped. The drawable passed in wins; otherwise the thumbnail's own drawable is used, and if
 * there is neither, nothing is shown.
 */
package kr.co.obrinex.common.view;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

/**
 * Shows an image enlarged over the whole screen; a touch closes it.
 */
public class ImageZoom {

	public void zoomImageFromThumb(Activity activity, ImageView thumbView, Drawable image) {
		if (image == null) {
			image = thumbView.getDrawable();
		}
		if (image == null) {
			return;
		}
		final Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		ImageView expanded = new ImageView(activity);
		expanded.setScaleType(ImageView.ScaleType.FIT_CENTER);
		expanded.setImageDrawable(image);
		expanded.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
		expanded.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		// MATCH_PARENT in both directions makes the image view fill the dialog, so a tap anywhere
		// on screen reaches the dismiss listener.
		dialog.setContentView(expanded, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		dialog.show();
	}
}
