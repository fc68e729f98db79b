package com.ralvavan.dp.kioskwidgets.kiosk;

import android.content.Context;

import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.utils.DialogUtils;

/**
 * Base of the kiosk controllers: holds the context and the KioskKit controller, follows the host's
 * lifecycle and hands its dialogs to the KioskDialogListener.
 */
public abstract class KioskController {

    protected Context _context;
    protected KioskKitController _kkController;
    protected KioskDialogListener _kioskDialogListener;

    public KioskController(Context context) {
        _context = context;
        _kkController = KioskKitController.getInstance(context);
    }

    public void setKioskDialogListener(KioskDialogListener kioskDialogListener) {
        _kioskDialogListener = kioskDialogListener;
    }

    /**
     * Nothing is shown without a dialog listener.
     */
    protected void performShowInfoDialog(int icon, String title, String message,
            DialogUtils.SimpleQuestionListener listener) {
        if (_kioskDialogListener != null) {
            _kioskDialogListener.showInfoDialog(icon, title, message, listener);
        }
    }

    public abstract void onStart();

    public abstract void onStop();

    public abstract void onResume();

    public abstract void onPause();
}
