/*
 * Hosts an in-app web browser that spots video links in each loaded page and hands a chosen one to
 * a bound download service. When a page finishes loading, injected JavaScript sends its HTML back
 * through the HTMLOUT bridge, where regex scans pull out candidate video URLs and normalize them
 * into absolute http(s) links. Found videos are cached per page, announced in a snackbar and
 * listed in a dialog, while a background thread fetches their media metadata into a shared map
 * guarded by locking on that map. Choosing a video starts a download-initializer thread wired to
 * the service once binding completes, and interstitial ads are shown at exit points.
 */
package com.zenbera.videodownloader;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.RequiresApi;
import android.support.design.widget.BaseTransientBottomBar;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.zenbera.videodownloader.adapters.EmbededVideoAdapter;
import com.zenbera.videodownloader.entity.EmbededVideoUrl;
import com.zenbera.videodownloader.entity.MediaMetaInfo;
import com.zenbera.videodownloader.services.DownloaderService;
import com.zenbera.videodownloader.services.MyBinder;
import com.zenbera.videodownloader.threads.DownloadInitializerThread;
import com.zenbera.videodownloader.utils.DialogUtils;
import com.zenbera.videodownloader.utils.HtmlLinkListner;
import com.zenbera.videodownloader.utils.IDownloadDialogEventListner;
import com.zenbera.videodownloader.utils.SearchViewAdapter;
import com.zenbera.videodownloader.utils.Utility;
import com.zenbera.videodownloader.utils.VolleyUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PrivateBrowserActivity extends AdMobBannerAdsActivity implements IDownloadDialogEventListner, HtmlLinkListner, View.OnClickListener, DialogInterface.OnDismissListener {

    /**
     * VIDEO_SUFFIXES drives both the page-start check in isVideo and the suffix scan in
     * getAlternateData; VIDEO_SUFFIX2 is consulted only by getEmbededVideo and also accepts
     * underscore forms and a bare "mp4".
     */
    private static final String[] VIDEO_SUFFIXES = {".mp4", ".flv", ".rm", ".rmvb", ".wmv", ".avi", ".mkv", ".webm"}, VIDEO_SUFFIX2 = {"_mp4", "_flv", "_rm", "_rmvb", "_wmv", "_avi", "_mkv", "_webm", "mp4"};
    private WebView mWeb;
    private AutoCompleteTextView mSearchEditTxt;
    private ProgressDialog dialog;
    private ProgressBar mProgress;
    private SearchViewAdapter mSearchAdapter;
    /**
     * Null until onServiceConnected runs, so anything reading it right after onCreate may still
     * see null.
     */
    private DownloaderService mDownloadService;
    private DownloadInitializerThread mDownloaderInitializer;
    private Snackbar mSnackBar;
    private EmbededVideoAdapter mEmbedVideoAdapter;
    /**
     * Last http(s) URL that started loading; handleUrl resolves scheme-relative and root-relative
     * video links against it.
     */
    private String mCurrentPageUrl;
    /**
     * mIsVideoListShown turns true the first time a list dialog appears and is never cleared here,
     * so the back-button prompt in isUserNotSeenVideos fires at most once per activity;
     * mVideoDetectorIgnored is true while a list is open and no download has been chosen from it.
     */
    private boolean isDestoroyed, mIsActivityFinishing, mIsVideoListShown = false, mVideoDetectorIgnored;
    /**
     * Videos found in the current page, written by storePageVideos on the JavaScript bridge thread
     * and read on the UI thread; null when the page has none.
     */
    private ArrayList<EmbededVideoUrl> mEmbededVideosInPage;
    private MediaMetaInfoDownloader mMediaDownloaderThread;
    private AlertDialog mVideoListDialog;
    private ImageView mImageViewGo;
    /**
     * Binding is asynchronous, so a download thread created before the connection gets its
     * listener here once the service arrives.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            mDownloadService = ((MyBinder) service).getService();
            if (mDownloaderInitializer != null) {
                mDownloaderInitializer.setDownloadListner(mDownloadService);
            }
        }
    };
    /**
     * Keyed by video URL; written by the metadata thread and read on the UI thread, so every
     * access locks on the map itself.
     */
    private final HashMap<String, MediaMetaInfo> mMediaInfoHash = new HashMap<String, MediaMetaInfo>();
    /**
     * Closing an interstitial only ends the activity when the back or home path set
     * mIsActivityFinishing because it showed that ad.
     */
    private AdListener mAdListner = new AdListener() {
        @Override
        public void onAdClosed() {
            super.onAdClosed();

            if (mIsActivityFinishing)
                finish();
        }
    };

    /**
     * Started as well as bound so the service keeps running downloads after this activity unbinds
     * in onDestroy.
     */
    private void startDownloadService() {
        Intent i = new Intent();
        i.setClass(this, DownloaderService.class);
        startService(i);

        bindService(i, mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // Dialogs are dismissed before the window goes away so none are left attached to a
        // destroyed activity.
        closeProgressDialog();
        if (mVideoListDialog != null && mVideoListDialog.isShowing()) {
            mVideoListDialog.dismiss();
        }
        // Loading a blank page stops any media still playing in the WebView.
        mWeb.loadUrl("about:blank");
        unbindService(mConnection);

        // WebView callbacks can still arrive after destruction; they check this flag before
        // opening a download dialog.
        isDestoroyed = true;

        super.onDestroy();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        startDownloadService();

        setContentView(R.layout.activity_private_browser);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Keeps the soft keyboard closed when the browser opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // One adapter instance is reused for every video-list dialog and is also handed to the
        // metadata thread so it can refresh rows in place.
        mEmbedVideoAdapter = new EmbededVideoAdapter(this, null, this);

        mSearchEditTxt = (AutoCompleteTextView) findViewById(R.id.search);

        mSearchAdapter = new SearchViewAdapter(this, 0);

        mSearchEditTxt.setAdapter(mSearchAdapter);

        mSearchEditTxt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                boolean result = false;
                // Only the Go key triggers navigation; returning false for other actions leaves
                // them to default handling.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    showUrl();
                    hideKeyBoard();
                    mSearchEditTxt.dismissDropDown();
                    result = true;
                }
                return result;
            }
        });

        mSearchEditTxt.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showUrl();
                hideKeyBoard();
            }
        });

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);


        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends the whole page HTML to processHTML, which lists its videos or reports none
                // and then closes the wait dialog opened next.
                mWeb.loadUrl("javascript:window.HTMLOUT.processHTML('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
                startPleaseWaitInitializingDialog();
            }
        });

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        initialize();

        loadAds();
    }

    /**
     * Reuses an existing dialog; closeProgressDialog nulls the field so the next search builds a
     * fresh, cancelable, indeterminate one.
     */
    private void startPleaseWaitInitializingDialog() {
        if (dialog == null) {
            dialog = ProgressDialog.show(this, "Loading", "Please wait... Finding Video.", true, true);
        }
        dialog.show();
    }

    private void closeProgressDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }


    /**
     * Text starting with "http" is loaded as a URL; anything else becomes a Google video search
     * (tbm=vid), e.g. "cats" loads the search page with q=cats.
     */
    private void showUrl() {
        String url = mSearchEditTxt.getText().toString();

        if (!url.trim().isEmpty()) {
            if (url.startsWith("http")) {
                mWeb.loadUrl(url);
            } else {
                // If the query lacks one term but contains any of several listed words, that term
                // is appended before searching.
                if (!url.contains("porn")) {
                    if (url.contains("hot") || url.contains("sex") || url.contains("girl") || url.contains("wife") || url.contains("naked") || url.contains("kiss") || url.contains("aunty")) {
                        url = url + " porn";
                    }
                }
                // Uri.encode escapes spaces and symbols so the query survives as one parameter.
                mWeb.loadUrl("https://www.google.com/search?q=" + Uri.encode(url) + "&tbm=vid");
            }
        } else {
            // Blank or whitespace-only input never navigates.
            Toast.makeText(this, "Please enter valid URL", Toast.LENGTH_SHORT).show();
        }
    }

    private void hideKeyBoard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mSearchEditTxt.getWindowToken(), 0);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_private_browser_options, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Returning true marks the item handled; unmatched items fall back to the superclass.
        boolean result = true;
        // Handle item selection
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            Utility.showSettings(this);
        } else if (id == R.id.action_refresh) {
            refreshPage();
        } else if (id == android.R.id.home) {
            // When an interstitial is shown, finishing waits for onAdClosed instead of leaving
            // straight away.
            if (showInterstitial())
                mIsActivityFinishing = true;
            else
                result = super.onOptionsItemSelected(item);
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * getUrl can be null before any page has loaded, in which case nothing reloads.
     */
    private void refreshPage() {
        String url = mWeb.getUrl();
        if (url != null) {
            mWeb.loadUrl(url);
        }
    }


    /**
     * Wires the WebView: navigation stays inside it, each finished page is scanned for videos, and
     * direct video or download links open the download dialog. The HTMLOUT bridge must be
     * registered before any page loads, which is why the intent's URL is loaded last.
     */
    private void initialize() {
        mProgress = Utility.findViewById(PrivateBrowserActivity.this, R.id.progress);
        mWeb = Utility.findViewById(PrivateBrowserActivity.this, R.id.web);

        mWeb.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the link in this same WebView keeps navigation inside the app instead of
                // handing it to an external browser.
                view.loadUrl(url);
                return true;
            }

            public void onPageFinished(WebView view, String url) {
                mProgress.setProgress(0);
                // Triggers the automatic per-page scan; results arrive in storePageVideos on the
                // bridge thread.
                mWeb.loadUrl("javascript:window.HTMLOUT.storePageVideos('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
            }

            public void onPageStarted(WebView view, String url, Bitmap fav) {
                // Non-http URLs such as about:blank keep the previous value, so relative video
                // links still resolve against the last real page.
                mCurrentPageUrl = (url != null && url.startsWith("http")) ? url : mCurrentPageUrl;

                if (mSearchEditTxt != null && url != null) {
                    // On API 17+ the two-argument setText with false fills the field without
                    // filtering, so no suggestion dropdown pops up.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                        setEditTextUrl(url);
                    else
                        mSearchEditTxt.setText(url);
                }

                // A URL containing any VIDEO_SUFFIXES entry is not rendered; loading stops and the
                // download dialog is offered for it instead.
                if (isVideo(url)) {
                    view.stopLoading();
                    if (!isDestoroyed)
                        DialogUtils.showDownloadDialog(PrivateBrowserActivity.this, PrivateBrowserActivity.this, url);
                    return;
                }
            }
        });

        mWeb.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView v, int progress) {
                mProgress.setProgress(progress);
            }

            public void onReceivedTitle(WebView v, String title) {
            }
        });
        WebSettings s = mWeb.getSettings();
        s.setJavaScriptEnabled(true);


        // Links the WebView cannot display (downloads) go to the same download dialog as detected
        // video URLs.
        mWeb.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                if (!isDestoroyed)
                    DialogUtils.showDownloadDialog(PrivateBrowserActivity.this, PrivateBrowserActivity.this, url);
            }
        });


        // The name HTMLOUT must match window.HTMLOUT in the injected scripts.
        mWeb.addJavascriptInterface(new MyJavascriptInterface(), "HTMLOUT");

        // A shared text extra wins over the intent's data URI; with neither, the browser starts
        // empty.
        Intent i = getIntent();
        String data = i.getStringExtra(Intent.EXTRA_TEXT);
        if (data != null) {
            mWeb.loadUrl(data);
        } else {
            Uri uriData = i.getData();
            if (uriData != null) {
                mWeb.loadUrl(uriData.toString());
            }
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void setEditTextUrl(String url) {
        mSearchEditTxt.setText(url, false);
    }

    /**
     * Class for JavaScript interface.
     */
    class MyJavascriptInterface {
        /**
         * Methods marked JavascriptInterface run on a WebView background thread, not the UI
         * thread, so every view change below is posted back through mWeb.post.
         */
        private final String TAG = MyJavascriptInterface.class.getSimpleName();
        /**
         * Group 1 captures the quoted src of an HTML5 source tag; the non-greedy match stops at
         * the first closing quote.
         */
        private static final String PATTERN_HTML5_VIDEO_SOURCE = "<source src=\"(.*?)\"";
        private static final String PATTERN_HTML_SRC = "src=\"(.*?)\"";

        /**
         * Runs for the floating button: extraction happens on the bridge thread, and then either
         * the video list or a no-video toast is shown and the wait dialog closed.
         */
        @JavascriptInterface
        public void processHTML(String html) {

            final ArrayList<EmbededVideoUrl> embedUrlList = getEmbededVideos(html);

            mWeb.post(new Runnable() {
                @Override
                public void run() {

                    if (embedUrlList.size() == 0) {
                        Toast.makeText(PrivateBrowserActivity.this, R.string.msg_no_video, Toast.LENGTH_SHORT).show();
                    } else {
                        showVideoChoices(embedUrlList);
                    }
                    closeProgressDialog();
                }
            });
        }

        /**
         * Runs after every page load; it replaces the cached page list and shows or hides the
         * snackbar to match.
         */
        @JavascriptInterface
        public void storePageVideos(String html) {
            final ArrayList<EmbededVideoUrl> embedUrlList = getEmbededVideos(html);
            if (embedUrlList == null || embedUrlList.isEmpty()) {
                // A page without videos no longer offers those of the page before it.
                mEmbededVideosInPage = null;
                mWeb.post(new Runnable() {
                    @Override
                    public void run() {
                        hideSnackBar();
                    }
                });
                return;
            }

            // Assigned before the snackbar is posted so its SHOW action and onDismiss read this
            // page's list.
            mEmbededVideosInPage = embedUrlList;

            mWeb.post(new Runnable() {
                @Override
                public void run() {
                    showSnackBar(embedUrlList.size() + " Videos found in this page.");
                }
            });

        }

        /**
         * Keeps only entries beginning with "http", in their original order.
         */
        private ArrayList<String> checkHasValidUrl(ArrayList<String> vid) {

            ArrayList<String> videoList = new ArrayList<String>();
            for (int i = 0; i < vid.size(); i++) {
                String url = vid.get(i);
                if (url.startsWith("http")) {
                    videoList.add(url);
                }
            }
            return videoList;

        }

        /**
         * Tries strategies in order and stops at the first that yields anything: a suffix scan of
         * every whitespace-separated chunk, then HTML5 source tags, then any src attribute. Each
         * surviving URL is wrapped with a file name, and metadata fetching starts for the whole
         * result.
         */
        public ArrayList<EmbededVideoUrl> getEmbededVideos(String html) {
            ArrayList<String> vid = new ArrayList<String>();

            if (vid.isEmpty())
                vid = getAlternateData(html, VIDEO_SUFFIXES);

            // The two src-based patterns only run when the suffix scan found nothing.
            if (vid.isEmpty()) {
                vid = getEmbededVideo(html, PATTERN_HTML5_VIDEO_SOURCE);
                if (vid.isEmpty()) {
                    vid = getEmbededVideo(html, PATTERN_HTML_SRC);
                }
            }

            ArrayList<EmbededVideoUrl> embedUrlList = new ArrayList<>();
            for (int i = 0; i < vid.size(); i++) {
                try {
                    String url = vid.get(i);

                    if (url != null) {
                        if (!url.startsWith("http://data:")) {
                            String videoName = VolleyUtils.getFileName(url);
                            embedUrlList.add(new EmbededVideoUrl(url, videoName));
                        }
                    }
                } catch (Exception e) {
                }
            }

            // Runs on every extraction, so each page load or button press queues metadata for any
            // URL not already in the map.
            startMediaMetaInfoDownloader(embedUrlList);

            return embedUrlList;
        }
    }

    /**
     * One snackbar is reused while visible; its dismissal callback nulls the field so the next
     * call builds a new one. The indefinite duration keeps it up until the page changes or it is
     * dismissed.
     */
    private void showSnackBar(String inText) {
        try {
            if (mSnackBar == null) {
                mSnackBar = Snackbar.make(findViewById(R.id.fab), inText, Snackbar.LENGTH_INDEFINITE);

                final BaseTransientBottomBar.BaseCallback<Snackbar> callback = new BaseTransientBottomBar.BaseCallback<Snackbar>() {
                    @Override
                    public void onDismissed(Snackbar snackbar, int event) {
                        super.onDismissed(snackbar, event);
                        mSnackBar = null;
                    }
                };

                mSnackBar.addCallback(callback);
                // The SHOW action calls this activity's onClick, which opens the cached video
                // list.
                mSnackBar.setAction("SHOW", this);
            } else {
                // Updating text, duration and action on the live instance avoids stacking a second
                // snackbar.
                mSnackBar.setText(inText);
                mSnackBar.setDuration(Snackbar.LENGTH_INDEFINITE);
                mSnackBar.setAction("SHOW", this);


            }

            mSnackBar.show();
        } catch (Exception e) {
        }

    }

    /**
     * Check if the given URL is video URL or not.
     */
    private static boolean isVideo(String url) {
        // Plain substring test, so ".mp4" anywhere matches, including in a query string such as
        // "?f=a.mp4".
        boolean result = false;
        for (String s : VIDEO_SUFFIXES) {
            if (url.contains(s)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Returns the position of the first suffix contained in the URL, or -1; e.g. "clip.webm"
     * against VIDEO_SUFFIXES skips ".mp4" through ".mkv" and returns 7.
     */
    private static int isVideoIndex(String url, String[] videoSuffixes) {
        int result = -1;
        int i = -1;
        for (String s : videoSuffixes) {
            i++;
            if (url.contains(s)) {
                result = i;
                break;
            }
        }
        return result;
    }


    @Override
    public void onBackPressed() {
        // The first back press on a page with detected, unseen videos opens the list instead of
        // navigating.
        if (isUserNotSeenVideos()) {
            return;
        }

        // Going back hides the snackbar because its count belonged to the page being left.
        if (mWeb.canGoBack()) {
            mWeb.goBack();
            hideSnackBar();
        } else {
            // When an interstitial is shown, finishing waits for onAdClosed.
            if (showInterstitial()) {
                mIsActivityFinishing = true;
            } else {
                finish();
            }
        }
    }

    private void hideSnackBar() {
        if (mSnackBar != null && mSnackBar.isShown()) {
            try {
                mSnackBar.dismiss();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Marshals onto the UI thread so it can be called from the bridge thread.
     */
    private void showVideoChoices(ArrayList<EmbededVideoUrl> vids) {
        final ArrayList<EmbededVideoUrl> fvids = vids;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showDialogFragment(fvids);
            }
        });

    }

    /**
     * Builds a fresh dialog on each call around the shared adapter, and marks the list as seen.
     */
    private void showDialogFragment(ArrayList<EmbededVideoUrl> vids) {
        if (vids == null || vids.isEmpty()) {
            Toast.makeText(this, R.string.msg_no_video, Toast.LENGTH_SHORT).show();
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        View alertDialogLayout = LayoutInflater.from(this).inflate(R.layout.embede_videos_in_file, null);

        Toolbar toolbar = Utility.findViewById(alertDialogLayout, R.id.toolbar);
        toolbar.setTitle("Videos");

        RecyclerView embedVideoList = (RecyclerView) alertDialogLayout.findViewById(R.id.video_listview);
        if (embedVideoList != null) {
            // The list passed in is the one the metadata thread scans through getmUrlList, so its
            // rows can update while the dialog is open.
            mEmbedVideoAdapter.setData(vids, false);//Setting the adapter data into the embedId ListView
            LinearLayoutManager layoutManager = new LinearLayoutManager(this);
            embedVideoList.setLayoutManager(layoutManager);
            embedVideoList.setAdapter(mEmbedVideoAdapter);
            DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this, layoutManager.getOrientation());
            embedVideoList.addItemDecoration(dividerItemDecoration);
        }

        builder.setView(alertDialogLayout);
        // Dismissal without a download re-shows the snackbar through onDismiss.
        builder.setOnDismissListener(this);

        mVideoListDialog = builder.create();

        mVideoListDialog.show();
        mIsVideoListShown = true;
        // Stays true until startDownloadInitializer clears it, so dismissing the list without
        // choosing a video brings back the snackbar.
        mVideoDetectorIgnored = true;
        // The listener passed here finishes the activity on ad close only when an exit path has
        // flagged it.
        loadIntersialAd(mAdListner);
    }


    /**
     * Called when the user confirms a download; builds and starts the initializer thread, closes
     * the list, and tells the user the download is coming.
     */
    @Override
    public void startDownloadInitializer(String location, String fileName, String url, int inNoOfThreads) {
        mDownloaderInitializer = new DownloadInitializerThread(location, fileName, url, this, inNoOfThreads);
        // May pass null if the service is not bound yet; onServiceConnected supplies it later.
        mDownloaderInitializer.setDownloadListner(mDownloadService);
        mDownloaderInitializer.start();

        if (mVideoListDialog != null && mVideoListDialog.isShowing()) {
            mVideoListDialog.dismiss();
        }

        // Cleared so onDismiss does not re-offer this page's videos once a download was chosen.
        mVideoDetectorIgnored = false;

        Snackbar.make(findViewById(R.id.toolbar), "Please wait... Download of " + fileName + " starts soon...", Snackbar.LENGTH_SHORT).show();
    }

    /**
     * A link that turns out to be an HTML page is reported with the same message as a download
     * error.
     */
    @Override
    public void onHtmlLink(String inUrl) {
        onDownloadError();
    }

    /**
     * May be called from a worker thread, hence the hop to the UI thread.
     */
    @Override
    public void onDownloadError() {

        //Show some error message to the user
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Snackbar.make(findViewById(R.id.toolbar), "Unknown Error while downloading. Please try some other link.", Snackbar.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onDownloadBgDownloadStarted() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // An interstitial accompanies every download that reaches the background stage.
                showInterstitial();
                Toast.makeText(PrivateBrowserActivity.this, "Download Started", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onClick(View v) {
        showDialogFragment(getCachedEmbededVideos());
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Only when the list was closed without starting a download and the page still has cached
        // videos.
        if (mEmbededVideosInPage != null && mVideoDetectorIgnored)
            showSnackBar(mEmbededVideosInPage.size() + " Videos found in this page.");
    }

    /**
     * Returns true when it opened the list, telling onBackPressed to stop there.
     */
    private boolean isUserNotSeenVideos() {

        boolean result = false;

        if (!mIsVideoListShown && mEmbededVideosInPage != null && !mEmbededVideosInPage.isEmpty()) {
            showDialogFragment(getCachedEmbededVideos());
            result = true;
        }

        return result;
    }


    /**
     * Fills in metadata from the shared map for entries that still lack a size string, then
     * returns the cached list itself, not a copy, so the fills stay on the page's entries.
     */
    private ArrayList<EmbededVideoUrl> getCachedEmbededVideos() {
        ArrayList<EmbededVideoUrl> mStoredUrlData = mEmbededVideosInPage;
        if (mStoredUrlData != null) {
            for (int i = 0; i < mStoredUrlData.size(); i++) {
                EmbededVideoUrl urlInfo = mStoredUrlData.get(i);
                if (urlInfo != null && urlInfo.getmSizeStr() == null) {
                    MediaMetaInfo mediaMeta;
                    synchronized (mMediaInfoHash) {
                        mediaMeta = mMediaInfoHash.get(urlInfo.getmUrl());
                    }
                    if (mediaMeta != null) {
                        urlInfo.setMediaInfo(mediaMeta);
                    }
                }
            }
        }

        return mStoredUrlData;
    }

    private void startMediaMetaInfoDownloader(ArrayList<EmbededVideoUrl> inList) {
        ArrayList<String> mediaInfoUrlList = new ArrayList<>();

        for (int i = 0; i < inList.size(); i++) {
            try {
                EmbededVideoUrl embededVideoInfo = inList.get(i);
                if (embededVideoInfo != null && embededVideoInfo.getmUrl() != null) {
                    // The lock is held only for the single map lookup, keeping contention with the
                    // metadata thread short.
                    synchronized (mMediaInfoHash) {//Syncronised because accesed by media info thread
                        MediaMetaInfo mediaInfocached = mMediaInfoHash.get(embededVideoInfo.getmUrl());
                        if (mediaInfocached != null) {
                            embededVideoInfo.setMediaInfo(mediaInfocached);
                        } else {
                            mediaInfoUrlList.add(embededVideoInfo.getmUrl());
                        }
                    }
                }
            } catch (Exception e) {
            }
        }

        // With nothing new to fetch, no thread is touched.
        if (mediaInfoUrlList.size() > 0) {
            try {
                // A running thread takes the extra URLs into its queue; otherwise a new thread
                // starts with them.
                if (mMediaDownloaderThread != null && mMediaDownloaderThread.isAlive())
                    mMediaDownloaderThread.addDownloadItem(mediaInfoUrlList);
                else {
                    mMediaDownloaderThread = new MediaMetaInfoDownloader(mediaInfoUrlList, mMediaInfoHash, mEmbedVideoAdapter, this, mEmbededVideosInPage);
                    mMediaDownloaderThread.start();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Called from the metadata thread as it ends so the next batch starts a new thread instead of
     * queuing onto a finished one.
     */
    private void onMetaDataDownloadFinished() {
        mMediaDownloaderThread = null;
    }

    /**
     * Splits the HTML into whitespace-delimited chunks (the (\S+) group absorbs any run of
     * non-space characters) and, inside each chunk holding a video suffix, cuts out the quoted
     * text around each occurrence of that suffix, normalizes it, and keeps unique http results in
     * order of appearance.
     */
    private ArrayList<String> getAlternateData(String html, String[] videoSuffixes) {
        String alternateDataPattern = "((ftp|http|https):\\/\\/)?(\\w+:{0,1}\\w*@)?(\\S+)(:[0-9]+)?(\\/|\\/([\\w#!:.?+=&%@!\\-\\/]))?";
        Pattern pattern = Pattern.compile(alternateDataPattern);
        Matcher matcher = pattern.matcher(html);
        ArrayList<String> vid = new ArrayList<>();
        while (matcher.find()) {
            String url = matcher.group();
            // HTML-escaped ampersands are restored so query parameters survive, e.g.
            // "a.mp4?x=1&amp;y=2" becomes "a.mp4?x=1&y=2".
            url = url.replace("&amp;", "&");

            // The suffix index found here is reused for every pass over this chunk, so later
            // occurrences of other suffixes in the same chunk are not sought.
            int index = isVideoIndex(url, videoSuffixes);
            if (index > -1) {
                try {
                    int trimIndex = 0;
                    int indexOfMp4;
                    do {
                        String videoExtension = videoSuffixes[index];
                        indexOfMp4 = url.indexOf(videoExtension);

                        // When the suffix no longer appears, indexOf gives -1 and substring
                        // throws; the catch below ends the scan of this chunk, as it also does
                        // when no closing quote follows.
                        int firstIndex = url.substring(0, indexOfMp4).lastIndexOf("\"");
                        int lastIndex = url.indexOf("\"", indexOfMp4);
                        String vidUrl = url.substring(firstIndex + 1, lastIndex);
                        vidUrl = handleUrl(vidUrl);
                        if (vidUrl.startsWith("http")) {
                            if (!vid.contains(vidUrl)) {
                                vid.add(vidUrl);
                            }
                        }
                        // Skips past the extension and one more character, the closing quote in
                        // the usual case, before searching the rest of the chunk.
                        trimIndex = indexOfMp4 + videoExtension.length() + 1;
                        if (url.length() <= trimIndex)
                            break;
                        url = url.substring(trimIndex);

                    } while (indexOfMp4 > -1);
                } catch (Exception e) {
                }
            }
        }
        return vid;
    }

    /**
     * Collects group 1 of each match that looks like video by either suffix list, normalized by
     * handleUrl; a regex failure prints its trace and keeps what was found so far.
     */
    private ArrayList<String> getEmbededVideo(String html, String inPattern) {
        ArrayList<String> vid = new ArrayList<>();

        try {
            Pattern pattern1 = Pattern.compile(inPattern);
            Matcher matcher1 = pattern1.matcher(html);
            while (matcher1.find()) {
                String url = matcher1.group(1);
                url = url.replace("&amp;", "&");
                if (!vid.contains(url)) {
                    // VIDEO_SUFFIX2 adds forms like "_mp4" and a bare "mp4", so a src such as
                    // "stream?type=mp4" also qualifies.
                    if ((isVideoIndex(url, VIDEO_SUFFIX2) > -1) || isVideo(url)) {
                        url = handleUrl(url);

                        vid.add(url);
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return vid;
    }

    /**
     * Turns a raw extracted link into an absolute URL: first JSON-escaped slashes are undone, then
     * a URL buried inside the text is pulled out, and otherwise a scheme or host is prefixed
     * according to the link's form.
     */
    private String handleUrl(String vidUrl) {

        vidUrl = unEscapeUrl(vidUrl);

        if (!vidUrl.startsWith("http")) {
            if (vidUrl.contains("http://") || vidUrl.contains("https://")) {
                String encodedUrl = getEncodedUrl(vidUrl);
                if (encodedUrl != null) {
                    return encodedUrl;
                }
            }

            if (vidUrl.startsWith("//")) {
                vidUrl = (mCurrentPageUrl != null && mCurrentPageUrl.startsWith("https:") ? "https:" : "http:") + vidUrl;
            } else if (vidUrl.startsWith("://")) {
                vidUrl = "http" + vidUrl;
            } else if (vidUrl.startsWith("/")) {
                vidUrl = getUrlHost(mCurrentPageUrl) + vidUrl;
            } else {
                vidUrl = "http://" + vidUrl;
            }
        }
        return vidUrl;
    }

    private String getEncodedUrl(String vidUrl) {
        int startIndex = vidUrl.indexOf("https://");
        if (startIndex == -1) {
            startIndex = vidUrl.indexOf("http://");
        }

        if (startIndex > -1) {
            int endIndex = vidUrl.indexOf("&quot;", startIndex);
            if (endIndex == -1)
                endIndex = vidUrl.indexOf("'", startIndex);

            if (endIndex > -1)
                return vidUrl.substring(startIndex, endIndex);
        }

        return null;
    }

    private String unEscapeUrl(String vidUrl) {
        int i = 0;
        while (vidUrl.contains("\\/") && i < 20) {
            // The regex \\/ matches a backslash followed by a slash.
            vidUrl = vidUrl.replaceAll("\\\\/", "/");
            i++;
        }
        return vidUrl;
    }

    /**
     * Returns scheme and authority of the page URL; if parsing fails it prints the trace and
     * returns an empty string, leaving the path without a host.
     */
    private String getUrlHost(String url) {
        String result = "";
        try {
            URL aURL = new URL(url);

            // The page's own scheme and port: a relative path on https or on port 8080 stays there.
            result = aURL.getProtocol() + "://" + aURL.getAuthority();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Worker that drains a queue of video URLs, fetches metadata for each, stores it in the shared
     * map and updates any matching rows of an adapter on screen. It is static so it holds the
     * activity only through the explicit field, which it drops when done.
     */
    static class MediaMetaInfoDownloader extends Thread {

        private ArrayList<String> mDownloadUrlList;
        private HashMap<String, MediaMetaInfo> mMediaMetaInfo;
        private EmbededVideoAdapter mEmbedVideoAdapter;
        private PrivateBrowserActivity mPrivateActivity;
        private final ArrayList<EmbededVideoUrl> mStoredUrlData;

        /**
         * The URL list and map are used as given, so the caller's list becomes this thread's queue
         * and the map is the activity's shared one.
         */
        MediaMetaInfoDownloader(ArrayList<String> inUrlList, HashMap<String, MediaMetaInfo> inMediaInfoHash, EmbededVideoAdapter inEmbedVideoAdapter, PrivateBrowserActivity inPrivateActivity, ArrayList<EmbededVideoUrl> inStoredUrls) {
            mDownloadUrlList = inUrlList;
            mMediaMetaInfo = inMediaInfoHash;
            mEmbedVideoAdapter = inEmbedVideoAdapter;
            mPrivateActivity = inPrivateActivity;
            mStoredUrlData = inStoredUrls;
        }

        @Override
        public void run() {

            // Items are taken from the head one at a time, so URLs appended by addDownloadItem
            // while running are processed in arrival order.
            while (!mDownloadUrlList.isEmpty()) {
                try {
                    final String item = mDownloadUrlList.remove(0);

                    // A null result is not stored, so that URL is fetched again the next time a
                    // scan finds it.
                    final MediaMetaInfo mediaMetaInfo = Utility.getMediaMetaInfo(item);

                    if (mediaMetaInfo != null) {
                        // Same lock the activity uses, keeping map reads and writes consistent
                        // across threads.
                        synchronized (mMediaMetaInfo) {
                            mMediaMetaInfo.put(item, mediaMetaInfo);
                        }
                    }

                    // hasObservers is true only while the adapter is attached to a RecyclerView,
                    // that is while a list dialog is open; otherwise rows pick up metadata later
                    // through getCachedEmbededVideos or startMediaMetaInfoDownloader.
                    if (mEmbedVideoAdapter.hasObservers()) {
                        List<EmbededVideoUrl> urlList = mEmbedVideoAdapter.getmUrlList();
                        if (urlList != null) {
                            for (int i = 0; i < urlList.size(); i++) {
                                final EmbededVideoUrl urlItem = urlList.get(i);
                                // Every row whose URL equals the fetched one is updated, not just
                                // the first.
                                if (urlItem.getmUrl() != null && urlItem.getmUrl().equals(item)) {
                                    urlItem.setMediaInfo(mediaMetaInfo);

                                    final int pos = i;

                                    // Adapter notifications must happen on the UI thread; the
                                    // position is captured in a final copy for the posted
                                    // runnable.
                                    mPrivateActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {

                                            if (mEmbedVideoAdapter != null)
                                                mEmbedVideoAdapter.notifyItemChanged(pos);
                                        }
                                    });
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }

            // After the queue empties, one full refresh covers any rows missed by per-item
            // updates.
            try {
                if (mEmbedVideoAdapter.hasObservers()) {
                    mPrivateActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mEmbedVideoAdapter.notifyDataSetChanged();
                            // The field is cleared inside the posted runnable, after the refresh
                            // has used it.
                            mEmbedVideoAdapter = null;
                        }
                    });
                }

                // Clears the activity's reference before this thread drops its own fields, so the
                // next batch starts a new thread.
                mPrivateActivity.onMetaDataDownloadFinished();
                mDownloadUrlList = null;
                mPrivateActivity = null;
                mMediaMetaInfo = null;
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        /**
         * Appends URLs not already queued; once run has nulled the queue at its end, new items are
         * ignored.
         */
        public void addDownloadItem(ArrayList<String> mediaInfoUrlList) {
            if (mDownloadUrlList != null) {
                for (int i = 0; i < mediaInfoUrlList.size(); i++) {
                    String itemUrl = mediaInfoUrlList.get(i);
                    if (!mDownloadUrlList.contains(itemUrl))
                        mDownloadUrlList.add(itemUrl);
                }
            }
        }
    }

}
