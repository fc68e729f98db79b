/*
 * Builds and shows alert dialogs that report their outcome through a listener or a runnable. Both
 * public kinds start from the shared builder, which sets the message and the optional title and
 * icon, then add their buttons and show at once. The data object given to a question dialog comes
 * back unchanged with every answer, so one listener can serve several dialogs.
 */
package com.ralvavan.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

/** Simple alert dialogs. */
public class DialogUtils
{
    /** Answer of a question dialog; data is the value given when it was shown. */
    public interface SimpleQuestionListener
    {
        /**
         * yes is true for the positive button and false for the negative one.
         */
        void dialogResponse(boolean yes, Object data);

        /**
         * Called on cancel, such as the back key, instead of dialogResponse.
         */
        void dialogCancelled(Object data);
    }

    public static void showSimpleQuestionDial(Context context, int iconRes, String title, String message, String positiveLabel, String negativeLabel,
            SimpleQuestionListener listener)
    {
        // The short form passes null as data.
        showSimpleQuestionDial(context, iconRes, title, message, positiveLabel, negativeLabel, listener, null);
    }

    /**
     * A dialog with a positive button and, if negativeLabel is given, a negative one. The buttons
     * answer dialogResponse(true/false, data); a cancel (back key) answers dialogCancelled(data).
     * An icon of 0 or less means none.
     */
    public static void showSimpleQuestionDial(Context context, int iconRes, String title, String message, String positiveLabel, String negativeLabel,
            final SimpleQuestionListener listener, final Object data)
    {
        AlertDialog.Builder builder = builder(context, iconRes, title, message);
        builder.setPositiveButton(positiveLabel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // A null listener is allowed; the button then only closes the dialog.
                if (listener != null)
                {
                    listener.dialogResponse(true, data);
                }
            }
        });
        // A null negativeLabel leaves one button, so dialogResponse(false, data) can then never be
        // called.
        if (negativeLabel != null)
        {
            builder.setNegativeButton(negativeLabel, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    if (listener != null)
                    {
                        listener.dialogResponse(false, data);
                    }
                }
            });
        }
        // Cancel has its own callback so a caller can tell it from a negative answer.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                if (listener != null)
                {
                    listener.dialogCancelled(data);
                }
            }
        });
        // Shows the dialog and returns at once; answers arrive later through the listeners.
        builder.show();
    }

    /** A message with an OK button; onOk (may be null) runs when it is pressed. */
    public static void showSimpleDialog(Context context, int iconRes, String title, String message, final Runnable onOk)
    {
        AlertDialog.Builder builder = builder(context, iconRes, title, message);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if (onOk != null)
                {
                    onOk.run();
                }
            }
        });
        builder.show();
    }

    private static AlertDialog.Builder builder(Context context, int iconRes, String title, String message)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setMessage(message);
        // A null or empty title sets no title.
        if (!TextUtils.isEmpty(title))
        {
            builder.setTitle(title);
        }
        if (iconRes > 0)
        {
            builder.setIcon(iconRes);
        }
        return builder;
    }
}
