/*
 * Robolectric tests of the in-app browser. They cover the address bar loading links or searching
 * words, and a shared link loaded at start. They also check videos found in page HTML being listed
 * with sizes from the in-memory server. Finally, a listed video is played in VideoPlayerActivity,
 * which hands the link to another app when its VideoView reports an error. setUp binds the real
 * service and sets up one activity. Page HTML is passed straight to the JavaScript interface
 * registered as "HTMLOUT" instead of through a script run in the page.
 */
package com.zenbera.videodownloader;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.format.Formatter;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;
import android.widget.VideoView;

import com.zenbera.videodownloader.adapters.EmbededVideoAdapter;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PrivateBrowserActivityTest {
    @Rule
    public final TestServer mServer = new TestServer();
    private PrivateBrowserActivity mActivity;
    private WebView mWeb;

    @Before
    public void setUp() {
        TestServer.bindRealService();
        mActivity = Robolectric.setupActivity(PrivateBrowserActivity.class);
        mWeb = mActivity.findViewById(R.id.web);
    }

    @Test
    public void addressBarLoadsUrlOrSearchesWords() {
        AutoCompleteTextView search = mActivity.findViewById(R.id.search);
        search.setText("http://127.0.0.1/page.html");
        search.onEditorAction(EditorInfo.IME_ACTION_GO);
        // A full link is loaded exactly as typed.
        assertEquals("http://127.0.0.1/page.html", shadowOf(mWeb).getLastLoadedUrl());

        search.setText("cats");
        search.onEditorAction(EditorInfo.IME_ACTION_GO);
        // Plain words become a video search query.
        assertEquals("https://www.google.com/search?q=cats&tbm=vid", shadowOf(mWeb).getLastLoadedUrl());

        search.setText(" ");
        search.onEditorAction(EditorInfo.IME_ACTION_GO);
        // Blank input produces a toast instead of a page load.
        assertEquals("Please enter valid URL", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharedLinkLoadsAtStartAndBackLeaves() {
        Intent shared = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "http://127.0.0.1/shared.html");
        // A separate activity is built here because only this one receives the share intent.
        PrivateBrowserActivity activity = Robolectric.buildActivity(PrivateBrowserActivity.class, shared).setup().get();
        assertEquals("http://127.0.0.1/shared.html", shadowOf((WebView) activity.findViewById(R.id.web)).getLastLoadedUrl());

        // With no page to go back to and no ad to show, Back leaves at once.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void findsPageVideosAndListsThemWithSizes() throws Exception {
        String a = mServer.serve("/a.mp4", "video/mp4", new byte[1500]);
        // Two different sizes and types make the rows distinguishable. Sizes are compared through
        // formatShortFileSize so the expected text matches the device formatting.
        String b = mServer.serve("/b.webm", "video/webm", new byte[30000]);
        // One video comes from a video tag and one from a plain link; both are expected to be
        // counted.
        storePageVideos("<body><video src=\"" + a + "\"></video><a href=\"" + b + "\">b</a></body>");
        TextView snackText = mActivity.findViewById(android.support.design.R.id.snackbar_text);
        assertEquals("2 Videos found in this page.", snackText.getText().toString());

        // Back with videos not yet seen shows them instead of leaving.
        mActivity.onBackPressed();
        assertFalse(mActivity.isFinishing());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The dialog is dismissed and the looper idled so the snackbar action below opens a fresh
        // dialog.
        ShadowDialog.getLatestDialog().dismiss();
        idle();

        mActivity.findViewById(android.support.design.R.id.snackbar_action).performClick();
        idle();
        RecyclerView list = ShadowDialog.getLatestDialog().findViewById(R.id.video_listview);
        assertEquals(2, list.getAdapter().getItemCount());
        assertRow(list, 0, "a.mp4", Formatter.formatShortFileSize(mActivity, 1500));
        assertRow(list, 1, "b.webm", Formatter.formatShortFileSize(mActivity, 30000));

        // The FAB asks the page for its HTML; a page without videos says so.
        mActivity.findViewById(R.id.fab).performClick();
        // Only the script prefix is checked. The page's answer is then simulated by calling
        // processHTML directly.
        assertTrue(shadowOf(mWeb).getLastLoadedUrl().startsWith("javascript:window.HTMLOUT.processHTML("));
        ((PrivateBrowserActivity.MyJavascriptInterface) shadowOf(mWeb).getJavascriptInterface("HTMLOUT")).processHTML("<body><p>text</p></body>");
        idle();
        // HTML without video leads to the no-video message as a toast.
        assertEquals(mActivity.getString(R.string.msg_no_video), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playFromVideoListStartsPlayerWhichHandsOnWhatItCannotPlay() throws Exception {
        String a = mServer.serve("/a.mp4", "video/mp4", new byte[100]);
        storePageVideos("<body><video src=\"" + a + "\"></video></body>");
        mActivity.findViewById(android.support.design.R.id.snackbar_action).performClick();
        idle();
        RecyclerView list = ShadowDialog.getLatestDialog().findViewById(R.id.video_listview);
        ((EmbededVideoAdapter.ViewHolder) list.findViewHolderForAdapterPosition(0)).onMenuItemClick(new RoboMenuItem(R.id.popup_action_play));

        Intent play = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
        // The player is started with the served link as its data.
        assertEquals(Uri.parse(a), play.getData());

        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, play).setup().get();
        // The VideoView is expected to be the first child of the content view.
        VideoView video = (VideoView) ((android.view.ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(a, shadowOf(video).getVideoURIString());

        // Reports a playback error with a null player. The player is then expected to hand the
        // link to another app as video/mp4 and finish.
        shadowOf(video).getOnErrorListener().onError(null, 1, 0);
        Intent external = shadowOf(player).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, external.getAction());
        assertEquals(Uri.parse(a), external.getData());
        assertEquals("video/mp4", external.getType());
        assertTrue(player.isFinishing());
    }

    /**
     * Hands the page's HTML to the interface the page's script calls, and waits for the snackbar.
     */
    private void storePageVideos(String html) throws InterruptedException {
        ((PrivateBrowserActivity.MyJavascriptInterface) shadowOf(mWeb).getJavascriptInterface("HTMLOUT")).storePageVideos(html);
        // Polls, idling the main looper, until a snackbar text view exists.
        TestServer.await(() -> mActivity.findViewById(android.support.design.R.id.snackbar_text) != null);
    }

    private void assertRow(RecyclerView list, int position, String name, String size) throws InterruptedException {
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        // The size text may be filled in after the row is bound, so the test waits for any text
        // before comparing.
        TestServer.await(() -> ((TextView) row.findViewById(R.id.item_size)).getText().length() > 0);
        assertEquals(name, ((TextView) row.findViewById(R.id.txt_embed_video_url)).getText().toString());
        assertEquals(size, ((TextView) row.findViewById(R.id.item_size)).getText().toString());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
