/*
 * Stand-in for TedPermission 2.x (com.gun0912.tedpermission.TedPermission), the runtime permission helper.
 * Maven Central serves only 3.x, which has no TedPermission.with(Context) and needs AndroidX. Does the real work
 * with the support library: permissions already granted are reported at once; the others are asked for through a
 * headless support fragment (after the rationale message, when one is set) and the answer goes to the listener.
 */
package com.gun0912.tedpermission;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class TedPermission {

    public static Builder with(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;
        private PermissionListener listener;
        private String[] permissions = new String[0];
        private CharSequence rationaleMessage;

        Builder(Context context) {
            this.context = context;
        }

        public Builder setPermissionListener(PermissionListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder setPermissions(String... permissions) {
            this.permissions = permissions;
            return this;
        }

        public Builder setRationaleMessage(int resId) {
            return setRationaleMessage(context.getText(resId));
        }

        public Builder setRationaleMessage(CharSequence message) {
            this.rationaleMessage = message;
            return this;
        }

        public void check() {
            if (listener == null) {
                throw new IllegalArgumentException("You must setPermissionListener() on TedPermission");
            }
            final List<String> denied = new ArrayList<>();
            for (String p : permissions) {
                if (ContextCompat.checkSelfPermission(context, p) != PackageManager.PERMISSION_GRANTED) {
                    denied.add(p);
                }
            }
            if (denied.isEmpty()) {
                listener.onPermissionGranted();
            } else if (Build.VERSION.SDK_INT < 23 || !(context instanceof FragmentActivity)) {
                listener.onPermissionDenied(denied);
            } else if (rationaleMessage != null) {
                new AlertDialog.Builder(context).setMessage(rationaleMessage).setCancelable(false)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                request(denied);
                            }
                        }).show();
            } else {
                request(denied);
            }
        }

        private void request(List<String> denied) {
            RequestFragment fragment = new RequestFragment();
            fragment.listener = listener;
            fragment.asked = denied.toArray(new String[0]);
            ((FragmentActivity) context).getSupportFragmentManager().beginTransaction()
                    .add(fragment, RequestFragment.TAG).commitAllowingStateLoss();
        }
    }

    /** Asks for the permissions once it is attached and hands the answer to the listener. */
    public static class RequestFragment extends Fragment {
        static final String TAG = "TedPermission";
        private static final int REQUEST_CODE = 10;
        PermissionListener listener;
        String[] asked;

        @Override
        public void onCreate(android.os.Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (asked == null) {
                remove();
            } else if (savedInstanceState == null) {
                requestPermissions(asked, REQUEST_CODE);
            }
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] perms, int[] results) {
            if (requestCode != REQUEST_CODE) {
                return;
            }
            List<String> denied = new ArrayList<>();
            for (int i = 0; i < perms.length; i++) {
                if (i >= results.length || results[i] != PackageManager.PERMISSION_GRANTED) {
                    denied.add(perms[i]);
                }
            }
            if (perms.length == 0) {
                for (String p : asked) {
                    denied.add(p);
                }
            }
            remove();
            if (listener != null) {
                if (denied.isEmpty()) {
                    listener.onPermissionGranted();
                } else {
                    listener.onPermissionDenied(denied);
                }
            }
        }

        private void remove() {
            if (getFragmentManager() != null) {
                getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            }
        }
    }
}
