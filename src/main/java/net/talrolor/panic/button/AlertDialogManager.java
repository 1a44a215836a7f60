/*
 * Shows a one-button alert dialog; a null title, message or status leaves that part unset, and a
 * non-null status picks the success or failure icon.
 */
package net.talrolor.panic.button;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.ads.protech.R;

public class AlertDialogManager {
    @SuppressWarnings("deprecation")
    public void showAlertDialog(Context context, String title, String message,
                                Boolean status) {
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();

        // Setting Dialog Title
        if (title != null) alertDialog.setTitle(title);

        // Setting Dialog Message
        if (message != null) alertDialog.setMessage(message);

        if (status != null)
            // Setting alert dialog icon
            alertDialog.setIcon((status) ? R.drawable.success : R.drawable.fail);

        // Setting OK Button
        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
            // The handler is empty; the dialog's own button handling closes it when tapped.
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        // Showing Alert Message
        alertDialog.show();
    }

}
