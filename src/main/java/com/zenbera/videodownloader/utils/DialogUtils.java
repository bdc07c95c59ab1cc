/*
 * Builds and shows a download confirmation dialog from an inflated layout. The name field is
 * prefilled from the link, and the folder and thread count are read from the settings and shown as
 * labels. The positive button hands the listener those same captured values, together with the
 * name as it then reads. Cancel closes the dialog and calls nothing.
 */
package com.zenbera.videodownloader.utils;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zenbera.videodownloader.R;

public class DialogUtils {

    /**
     * Asks before a download: the file name can be changed; the folder and thread count come from
     * the settings.
     */
    public static void showDownloadDialog(Activity inActivity, final IDownloadDialogEventListner inListner, final String inUrl) {
        View view = LayoutInflater.from(inActivity).inflate(R.layout.download_dialog, null);
        final EditText fileName = Utility.findViewById(view, R.id.download_file_name);
        // The folder and thread count are read once, when the dialog opens, so a settings change
        // made while it is showing is not picked up by the click.
        final String location = DownloadPrefrence.getDownloadLocation();
        final int threads = DownloadPrefrence.getThreadCount();
        // This is only a suggestion: the user may edit it or clear it, and whatever the field
        // holds is passed on unchanged.
        fileName.setText(VolleyUtils.getFileName(inUrl));
        Utility.setText(Utility.<TextView>findViewById(view, R.id.download_location), "Folder: " + location);
        Utility.setText(Utility.<TextView>findViewById(view, R.id.download_threads), "Threads: " + threads);

        new AlertDialog.Builder(inActivity)
                .setTitle("Download")
                .setView(view)
                .setPositiveButton("Download", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The name is read at click time, so the user's edits count, while
                        // location and threads are the values captured above.
                        inListner.startDownloadInitializer(location, fileName.getText().toString(), inUrl, threads);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
