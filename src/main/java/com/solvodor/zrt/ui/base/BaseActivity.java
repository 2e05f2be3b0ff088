/*
 * Base activity that hides the title, lets content draw under a status bar coloured by
 * getStatusBarColor, and asks for dark status bar icons where the platform or vendor allows. It
 * also shows one reusable progress dialog, but only while resumed. It routes runtime-permission
 * results to callbacks: requestPermissionsWithCallback records a PermissionRequest under its
 * request code before asking the system, and onRequestPermissionsResult later finds that code in
 * the same list, reports granted or denied, and drops the entry.
 */
package com.solvodor.zrt.ui.base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class BaseActivity extends FragmentActivity {

    /**
     * Created on the first showProgress and reused afterwards, so each activity has one dialog
     * whose message is replaced on every call.
     */
    protected ProgressDialog progressDialog = null;

    /**
     * True from onCreate until onPause and again after each onResume; showProgress does nothing
     * while it is false.
     */
    private boolean resumed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        resumed = true;
        // Window features must be requested before content is set, so subclasses have to call
        // super.onCreate before setContentView.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setupStatusBar();
    }

    public Context getContext() {
        return this;
    }

    private void setupStatusBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {    // 兼容5.0以上版本， toolbar完全融合进状态栏
            // LAYOUT_FULLSCREEN with LAYOUT_STABLE lets content lay out beneath the status bar;
            // from API 23, LIGHT_STATUS_BAR also asks for dark status bar icons.
            getWindow().getDecorView().setSystemUiVisibility(
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                            (View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE) :
                            (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE));
            getWindow().setStatusBarColor(getStatusBarColor());
        }

        // Both vendor calls work through reflection and do nothing on devices that lack the
        // looked-up classes or fields, so they can run on any device.
        setMiuiDarkStatusBar(this, true);
        setMeizuDarkStatusBar(getWindow(), true);
    }

    /**
     * Subclasses override this to tint the status bar on API 21 and above; the default lets the
     * content beneath show through.
     */
    protected int getStatusBarColor() {
        return Color.TRANSPARENT;
    }

    /**
     * Looks up the vendor flag by reflection and passes it as the mask to setExtraFlags, with the
     * flag as the value when dark and 0 when not, so only that one bit is set or cleared; any
     * lookup or call failure is swallowed.
     */
    public static void setMiuiDarkStatusBar(Activity activity, boolean dark) {
        Window window = activity.getWindow();

        Class<? extends Window> clazz = window.getClass();
        try {
            int darkModeFlag = 0;
            Class<?> layoutParams = Class.forName("android.view.MiuiWindowManager$LayoutParams");
            Field field = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE");
            // The field is static, so the object passed to getInt is ignored.
            darkModeFlag = field.getInt(layoutParams);
            Method setExtraFlags = clazz.getMethod("setExtraFlags", int.class, int.class);
            setExtraFlags.invoke(activity.getWindow(), dark ? darkModeFlag : 0, darkModeFlag);
        } catch (Exception ignored) {

        }
    }

    /**
     * Returns true only when the flag was read, changed and written back; a null window or any
     * reflection failure gives false and leaves the attributes unchanged.
     */
    public static boolean setMeizuDarkStatusBar(Window window, boolean dark) {
        boolean result = false;
        if (window != null) {
            try {
                WindowManager.LayoutParams lp = window.getAttributes();
                Field darkFlag = WindowManager.LayoutParams.class
                        .getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON");
                Field meizuFlags = WindowManager.LayoutParams.class
                        .getDeclaredField("meizuFlags");
                darkFlag.setAccessible(true);
                meizuFlags.setAccessible(true);
                int bit = darkFlag.getInt(null);
                // Read-modify-write keeps the other vendor bits: with value 0b0100 and bit 0b0001,
                // dark gives 0b0101 and light gives 0b0100.
                int value = meizuFlags.getInt(lp);
                if (dark) {
                    value |= bit;
                } else {
                    value &= ~bit;
                }
                meizuFlags.setInt(lp, value);
                // Changing the LayoutParams object has no effect on the window until it is handed
                // back through setAttributes.
                window.setAttributes(lp);
                result = true;
            } catch (Exception e) {
                result = false;
            }
        }
        return result;
    }

    public void showProgress(int resId) {
        // A call made while paused is dropped, not queued, so no dialog is shown over a window
        // that is not in front.
        if (!resumed) {
            return;
        }

        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setCanceledOnTouchOutside(false);
        }
        progressDialog.setMessage(getString(resId));
        progressDialog.show();
    }

    public void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The first pending request with a matching code wins; a result whose code has no pending
        // request still reaches super but fires no callback.
        List<PermissionRequest> permissionRequests = getPermissionRequests();
        PermissionRequest request = null;
        for (PermissionRequest permissionRequest : permissionRequests) {
            if (permissionRequest.getRequestCode() == requestCode) {
                request = permissionRequest;
                break;
            }
        }
        if (request != null) {
            request.setGrantResults(grantResults);
            // Granted only when there is at least one result and every result is
            // PERMISSION_GRANTED: [GRANTED, DENIED] counts as denied, and so does an empty array.
            boolean grant = grantResults != null && grantResults.length > 0;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    grant = false;
                    break;
                }
            }
            if (grant) {
                if (request.callback != null) {
                    request.callback.onPermissionGranted(requestCode, permissions);
                }
            } else {
                if (request.callback != null) {
                    request.callback.onPermissionDenied(requestCode, permissions);
                }
            }

            // Removing the entry means a later result with the same code cannot fire this callback
            // a second time.
            permissionRequests.remove(request);
        }
    }

    public void requestPermissionsWithCallback(String[] permissions, int requestCode, PermissionCallback callback) {
        // Null or empty input returns without calling the callback at all.
        if (permissions == null || permissions.length <= 0) {
            return;
        }

        List<String> needPermissions = new ArrayList<String>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                needPermissions.add(permission);
            }
        }

        // When everything is already granted, the callback fires at once with the full original
        // array and no request is stored, so callback must be non-null on this path.
        if (needPermissions.isEmpty()) {
            callback.onPermissionGranted(requestCode, permissions);
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] requested = new String[needPermissions.size()];
            needPermissions.toArray(requested);
            // Only the missing permissions are requested, and the entry is stored before
            // requestPermissions so that onRequestPermissionsResult can find it by its code.
            PermissionRequest request = new PermissionRequest(requestCode, requested, callback);
            getPermissionRequests().add(request);
            requestPermissions(requested, requestCode);
        }
    }


    private List<PermissionRequest> permissionRequests;

    /**
     * Created lazily and returned live, so a caller that adds or removes entries changes the
     * pending set itself.
     */
    public List<PermissionRequest> getPermissionRequests() {
        return permissionRequests == null ?
                (permissionRequests = new ArrayList<PermissionRequest>()) : permissionRequests;
    }

    /**
     * Pairs a request code with the callback to notify; onRequestPermissionsResult matches it by
     * code alone.
     */
    private static class PermissionRequest {
        private int requestCode;
        private String[] permissions;
        private PermissionCallback callback;
        private int[] grantResults;

        public PermissionRequest(int requestCode, String[] permissions, PermissionCallback callback) {
            this.requestCode = requestCode;
            this.permissions = permissions;
            this.callback = callback;
        }

        public void setGrantResults(int[] grantResults) {
            this.grantResults = grantResults;
        }

        public int getRequestCode() {
            return requestCode;
        }
    }

}
