/*
 * Starts activities for two jobs: picking a download folder with FilePickerActivity in directory
 * mode, and opening a local file in another app or the in-app VideoPlayerActivity. For picking,
 * handleFileChooser is the entry point. When extra storage roots are reported it first shows a
 * drive dialog, then hands the chosen root to launchFileSelector, whose result reaches the
 * caller's onActivityResult under the given request code. For opening, the code tries the given
 * content type, then a type guessed from the extension, then the video player for names containing
 * "mp4".
 */
package com.zenbera.videodownloader.utils;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.nononsenseapps.filepicker.FilePickerActivity;
import com.zenbera.videodownloader.VideoPlayerActivity;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Launch External File Selector to choose download location
 * It also launches external app to play movies
 */
public class LauncherUtils {
    /**
     * Request code that callers can pass to handleFileChooser and match in onActivityResult.
     * Nothing in this class reads it.
     */
    public static final int FILE_CODE = 101;

    /**
     * The picker allows exactly one directory, lets the user create folders and opens at inPath.
     * The chosen path comes back to the Activity's result callback tagged with inRequestCode.
     */
    private static void launchFileSelector(Activity context, String inPath, int inRequestCode) {
        Intent i = new Intent(context, FilePickerActivity.class);
        i.putExtra(FilePickerActivity.EXTRA_ALLOW_MULTIPLE, false);
        i.putExtra(FilePickerActivity.EXTRA_ALLOW_CREATE_DIR, true);
        i.putExtra(FilePickerActivity.EXTRA_MODE, FilePickerActivity.MODE_DIR);
        i.putExtra(FilePickerActivity.EXTRA_START_PATH, inPath);
        context.startActivityForResult(i, inRequestCode);
    }

    public static  void handleFileChooser(final Activity context, final int inRequestCode){
        HashSet<String> externalSdCardPath = Utility.getExternalSdCardPath();
        // When no extra drive paths are reported (null or an empty set), no dialog is shown and
        // the picker opens at the saved download location.
        if(externalSdCardPath!=null && externalSdCardPath.size()>0){
            final ArrayList<String> list=new ArrayList<>();
            ArrayList<CharSequence> itemsList=new ArrayList<>();
            String defaultExternalStorageDirectory=Environment.getExternalStorageDirectory().getAbsolutePath();
            // list and itemsList are filled together, so a dialog row index points to the same
            // position in list.
            if(defaultExternalStorageDirectory!=null) {
                list.add(defaultExternalStorageDirectory);
                itemsList.add("Internal Memory");
            }
            int i=0;
            for(String str:externalSdCardPath) {
                // An entry that matches the internal storage path, ignoring case, is skipped so
                // internal memory is listed only once.
                if(defaultExternalStorageDirectory!=null && !str.equalsIgnoreCase(defaultExternalStorageDirectory)){
                    list.add(str);
                    // Numbering starts from the second card: two extra paths are labelled
                    // "External SDCard" and "External SDCard 1".
                    itemsList.add("External SDCard"+(i==0?"":" "+i));
                    i++;
                }
            }
            itemsList.trimToSize();
            // AlertDialog.Builder.setItems takes an array, so the labels are copied into one.
            CharSequence[] items=new CharSequence[itemsList.size()];
            for(int j=0;j < itemsList.size();j++)
            {
                items[j]=itemsList.get(j);
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // which is the tapped row, and list was built in the same order as items, so
                    // it yields that row's root path.
                    launchFileSelector(context, list.get(which), inRequestCode);
                }
            });
            builder.setCancelable(true);
            builder.setTitle("Select Memory Drive");
            builder.create().show();
        }else{
            String path = DownloadPrefrence.getDownloadLocation();
            launchFileSelector(context, path, inRequestCode);
        }
    }

    /**
     * Tries up to three ways to open a local path. First it uses the given MIME type, or one
     * guessed from the extension when the type is null or empty. Then it retries with the guessed
     * type. Finally it falls back to the in-app player.
     */
    public static void launchExternalApp(Activity context, String inFileName, String inContenType){
        Intent newIntent = new Intent(Intent.ACTION_VIEW);

        if(inContenType == null || inContenType.isEmpty()){
            inContenType = getMimeType(inFileName);
        }
        newIntent.setDataAndType(Uri.parse("file:///"+inFileName),inContenType);
        newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(newIntent);
        } catch (Exception e) {
            e.printStackTrace();
           String mimeTpe = getMimeType(inFileName);
            newIntent.setDataAndType(Uri.parse("file:///"+inFileName),mimeTpe);
            newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(newIntent);
            } catch (Exception e1) {
                // Last resort: any name containing "mp4" anywhere, such as "clip.mp4", is sent to
                // VideoPlayerActivity. Every other file gets a toast instead.
                if(inFileName !=null && inFileName.contains("mp4")) {
                    playVideo(context, "file:///"+inFileName);
                }else {
                    Toast.makeText(context,"No application present to open this file",Toast.LENGTH_LONG).show();
                    e1.printStackTrace();
                }
            }
        }
    }

    /**
     * MimeTypeMap returns null for an extension it does not know, so the intent can end up with a
     * null type.
     */
    private static String getMimeType(String inFileName) {
        MimeTypeMap myMime = MimeTypeMap.getSingleton();
        String fileExtension = Utility.getFileExt(inFileName, true);
        return myMime.getMimeTypeFromExtension(fileExtension);
    }

    /**
     * Opens the in-app player with url as the intent data, inside the caller's task.
     */
    public static void playVideo(Activity inContext, String url){
        Intent intent = new Intent();
        intent.setClass(inContext, VideoPlayerActivity.class);
        intent.setData(Uri.parse(url));
        inContext.startActivity(intent);
    }

    /**
     * Any failure, including no app able to open the uri, is caught and shown as a toast.
     */
    public static void launchExternalApp(Activity videoPlayerActivity, Uri uri) {
        try{
            Intent newIntent = new Intent(Intent.ACTION_VIEW);
            // The type is guessed from the uri's string form, the same way the path-based overload
            // guesses it.
            String inContenType = getMimeType(uri.toString());
            newIntent.setDataAndType(uri,inContenType);
            newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            videoPlayerActivity.startActivity(newIntent);
        } catch(Exception e){
            Toast.makeText(videoPlayerActivity,"No application present to open this file",Toast.LENGTH_LONG).show();
        }
    }
}
