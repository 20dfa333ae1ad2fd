/*
 * Builds and shows the app's dialogs and toasts through static helpers. The float, action and
 * message dialogs each put a layout on a Dialog created with the ExtraResourceIdTable.resourceId
 * theme, fill its text views and wire its buttons so that a tap dismisses the dialog before any
 * caller Runnable runs. Two static fields track the one live toast and the one live loading
 * dialog, so showToast and showLoading replace the previous one and hideLoading closes what
 * showLoading opened. Exceptions raised while building or showing a dialog or toast go to
 * AppUtil.handleException rather than to the caller.
 */
package com.prinotra.android.BestieCam;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.prinotra.android.BestieCam.libapi.AppUtil;

public class DlgUtil {
    /**
     * Last toast from showToast, kept so the next call can cancel it first; null until the first
     * toast.
     */
    public static Toast toast = null;
    /**
     * Dialog opened by showLoading, or null when none is open; shared by showLoading and
     * hideLoading.
     */
    public static Dialog loadingDialog = null;


    /**
     * Confirm dialog whose OK button, labelled str1, dismisses it and then calls run; Cancel or a
     * tap outside only closes it. run must not be null, since it is called from the click listener
     * outside this try block. The dialog moves only when nX and nY are both positive, so (0, 300)
     * keeps the default centred position.
     */
    public static void showFloatDlg(Context context,  int nX, int nY, String message, String str1, final Runnable run)
    {
        try {
            final Dialog dialog = new Dialog(context, ExtraResourceIdTable.resourceId);
            dialog.setContentView(ResIdsPrimary.layoutFloatDlg);
            dialog.setCanceledOnTouchOutside(true);
            ((TextView)dialog.findViewById(ResourceIds.txtMessage)).setText(message);

            Button b = (Button) dialog.findViewById(ResourceIds.btnOk);
            b.setText(str1);
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    run.run();
                }
            });

            Button wb = (Button)dialog.findViewById(ResourceIds.btnCancel);
            wb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });


            if(nX > 0 && nY > 0){
                Window dlgWindow = dialog.getWindow();
                WindowManager.LayoutParams param = dlgWindow.getAttributes();

                // TOP|LEFT gravity makes x and y offsets from the top-left edge instead of from
                // the centre.
                param.gravity = Gravity.TOP | Gravity.LEFT;
                param.x = nX;
                param.y = nY;
            }

            dialog.show();
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    /**
     * Same dialog as the coordinate overload, but a non-null target puts the dialog's top-left
     * corner at the view's top-left on screen; a null target keeps the default position.
     */
    public static void showFloatDlg(Context context,  View target, String message, String str1, final Runnable run)
    {
        try {
            final Dialog dialog = new Dialog(context, ExtraResourceIdTable.resourceId);
            dialog.setContentView(ResIdsPrimary.layoutFloatDlg);
            dialog.setCanceledOnTouchOutside(true);
            ((TextView)dialog.findViewById(ResourceIds.txtMessage)).setText(message);

            Button b = (Button) dialog.findViewById(ResourceIds.btnOk);
            b.setText(str1);
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    run.run();
                }
            });

            Button wb = (Button)dialog.findViewById(ResourceIds.btnCancel);
            wb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });


            if(target != null){
                Window dlgWindow = dialog.getWindow();
                WindowManager.LayoutParams param = dlgWindow.getAttributes();

                int[] loc = new int[2];
                // loc receives the view's absolute screen x and y; a button at (40, 820) puts the
                // dialog's corner there.
                target.getLocationOnScreen(loc);
                int nX = loc[0];
                int nY = loc[1];

                param.gravity = Gravity.TOP | Gravity.LEFT;
                param.x = nX;
                param.y = nY;
            }

            dialog.show();
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    /**
     * Safe to call with nothing open. The field is cleared only when dismiss does not throw.
     */
    public static void hideLoading(){
        try {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
            loadingDialog = null;
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    /**
     * Message dialog with a title, an HTML body, a close button and an OK button labelled str1
     * that dismisses and then calls run. The secondary button only gets its label from
     * ResourceIdTable.strSecondary, and the cancel button is hidden.
     */
    public static void showActionDlg(Context context, String title, String sHtMsg, String str1, final Runnable run)
    {
        try {
            final Dialog dialog = new Dialog(context, ExtraResourceIdTable.resourceId);
            dialog.setContentView(ResIdsPrimary.layoutMsgDlg);
            ((TextView)dialog.findViewById(ResourceIds.txtTitle)).setText(title);
            Button nb = (Button) dialog.findViewById(ResourceIds.btnClose);
            nb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            ((TextView)dialog.findViewById(ResourceIds.txtMessage)).setText(Html.fromHtml(sHtMsg));

            Button b = (Button) dialog.findViewById(ResourceIds.btnOk);
            b.setText(str1);
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    run.run();
                }
            });

            Button ab = (Button)dialog.findViewById(ResourceIds.btnSecondary);
            ab.setText(ResourceIdTable.strSecondary);

            Button wb = (Button)dialog.findViewById(ResourceIds.btnCancel);
            wb.setVisibility(View.GONE);

            dialog.show();
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    /**
     * A dialog still open is dismissed first, so only one is tracked. setCancelable(false) stops
     * the back key from closing it, so it stays up until hideLoading runs.
     */
    public static void showLoading(Context context)
    {
        try {
            if(loadingDialog != null){
                loadingDialog.dismiss();
            }

            loadingDialog = new Dialog(context, ExtraResourceIdTable.resourceId);
            loadingDialog.setContentView(ResIdsPrimary.layoutLoading);
            loadingDialog.setCancelable(false);
            loadingDialog.show();
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    /**
     * Read-only variant of the message layout: title, HTML body, and close and OK buttons that
     * both just dismiss; the secondary and cancel buttons are hidden.
     */
    public static void showMsgDlg(Context context, String title, String sHtMsg)
    {
        try {
            final Dialog dialog = new Dialog(context, ExtraResourceIdTable.resourceId);
            dialog.setContentView(ResIdsPrimary.layoutMsgDlg);
            ((TextView)dialog.findViewById(ResourceIds.txtTitle)).setText(title);
            Button nb = (Button) dialog.findViewById(ResourceIds.btnClose);
            nb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            ((TextView)dialog.findViewById(ResourceIds.txtMessage)).setText(Html.fromHtml(sHtMsg));

            Button b = (Button) dialog.findViewById(ResourceIds.btnOk);
            b.setText(ResourceIdTable.strDismiss);
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            Button ab = (Button)dialog.findViewById(ResourceIds.btnSecondary);
            ab.setVisibility(View.GONE);

            Button wb = (Button)dialog.findViewById(ResourceIds.btnCancel);
            wb.setVisibility(View.GONE);

            dialog.show();
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    /**
     * Posts to the activity's UI thread, so it may be called from any thread. The previous toast
     * is cancelled first, so quick calls replace each other instead of queueing.
     */
    public static void showToast(final Activity activity, final String msg)
    {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    if(toast != null){
                        toast.cancel();
                    }

                    toast = Toast.makeText(activity, msg, Toast.LENGTH_SHORT);
                    toast.show();
                } catch (Exception e) {
                    AppUtil.handleException(e);
                }
            }
        });
    }

    /**
     * Uses the platform AlertDialog instead of the custom layout: plain-text title and message, a
     * warning icon and a single negative dismiss button.
     */
    public static void showWarnDlg(Context context, String title, String message)
    {
        try {
            AlertDialog.Builder b = new AlertDialog.Builder(context);
            b.setTitle(title).setMessage(message)
                    .setIcon(IdResIds.icWarning)
                    .setNegativeButton(ResourceIdTable.strDismiss, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
            AlertDialog ad = b.create();
            ad.show();
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }
}
