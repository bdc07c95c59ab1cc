/*
 * A single Robolectric test of the settings screen. The download-location preference starts a
 * directory picker. A folder that exists and comes back through the FileProvider is saved and
 * shown as the summary. A folder that does not exist is refused with a toast and leaves the saved
 * location unchanged. Changing the thread-count list rewrites its summary with the new number.
 */
package com.zenbera.videodownloader;

import android.app.Activity;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.Preference;
import android.support.v4.content.FileProvider;

import com.nononsenseapps.filepicker.FilePickerActivity;
import com.zenbera.videodownloader.utils.DownloadPrefrence;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void pickedFolderIsSavedAndListChangesShowInSummaries() {
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
        assertTrue(activity.getSupportActionBar().isShowing());
        // The settings fragment is expected to fill the activity's content view.
        SettingsActivity.SettingsFragment fragment = (SettingsActivity.SettingsFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        Preference location = fragment.findPreference("download_location");

        // Calls the click listener directly, as a tap would.
        location.getOnPreferenceClickListener().onPreferenceClick(location);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FilePickerActivity.class.getName(), picker.intent.getComponent().getClassName());
        // The picker must be asked for folders, not files.
        assertEquals(FilePickerActivity.MODE_DIR, picker.intent.getIntExtra(FilePickerActivity.EXTRA_MODE, -1));

        // The picker hands its pick back through its FileProvider.
        File folder = new File(activity.getFilesDir(), "videos");
        folder.mkdirs();
        // The result URI goes through the app's FileProvider authority, as the picker's would.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(FileProvider.getUriForFile(activity, "com.zenbera.videodownloader.provider", folder)));
        assertEquals(folder.getAbsolutePath(), DownloadPrefrence.getDownloadLocation());
        assertEquals(folder.getAbsolutePath(), location.getSummary());

        File missing = new File(activity.getFilesDir(), "missing");
        // This folder was never created, so the result must be rejected.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(FileProvider.getUriForFile(activity, "com.zenbera.videodownloader.provider", missing)));
        assertEquals("Download Folder selected is INVALID", ShadowToast.getTextOfLatestToast());
        // The refused pick must not replace the folder saved before.
        assertEquals(folder.getAbsolutePath(), DownloadPrefrence.getDownloadLocation());

        ListPreference threads = (ListPreference) fragment.findPreference("list_downloading_thread_count");
        assertEquals("4 number of downloaders work parallelly to download a file.", threads.getSummary());
        // Calls the change listener directly with "2"; the summary is expected to follow the new
        // value.
        threads.getOnPreferenceChangeListener().onPreferenceChange(threads, "2");
        assertEquals("2 number of downloaders work parallelly to download a file.", threads.getSummary());
    }
}
