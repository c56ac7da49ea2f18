/*
 * Wraps an AlertDialog.Builder: the setters configure the builder, show builds and displays a
 * dialog and keeps it, and dismiss closes that dialog.
 */
package ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * The help-chat's alert: a title, a message and up to two buttons, all given as string resources.
 */
public class FaqDialog {
    private final AlertDialog.Builder builder;
    /**
     * Null until show runs, and each show replaces it. dismiss therefore closes only the most
     * recently shown dialog and does nothing before the first show.
     */
    private AlertDialog dialog;

    public FaqDialog(Context context) {
        builder = new AlertDialog.Builder(context);
    }

    public void setTitle(int titleId) {
        builder.setTitle(titleId);
    }

    public void setMessageRes(int messageId) {
        builder.setMessage(messageId);
    }

    public void setPositiveButtonRes(int textId, DialogInterface.OnClickListener listener) {
        builder.setPositiveButton(textId, listener);
    }

    public void setNegativeButtonRes(int textId, DialogInterface.OnClickListener listener) {
        builder.setNegativeButton(textId, listener);
    }

    public void show() {
        dialog = builder.show();
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
