package com.zenbera.videodownloader;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloaderMainNavActivityTest {

    @Test
    public void launchShowsEmptyListAndOpensBrowser() {
        TestServer.bindRealService();
        DownloaderMainNavActivity activity = Robolectric.setupActivity(DownloaderMainNavActivity.class);

        RecyclerView list = (RecyclerView) activity.findViewById(R.id.container).findViewWithTag(null);
        assertEquals(0, ((RecyclerView) ((android.view.ViewGroup) activity.findViewById(R.id.container)).getChildAt(0)).getAdapter().getItemCount());

        shadowOf(activity).clickMenuItem(R.id.action_browser);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PrivateBrowserActivity.class.getName(), next.getComponent().getClassName());
    }
}
