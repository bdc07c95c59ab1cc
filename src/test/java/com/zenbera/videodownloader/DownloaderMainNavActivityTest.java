/*
 * Robolectric tests of the main list screen. One covers an empty launch and its toolbar menu.
 * Another lists an item stored in the database before launch and controls it through its row's
 * popup menu. A third opens the file of a finished item from its details dialog. Items are placed
 * with VolleyUtils.storeObjectInDB or by running a real download. The real service is registered
 * with bindRealService before each activity is set up, so the list reads that service's items.
 */
package com.zenbera.videodownloader;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zenbera.videodownloader.adapters.DownloadItemRecyclerViewAdapter;
import com.zenbera.videodownloader.entity.DownloadItem;
import com.zenbera.videodownloader.services.DownloaderService;
import com.zenbera.videodownloader.utils.DownloadPrefrence;
import com.zenbera.videodownloader.utils.VolleyUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloaderMainNavActivityTest {
    @Rule
    public final TestServer mServer = new TestServer();

    @Test
    public void launchShowsEmptyListAndOpensBrowserAndSettings() {
        TestServer.bindRealService();
        DownloaderMainNavActivity activity = Robolectric.setupActivity(DownloaderMainNavActivity.class);
        // Nothing is stored and no download ran, so the adapter starts with no rows.
        assertEquals(0, list(activity).getAdapter().getItemCount());

        shadowOf(activity).clickMenuItem(R.id.action_browser);
        // getNextStartedActivity takes the intent off the queue, so the next check sees only the
        // settings start.
        assertEquals(PrivateBrowserActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void storedItemIsListedPausedStartedAndDeletedFromItsRow() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Auto-resume is off, so the service loads the stored item without starting it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("switch_pref_auto_resume", false).commit();
        File file = new File(DownloadPrefrence.getDownloadLocation(), "kept.mp4");
        // The target file must exist so that the Delete below has a file to remove.
        VolleyUtils.createNewRandomAcessFile(file.getParent(), file.getName(), 1000, false, null);
        // Not served yet: once started, its piece is asked for again until it is paused.
        VolleyUtils.storeObjectInDB(new DownloadItem(5, mServer.url("/kept.mp4"), "kept.mp4", file.getParent(), 1000, "video/mp4", 1));
        TestServer.bindRealService();
        DownloaderMainNavActivity activity = Robolectric.setupActivity(DownloaderMainNavActivity.class);

        // Position 0 is the only stored item.
        DownloadItemRecyclerViewAdapter.ViewHolder holder = (DownloadItemRecyclerViewAdapter.ViewHolder) list(activity).findViewHolderForAdapterPosition(0);
        assertEquals("kept.mp4", text(holder.itemView, R.id.item_name));
        assertEquals("Paused", text(holder.itemView, R.id.item_status));
        holder.onMenuItemClick(new RoboMenuItem(R.id.popup_action_start));
        // The row text follows the item's state right after the menu click, with no looper idling.
        assertEquals("Downloading", text(holder.itemView, R.id.item_status));
        holder.onMenuItemClick(new RoboMenuItem(R.id.popup_action_pause));
        assertEquals("Paused", text(holder.itemView, R.id.item_status));

        // A new service lists what the first one kept, and resumes it when auto-resume is on.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("switch_pref_auto_resume", true).commit();
        // This second, unbound service reads the same stored row and starts it because auto-resume
        // is now on.
        DownloadItem resumed = Robolectric.buildService(DownloaderService.class).create().get().getDownloadItems().get(0);
        assertEquals(5, resumed.getmId());
        assertFalse(resumed.isStopped());
        // Stopped without being stored again; the row's Delete below removes the stored item.
        resumed.setDeleted();

        // Delete asks for confirmation first. Ticking the checkbox is what the file assertion
        // below relies on.
        holder.onMenuItemClick(new RoboMenuItem(R.id.popup_action_delete));
        android.support.v7.app.AlertDialog confirm = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) confirm.findViewById(R.id.checkBox)).setChecked(true);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the UI work posted by the confirmation before the list and file are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list(activity).getAdapter().getItemCount());
        assertFalse(file.exists());
        assertTrue(TestServer.storedItems().isEmpty());
    }

    @Test
    public void detailsOfFinishedItemOpenItsFile() throws Exception {
        String location = DownloadPrefrence.getDownloadLocation();
        // Ten bytes with one thread finish quickly, without any service.
        DownloadItem item = new DownloadItem(6, mServer.serve("/done.mp4", "video/mp4", new byte[10]), "done.mp4", location, 10, "video/mp4", 1);
        VolleyUtils.createNewRandomAcessFile(location, "done.mp4", 10, false, null);
        item.startDownload();
        TestServer.await(() -> !TestServer.storedItems().isEmpty() && TestServer.storedItems().get(0).ismIsFinished());
        // Bound only after the download finished, so the service lists the finished item.
        TestServer.bindRealService();
        DownloaderMainNavActivity activity = Robolectric.setupActivity(DownloaderMainNavActivity.class);

        list(activity).findViewHolderForAdapterPosition(0).itemView.performClick();
        android.support.v7.app.AlertDialog details = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The details text is read from the dialog's standard message view.
        assertTrue(text(details.getWindow().getDecorView(), android.R.id.message).contains("Status: Completed"));
        details.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The expected URI is built the same way from the folder and the file name.
        assertEquals(Uri.parse("file:///" + location + "/done.mp4"), open.getData());
        assertEquals("video/mp4", open.getType());
    }

    /**
     * The list is found as the first child of the container, not by an id.
     */
    private static RecyclerView list(DownloaderMainNavActivity activity) {
        return (RecyclerView) ((ViewGroup) activity.findViewById(R.id.container)).getChildAt(0);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
