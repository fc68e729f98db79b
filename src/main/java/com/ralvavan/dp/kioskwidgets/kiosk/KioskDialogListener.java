package com.ralvavan.dp.kioskwidgets.kiosk;

import com.ralvavan.utils.DialogUtils;

/**
 * Shows the yes/no dialogs a controller asks for.
 */
public interface KioskDialogListener {

    public void showInfoDialog(int iconResByUser, String title, String message,
            DialogUtils.SimpleQuestionListener infoDialogListener);
}
