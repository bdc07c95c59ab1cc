/*
 * Robolectric tests that drive downloads end to end against the in-memory TestServer. They start a
 * download through the browser's download listener and dialog, through startDownloadInitializer,
 * through the service's queue and notification action, or through DownloadItem.startDownload
 * alone. Most then wait with TestServer.await, which idles the main looper, for the item stored in
 * the database or a UI sign to reach a final state. Afterwards they check the file on disk, the
 * status text and the queue of pieces left.
 */
package com.zenbera.videodownloader;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;
import android.widget.TextView;

import com.zenbera.videodownloader.entity.DownloadItem;
import com.zenbera.videodownloader.services.DownloaderService;
import com.zenbera.videodownloader.utils.DownloadPrefrence;
import com.zenbera.videodownloader.utils.NotificationUtils;
import com.zenbera.videodownloader.utils.VolleyUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Random;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    @Rule
    public final TestServer mServer = new TestServer();

    @Test
    public void downloadsFileInPiecesThroughDialogThreadAndService() throws Exception {
        // The last piece is 513 bytes: its last byte is the inclusive end of its range.
        byte[] data = new byte[2 * VolleyUtils.BLOCK_SIZE + 513];
        // A fixed seed gives the same bytes on every run, and distinct bytes make a piece written
        // at the wrong offset fail assertArrayEquals.
        new Random(7).nextBytes(data);
        String url = mServer.serve("/clip.mp4", "video/mp4", data);
        // The binder is registered before the activity is set up, so a bindService made while the
        // activity starts receives this service.
        DownloaderService service = TestServer.bindRealService();
        PrivateBrowserActivity activity = Robolectric.setupActivity(PrivateBrowserActivity.class);

        // Stands in for the WebView reporting a download. The dialog's name "clip.mp4" is taken
        // from the link's path.
        shadowOf((WebView) activity.findViewById(R.id.web)).getDownloadListener().onDownloadStart(url, null, null, "video/mp4", data.length);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("clip.mp4", ((TextView) dialog.findViewById(R.id.download_file_name)).getText().toString());
        // Accepting starts the download with the folder and thread count shown in the dialog.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The finished notification is the last thing the item does.
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        TestServer.await(() -> shadowOf(notifications).getAllNotifications().stream().anyMatch(n -> "Finished Download.".equals(n.extras.getString(Notification.EXTRA_TEXT))));
        // get(0) holds because this service was given only this one item.
        DownloadItem item = service.getDownloadItems().get(0);
        assertEquals("Completed", item.getmStrStatus());
        // The whole file must equal the served bytes: 2 full blocks plus 513, so every piece lands
        // at its own offset.
        assertArrayEquals(data, Files.readAllBytes(new File(DownloadPrefrence.getDownloadLocation(), "clip.mp4").toPath()));
        assertEquals("Download Started", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptyNameOnLinkWithoutExtensionSavesAsNewFile() throws Exception {
        // The dots of the host are no extension: "NewFile" takes none.
        String url = mServer.serve("/stream", "video/mp4", new byte[100]);
        DownloaderService service = TestServer.bindRealService();
        PrivateBrowserActivity activity = Robolectric.setupActivity(PrivateBrowserActivity.class);

        // Skips the dialog: the empty name and one thread go straight in.
        activity.startDownloadInitializer(DownloadPrefrence.getDownloadLocation(), "", url, 1);
        // Waits on the copy stored in the database rather than on the in-memory item.
        TestServer.await(() -> !TestServer.storedItems().isEmpty() && TestServer.storedItems().get(0).ismIsFinished());
        assertEquals("NewFile", service.getDownloadItems().get(0).getmFileName());
        assertTrue(new File(DownloadPrefrence.getDownloadLocation(), "NewFile").isFile());
    }

    @Test
    public void htmlLinkEndsInErrorSnackbar() throws Exception {
        // The content type carries a charset parameter, and the test expects this page to be
        // refused as a download.
        String url = mServer.serve("/page", "text/html; charset=utf-8", "<html></html>".getBytes());
        TestServer.bindRealService();
        PrivateBrowserActivity activity = Robolectric.setupActivity(PrivateBrowserActivity.class);

        activity.startDownloadInitializer(DownloadPrefrence.getDownloadLocation(), "page", url, 2);
        TestServer.await(() -> {
            TextView snack = activity.findViewById(android.support.design.R.id.snackbar_text);
            return snack != null && "Unknown Error while downloading. Please try some other link.".contentEquals(snack.getText());
        });
        // Refusing the link must leave no file behind under the given name.
        assertFalse(new File(DownloadPrefrence.getDownloadLocation(), "page").exists());
    }

    @Test
    public void serviceRunsAtMostMaxAndNotificationPausesThatItem() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the service created below already sees a limit of 2.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("list_pref_max_simultaneous_downloads", "2").commit();
        // Not served yet: the pieces are asked for again until the items are paused or removed.
        String url = mServer.url("/later.mp4");
        String location = DownloadPrefrence.getDownloadLocation();
        DownloadItem first = new DownloadItem(1, url, "1.mp4", location, 1000, "video/mp4", 1);
        DownloadItem second = new DownloadItem(2, url, "2.mp4", location, 1000, "video/mp4", 1);
        DownloadItem third = new DownloadItem(3, url, "3.mp4", location, 1000, "video/mp4", 1);
        // The first action of the notification built for item 1 is used here as its pause action.
        PendingIntent firstPause = NotificationUtils.getNotificationBuilder(first.getmIconFileResource(), 1).mActions.get(0).actionIntent;
        // Built without bindRealService because the test calls the service's methods itself.
        DownloaderService service = Robolectric.buildService(DownloaderService.class).create().get();
        service.addDownloadItem(first);
        service.addDownloadItem(second);
        service.addDownloadItem(third);
        assertFalse(first.isStopped());
        assertFalse(second.isStopped());
        // With a limit of 2, the first two items start and the third is held back.
        assertEquals("Waiting", third.getmStrStatus());

        // Delivers the pause action's saved intent as Android would after a tap. The freed slot is
        // then expected to go to the third item.
        service.onStartCommand(shadowOf(firstPause).getSavedIntent(), 0, 1);
        assertEquals("Paused", first.getmStrStatus());
        assertFalse(second.isStopped());
        assertFalse(third.isStopped());
        for (DownloadItem item : service.getDownloadItems()) {
            // Removing each item stops its repeated requests for the unserved path before the next
            // test.
            service.removeDownloadItem(item);
        }
    }

    @Test
    public void unreachableLinkPutsItemInError() throws Exception {
        // Port 0 takes a free port; closing the socket leaves a port with no listener, so the
        // connection is refused.
        ServerSocket closed = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
        String url = "http://127.0.0.1:" + closed.getLocalPort() + "/gone.mp4";
        closed.close();
        DownloadItem item = new DownloadItem(4, url, "gone.mp4", DownloadPrefrence.getDownloadLocation(), 10, "video/mp4", 2);
        // Started with no service, so only the item and the database record the outcome.
        item.startDownload();
        // Kept in error, so that after a restart its row still offers Start.
        TestServer.await(() -> !TestServer.storedItems().isEmpty() && TestServer.storedItems().get(0).ismError());
        assertTrue(item.isStopped());
        assertEquals("Error", item.getmStrStatus());
        // Exactly one piece is expected to remain queued, ready to be fetched again.
        assertEquals(1, item.getmDownloadQueue().size());
    }

    @Test
    public void connectionEndingBeforeRangeEndPutsPieceBackInError() throws Exception {
        String location = DownloadPrefrence.getDownloadLocation();
        String url = mServer.serveCutShort("/cut.mp4", "video/mp4", new byte[1000]);
        // Starting the item directly skips startDownloadInitializer, so the 1000-byte target file
        // is created here first.
        VolleyUtils.createNewRandomAcessFile(location, "cut.mp4", 1000, false, url);
        DownloadItem item = new DownloadItem(5, url, "cut.mp4", location, 1000, "video/mp4", 1);
        item.startDownload();
        // Waits for both a stored row and a stopped item, so the status is read only after the
        // failure was handled.
        TestServer.await(() -> !TestServer.storedItems().isEmpty() && item.isStopped());
        assertEquals("Error", item.getmStrStatus());
        // The piece whose answer ended at 500 of 1000 bytes is expected back in the queue.
        assertEquals(1, item.getmDownloadQueue().size());
    }
}
