/*
 * Shows the list of downloads, filled from DownloaderService. onCreate adds the list fragment
 * once, then starts the service and binds to it. The binding and each later resume push the
 * service's current items into the fragment. The fragment reports taps and deletions through the
 * listener methods: a tap opens a details dialog and a deletion goes to the service. The options
 * bar opens the private browser or the settings.
 */
package com.zenbera.videodownloader;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.zenbera.videodownloader.entity.DownloadItem;
import com.zenbera.videodownloader.fragments.DownloadItemFragment;
import com.zenbera.videodownloader.services.DownloaderService;
import com.zenbera.videodownloader.services.MyBinder;
import com.zenbera.videodownloader.utils.LauncherUtils;
import com.zenbera.videodownloader.utils.Utility;

/**
 * The launcher: the downloads list, with the browser and the settings in its bar.
 */
public class DownloaderMainNavActivity extends AppCompatActivity implements DownloadItemFragment.OnListFragmentInteractionListener {
    /**
     * Null until the binding is made and again after a disconnect, so every use checks it first.
     */
    private DownloaderService mDownloadService;
    private DownloadItemFragment mFragment;
    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is the service's MyBinder, so this cast gives back the running service
            // instance.
            mDownloadService = ((MyBinder) service).getService();
            // Binding is asynchronous, so onResume can run before this point; the list is filled
            // here as well.
            showDownloads();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mDownloadService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_downloader_main_nav);
        setSupportActionBar(Utility.findViewById(this, R.id.toolbar));

        // On re-creation the fragment manager restores the fragment itself, and adding it again
        // would put a second list in the container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.container, new DownloadItemFragment()).commitNow();
        }
        // commitNow has already attached a new fragment, so this finds either that one or the
        // restored one.
        mFragment = (DownloadItemFragment) getSupportFragmentManager().findFragmentById(R.id.container);

        Intent i = new Intent(this, DownloaderService.class);
        // Starting the service as well as binding it keeps it, and its running downloads, alive
        // after onDestroy unbinds. A service that is only bound ends with its last unbind.
        startService(i);
        bindService(i, mConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        showDownloads();
    }

    @Override
    protected void onDestroy() {
        // This undoes the bindService from onCreate.
        unbindService(mConnection);
        super.onDestroy();
    }

    /**
     * Hands the list the service's downloads, those added from the browser included.
     */
    private void showDownloads() {
        if (mDownloadService != null) {
            mFragment.setData(mDownloadService.getDownloadItems());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_downloader_main_nav_options, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_browser) {
            startActivity(new Intent(this, PrivateBrowserActivity.class));
        } else if (item.getItemId() == R.id.action_settings) {
            Utility.showSettings(this);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Shows the item's details; a finished one can be opened in another app.
     */
    @Override
    public void onListFragmentInteraction(final DownloadItem item) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(item.getmFileName())
                .setMessage("Folder: " + item.getmLocation() + "\nLink: " + item.getmUrl() + "\nSize: " + item.getmUISizeStr() + "\nStatus: " + item.getmStrStatus())
                .setNegativeButton(android.R.string.ok, null);
        if (item.ismIsFinished()) {
            // Only a finished item gets the Open button. The file path is the folder and the file
            // name joined with "/".
            builder.setPositiveButton("Open", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    LauncherUtils.launchExternalApp(DownloaderMainNavActivity.this, item.getmLocation() + "/" + item.getmFileName(), item.getmContentType());
                }
            });
        }
        builder.show();
    }

    @Override
    public void postRunnable(Runnable runnable) {
        // runOnUiThread runs the runnable at once when called on the UI thread, and posts it
        // otherwise.
        runOnUiThread(runnable);
    }

    @Override
    public void onItemDeleted(DownloadItem item) {
        if (mDownloadService != null) {
            mDownloadService.removeDownloadItem(item);
        }
    }
}
