/*
 * Shows and edits three settings from R.xml.pref_settings: the download folder, the downloader
 * thread count and the maximum number of simultaneous downloads. Each summary is kept in step with
 * its stored value. On Honeycomb and later the preferences live in SettingsFragment, and on older
 * versions they are loaded into the activity itself; both paths share initializePrefrences.
 * Clicking the folder preference starts a chooser from the activity with FILE_CODE.
 * onActivityResult then checks that the chosen folder exists, stores it through DownloadPrefrence
 * and writes the path into the summary on whichever host holds the preferences.
 */
package com.zenbera.videodownloader;

import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.annotation.RequiresApi;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.Toast;

import com.nononsenseapps.filepicker.Utils;
import com.zenbera.videodownloader.utils.DownloadPrefrence;
import com.zenbera.videodownloader.utils.LauncherUtils;

import java.io.File;

public class SettingsActivity extends AppCompatPreferenceActivity implements Preference.OnPreferenceClickListener {


    /**
     * Request code for the folder chooser, so onActivityResult handles only that result.
     */
    private static final int FILE_CODE = 101;
    /**
     * A preference value change listener that updates the preference's summary
     * to reflect its new value.
     */
    private static Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {
        // One listener instance is shared by every bound preference, and the preference key picks
        // the summary wording. Returning true lets the new value be saved.
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            String stringValue = value.toString();

            if (preference instanceof ListPreference) {
                // For list preferences, look up the correct display value in
                // the preference's 'entries' list.
                ListPreference listPreference = (ListPreference) preference;
                // findIndexOfValue gives -1 when the value matches no entry value, for example the
                // "" passed by bindPreferenceSummaryToValue before anything is saved.
                int index = listPreference.findIndexOfValue(stringValue);

                // Set the summary to reflect the new value.
                if (preference.getKey().equals("list_downloading_thread_count")) {
                    // For example, entry "4" gives "4 number of downloaders work parallelly to
                    // download a file."; an unmatched value makes the text start with "null"
                    // through string concatenation.
                    preference.setSummary(
                            (index >= 0 ? listPreference.getEntries()[index] : null) + " number of downloaders work parallelly to download a file.");
                }
                else if (preference.getKey().equals("list_pref_max_simultaneous_downloads")) {
                    // For example, entry "3" gives "At max 3 number of downloads will be
                    // active..." followed by the queue sentence.
                    preference.setSummary(
                            "At max " + (index >= 0 ? listPreference.getEntries()[index] : null) + " number of downloads will be active. Any downloads after that will wait in queue until the ongoing download gets completed.");

                }
                else {
                    // Any other list preference shows its entry label, and setSummary(null) clears
                    // the summary when the value is unmatched.
                    preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);
                }

            } else {
                // For all other preferences, set the summary to the value's
                // simple string representation.
                preference.setSummary(stringValue);
            }
            return true;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Fragment-based preferences exist only from Honeycomb on; earlier versions use the
        // activity's own preference methods.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            setPrefFragment();
        }
        else {
            setPrefFromRes();
        }


        setupActionBar();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The Up button closes the screen, and super still receives the item.
        if (id == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Show the Up button in the action bar.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Pre-Honeycomb path: the activity itself is the click listener, so folder clicks reach
     * onPreferenceClick directly.
     */
    private void setPrefFromRes() {
        addPreferencesFromResource(R.xml.pref_settings);
        Preference pref_download_location = findPreference("download_location");
        Preference threadCountPreference = findPreference("list_downloading_thread_count");
        Preference maxDownloadsPreference = findPreference("list_pref_max_simultaneous_downloads");
        initializePrefrences(pref_download_location, threadCountPreference, this, maxDownloadsPreference);

    }

    @RequiresApi(api = Build.VERSION_CODES.HONEYCOMB)
    private void setPrefFragment() {
        // Puts the fragment in the activity's content area; setFragmentFileDirectory later looks
        // it up by that same container id.
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, new SettingsFragment()).commit();
    }

    /**
     * Binds a preference's summary to its value. More specifically, when the
     * preference's value is changed, its summary (line of text)
     * is updated to reflect the value. The summary is also immediately
     * updated upon calling this method. The exact display format is dependent
     * on the type of preference.
     *
     * @see #sBindPreferenceSummaryToValueListener
     */
    private static void bindPreferenceSummaryToValue(Preference preference) {
        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

        // Trigger the listener immediately with the preference's
        // current value.
        sBindPreferenceSummaryToValueListener.onPreferenceChange(preference,
                PreferenceManager
                        .getDefaultSharedPreferences(preference.getContext())
                        .getString(preference.getKey(), ""));
    }

    /**
     * Registered only on the download-location preference. Returning false leaves the preference's
     * default click handling in place.
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {

        LauncherUtils.handleFileChooser(this, FILE_CODE);


        return false;
    }

    /**
     * Used only on the pre-Honeycomb path, where the preferences belong to the activity and
     * findPreference on the activity can reach them.
     */
    private void setFileDirectory(String fileDirectory) {
        Preference pref_download_location = findPreference("download_location");
        pref_download_location.setSummary(fileDirectory);

    }

    /**
     * Static so that both the activity and the fragment can run it on their own preferences.
     */
    private static void initializePrefrences(Preference pref_download_location, Preference threadCountPreference, Preference.OnPreferenceClickListener inListner, Preference maxDownloadsPreference) {

        // Binding runs first so the summary holds the stored string; an unsaved key yields ""
        // here.
        bindPreferenceSummaryToValue(pref_download_location);

        CharSequence summary = pref_download_location.getSummary();
        // When nothing is stored, the summary falls back to DownloadPrefrence's location so the
        // field is never left blank.
        if(TextUtils.isEmpty(summary)) {
            pref_download_location.setSummary(DownloadPrefrence.getDownloadLocation());
        }
        // Bind the summaries of the list preferences to their values, so
        // their summaries are updated to reflect the new value.

        bindPreferenceSummaryToValue(threadCountPreference);
        bindPreferenceSummaryToValue(maxDownloadsPreference);
        // Folder clicks go to the given listener: the activity, or the fragment that forwards to
        // it.
        pref_download_location.setOnPreferenceClickListener(inListner);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled picks and other request codes are ignored.
        if (requestCode == FILE_CODE && resultCode == RESULT_OK) {
            // The chooser library's Utils.getFileForUri turns the returned Uri into a File, and
            // Uri.fromFile(...).getPath() yields a plain path.
            Uri fileUri = Uri.fromFile(Utils.getFileForUri(data.getData()));
            String downloadPath = fileUri.getPath();
            boolean isDownloadPathValid = true;
            if (downloadPath != null) {
                if (downloadPath.contains("file://")) {
                    downloadPath = downloadPath.replace("file://", "");
                }
                File file = new File(downloadPath);
                // Only an existing path is saved and shown; otherwise the flag drops to false and
                // the toast below is shown.
                if (file.exists()) {
                    DownloadPrefrence.setDownloadLocation(downloadPath);


                    // Matches the branch in onCreate, so the summary is written on whichever host
                    // actually holds the preferences.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                        setFragmentFileDirectory(fileUri.getPath());
                    }
                    else {
                        setFileDirectory(fileUri.getPath());

                    }
                }
                else {
                    isDownloadPathValid = false;
                }

            }
            else {
                isDownloadPathValid = false;
            }

            if (!isDownloadPathValid) {
                Toast.makeText(DownloadApplication.getContext(), "Download Folder selected is INVALID", Toast.LENGTH_SHORT).show();
            }




        }
    }

    @RequiresApi(api = Build.VERSION_CODES.HONEYCOMB)
    private void setFragmentFileDirectory(String inPath) {

        // The instanceof check skips the update when the content area does not hold a
        // SettingsFragment.
        Fragment f=getFragmentManager().findFragmentById(android.R.id.content);
        if(f instanceof SettingsFragment) {
            SettingsFragment fragment = (SettingsFragment) f;
            fragment.setFolderUri(inPath);
        }

    }

    /**
     * Preference host for Honeycomb and later; it runs the same setup as the activity path, with
     * itself as the click listener.
     */
    @RequiresApi(api = Build.VERSION_CODES.HONEYCOMB)
    public static class SettingsFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.pref_settings);
            Preference pref_download_location = findPreference("download_location");
            Preference threadCountPreference = findPreference("list_downloading_thread_count");
            Preference maxDownloadsPreference = findPreference("list_pref_max_simultaneous_downloads");
            initializePrefrences(pref_download_location, threadCountPreference, this, maxDownloadsPreference);

        }

        /**
         * Forwards to the activity so the chooser is started there and its result reaches
         * onActivityResult. The cast requires the host activity to be a SettingsActivity.
         */
        @Override
        public boolean onPreferenceClick(Preference preference) {
            ((SettingsActivity) getActivity()).onPreferenceClick(preference);

            return false;
        }

        /**
         * Only updates the displayed summary; the value is saved by the activity through
         * DownloadPrefrence.
         */
        public void setFolderUri(String inFolderUri) {
            Preference pref_download_location = findPreference("download_location");

            pref_download_location.setSummary(inFolderUri);
        }


    }

}
