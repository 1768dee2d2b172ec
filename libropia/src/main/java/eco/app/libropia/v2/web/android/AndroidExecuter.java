/*
 * Opens Android activities on behalf of a caller holding an Activity: the dialer, an email
 * chooser, a library map and two in-app web views. Each method builds an Intent, often with a
 * Bundle of strings, and starts it from the Activity passed to the constructor. Several string
 * arguments pass through LibropiaUtil.getConvertedString before being stored. The map is opened
 * only after both location permissions are granted.
 */
package eco.app.libropia.v2.web.android;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;

import eco.app.libropia.v2.common.util.LibropiaLog;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.web.LibropiaWebView;
import eco.app.libropia.v2.web.homepage.HomePageWebView;

import java.util.List;

import kr.co.obrinex.common.map.LibMapActivity;

public class AndroidExecuter {

    /**
     * Every Intent is started from this Activity, so it must still be alive when a method is
     * called.
     */
    private Activity activity = null;

    public AndroidExecuter(Activity activity) {

        this.activity = activity;

    }

    /**
     * Keeps only the part of the number before the first "~" and removes every ")". For example,
     * "02)123-4567~8" becomes "02123-4567". The result is passed to Uri.parse as is, and a null
     * number does nothing.
     */
    public void phoneCall(String callNumber) {

        if(callNumber != null) {

            if(callNumber.contains("~")) {

                int indexPoint = callNumber.indexOf("~");

                callNumber = callNumber.substring(0, indexPoint);

            }

            if(callNumber.contains(")")) {

                callNumber = callNumber.replace(")", "");

            }

            activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(callNumber)));

        }

    }

    /**
     * Puts the single address in EXTRA_EMAIL and shows a chooser so the user picks the sending
     * app. A null address does nothing.
     */
    public void showEmailWindow(String emailAddress) {

        if(emailAddress != null) {

            Intent mailIntent = new Intent(Intent.ACTION_SEND);
            mailIntent.setType("plain/text");
            mailIntent.putExtra(Intent.EXTRA_EMAIL , new String[]{emailAddress});

            activity.startActivity(Intent.createChooser(mailIntent, "Send Mail"));

        }

    }

    /**
     * Asks for coarse and fine location through TedPermission. The map activity is started only
     * from the granted callback, so if permission is denied nothing happens.
     */
    public void showLibMap(final String positionInfo, final String useGPS, final String position, final String libName) {

        TedPermission.with(activity)
                .setPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
                .setPermissionListener(new PermissionListener() {

                    @Override
                    public void onPermissionGranted() {

                        try {

                            Bundle bundle = new Bundle();

                            // positionInfo and libName are converted, while useGPS and position
                            // are stored exactly as received.
                            bundle.putString("positionInfo", LibropiaUtil.getConvertedString(positionInfo));

                            bundle.putString("useGPS", useGPS);

                            bundle.putString("position", position);

                            bundle.putString("libName", LibropiaUtil.getConvertedString(libName));

                            Intent intent = new Intent(activity, LibMapActivity.class);

                            intent.putExtras(bundle);

                            activity.startActivity(intent);

                        } catch (Exception e) {

                            LibropiaLog.show(e.getMessage());

                        } catch (NoClassDefFoundError e) {

                            LibropiaLog.show(e.getMessage());

                        }

                    }

                    @Override
                    public void onPermissionDenied(List<String> deniedPermissions) {

                    }

                })
                .check();

    }

    /**
     * The bundle keys match the ones LibropiaWebView reads in onCreate. The ebookLendPage flag is
     * added only when ebookFlag is exactly 1.
     */
    public void showLibHomepage(String httpUrl, String title, int ebookFlag, String libName) {

        Bundle bundle = new Bundle();

        bundle.putString("webViewUrl", LibropiaUtil.getConvertedString(httpUrl));

        bundle.putString("title", LibropiaUtil.getConvertedString(title));

        bundle.putString("libName", libName);

        if(ebookFlag == 1) {

            bundle.putBoolean("ebookLendPage", true);

        }

        Intent intent = new Intent(activity, LibropiaWebView.class);

        intent.putExtras(bundle);

        activity.startActivity(intent);

    }

    /**
     * Like showLibHomepage but opens HomePageWebView and passes no library name or ebook flag.
     */
    public void showOtherHomepage(String httpUrl, String title) {

        Bundle bundle = new Bundle();

        bundle.putString("webViewUrl", LibropiaUtil.getConvertedString(httpUrl));

        bundle.putString("title", LibropiaUtil.getConvertedString(title));

        Intent intent = new Intent(activity, HomePageWebView.class);

        intent.putExtras(bundle);

        activity.startActivity(intent);

    }

}
