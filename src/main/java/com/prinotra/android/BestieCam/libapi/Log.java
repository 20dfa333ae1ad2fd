/*
 * Gates Android logging, toasts and debug dialogs behind a static enabled flag set by init, and
 * keeps an in-memory transcript in logText. The logcat wrappers also check level: e needs 1, d 2,
 * w 3 and i 4. level starts at 0 and init does not set it, so those four print nothing until it is
 * raised. The dialog and toast helpers post to the activity's UI thread and keep the last instance
 * in a static field, so a new one is not stacked on a visible one.
 */
package com.prinotra.android.BestieCam.libapi;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.Html;
import android.util.TypedValue;
import android.widget.TextView;
import android.widget.Toast;

public class Log {

    public static boolean enabled = false;
    public static int level;
    public static boolean toastEnabled = false;
    public static Toast toastView = null;
    public static boolean dialogEnabled = false;
    public static AlertDialog alertDialog = null;
    public static AlertDialog textDialog = null;
    public static boolean alertEnabled = false;
    public static String logText = "";

    public static void i(String tag, String message) {
        if (!enabled || level < 4)
            return;
        android.util.Log.i(tag, message);
    }

    public static void d(String tag, String message) {
        if (!enabled || level < 2)
            return;
        android.util.Log.d(tag, message);
    }

    public static void w(String tag, String message) {
        if (!enabled || level < 3)
            return;
        android.util.Log.w(tag, message);
    }

    public static void e(String tag, String message) {
        if (!enabled || level < 1)
            return;
        android.util.Log.e(tag, message);
    }

    /**
     * Enabling also turns toasts on. Disabling clears the transcript and drops both dialog
     * references. dialogEnabled and alertEnabled become false either way.
     */
    public static void init(boolean isEn) {
        try {
            enabled = isEn;
            toastEnabled = isEn;
            dialogEnabled = false;
            alertEnabled = false;
            if (!enabled) {
                logText = "";
                alertDialog = null;
                textDialog = null;
            }
        }
        catch (Exception e) { e.printStackTrace(); }}

    /**
     * Appends to logText, which keeps growing while logging is enabled, and echoes the message to
     * logcat under LogMsg whatever the level.
     */
    public static void addMsg(String msg) {
        if (!enabled)
            return;
        logText += (msg + "\n");
        android.util.Log.d("LogMsg", msg);
    }

    public static void addTst(Activity act, String msg) {
        if (!enabled)
            return;
        logText += (msg + "\n");
        android.util.Log.d("LogMsg", msg);
        toast(act, msg);
    }

    public static void alertDlg(Activity act, String title, String msg) {
        alertDlg(act, title, msg, null);
    }

    /**
     * Does nothing while a previous alert is still showing, so only one is visible. The button
     * reads OK when onClose is given and Close otherwise, and onClose runs after dismissal.
     */
    public static void alertDlg(Activity act, String title, String msg, Runnable onClose) {
        if (!enabled || act == null)
            return;
        android.util.Log.d("LogDlg", msg);
        act.runOnUiThread(() -> {
            try {
                if (alertDialog != null && alertDialog.isShowing())
                    return;
                String ok = (onClose == null? "Close" : "OK");
                AlertDialog.Builder builder = new AlertDialog.Builder(act);
                builder.setTitle("[Beta] " + title)
                        .setMessage(msg)
                        .setNegativeButton(ok, (dialog, id) -> {
                            dialog.dismiss();
                            if (onClose != null)
                                onClose.run();
                        });
                alertDialog = builder.create();
                alertDialog.show();
            } catch (Exception e) { e.printStackTrace(); }
        });
    }

    /**
     * Renders msg as HTML, using compact mode on Android N and later and the single-argument
     * fromHtml below that. Like alertDlg, it does nothing while a previous text dialog is showing.
     */
    public static void textDlg(Activity act, String title, String msg) {
        if (!enabled)
            return;
        if (act == null)
            return;
        android.util.Log.d("LogDlg", msg);
        act.runOnUiThread(() -> {
            try {
                if (textDialog != null && textDialog.isShowing())
                    return;
                TextView textView = new TextView(act);
                int pad = AppUtil.dp2Px(10f);
                textView.setPadding(pad, pad, pad, pad);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                    textView.setText(Html.fromHtml(msg, Html.FROM_HTML_MODE_COMPACT));
                }
                else {
                    textView.setText(Html.fromHtml(msg));
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(act);
                builder.setTitle("[Beta] " + title)
                        .setView(textView)
                        .setNegativeButton("Close", (dialog, id) -> {
                            dialog.dismiss();
                        });
                textDialog = builder.create();
                textDialog.show();
            } catch (Exception e) { e.printStackTrace(); }
        });
    }

    /**
     * Both enabled and toastEnabled must be true. The previous toast is cancelled before the new
     * one shows, so rapid calls replace each other instead of queuing.
     */
    public static void toast(Activity act, String msg) {
        if (!enabled || !toastEnabled)
            return;
        if (act == null)
            return;
        android.util.Log.d("LogTst", msg);
        act.runOnUiThread(() -> {
            try {
                if (toastView != null)
                    toastView.cancel();
                toastView = Toast.makeText(act, "[Beta] " + msg, Toast.LENGTH_SHORT);
                toastView.show();
            } catch (Exception e) { e.printStackTrace(); }
        });
    }
}
