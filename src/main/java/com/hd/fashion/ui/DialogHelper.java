package com.hd.fashion.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.hd.fashion.tattoo.name.my.photo.editor.R;
import com.hd.fashion.util.Logger;
import com.hd.fashion.util.ScreenUtils;

/**
 * Alerts and short messages. A helper shows one dialog at a time: showing another or dismiss()
 * closes the one it showed before. Short messages are toasts.
 */
public class DialogHelper {
    /**
     * Request code of the network settings screen opened from a blocking alert;
     * SplashActivity.onActivityResult loads its data again when it comes back.
     */
    private static final int REQUEST_NETWORK_SETTINGS = 212;
    private AlertDialog dialog;

    public DialogHelper() {
    }

    /**
     * A plain alert closes with OK, by back or by a tap outside. A blocking one closes only
     * through its Settings button, which opens the network settings.
     */
    public void showAlert(Context context, String title, String message, boolean blocking) {
        dismiss();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(!blocking);
        if (blocking) {
            builder.setPositiveButton(R.string.util_btn_settings, (d, which) ->
                    ((Activity) context).startActivityForResult(new Intent(Settings.ACTION_WIRELESS_SETTINGS), REQUEST_NETWORK_SETTINGS));
        } else {
            builder.setPositiveButton(R.string.btn_ok, null);
        }
        show(builder);
    }

    public void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public void showMessage(Context context, String message) {
        showToast(context, message);
    }

    /**
     * Asks for the new version; Update opens this app's store page. It cannot be cancelled.
     */
    public void showUpdateDialog(Context context) {
        dismiss();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.util_title_update);
        builder.setMessage(context.getString(R.string.util_msg_update, context.getString(R.string.app_name)));
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.util_btn_update, (d, which) -> {
            try {
                ScreenUtils.openStorePage(context, context.getPackageName());
            } catch (Exception e) {
                Logger.logException(e);
            }
        });
        show(builder);
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }

    private void show(AlertDialog.Builder builder) {
        dialog = builder.create();
        dialog.show();
    }
}
