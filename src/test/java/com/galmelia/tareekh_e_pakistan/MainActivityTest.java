/*
 * Tests MainActivity's cards. It checks launch through the manifest's launcher intent with
 * AppController as the application, and the interstitial ad being shown after a pause and resume.
 * It also covers the rating, privacy and more-apps links, including the fallback when no market
 * app resolves, and the exit confirmation on back. Finally it tests Read online, Last read and Go
 * to, each of which opens ShowingScreen with a zero-based PageNo or refuses when neither the
 * network nor the needed page file is there.
 */
package com.galmelia.tareekh_e_pakistan;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.EditText;

import androidx.cardview.widget.CardView;

import com.galmelia.tareekh_e_pakistan.Activities.ShowingScreen;
import com.galmelia.tareekh_e_pakistan.Controller.AppController;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;

public class MainActivityTest extends BookTest {
    @Test
    public void startsFromTheManifestWithEightCardsAndShowsTheLoadedAd() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        // Robolectric creates the application class named in the manifest, so this shows it is
        // AppController and that its onCreate made the pages folder.
        assertTrue(app instanceof AppController);
        assertTrue(new File(AppController.folderPath).isDirectory());
        int[] cards = {R.id.start_btn, R.id.readonline, R.id.lastread_btn, R.id.rateus_btn, R.id.priv,
                R.id.go_btn, R.id.update, R.id.moreapps};
        for (int card : cards) {
            assertTrue(controller.get().findViewById(card) instanceof CardView);
        }
        // Idling delivers the posted ad-loaded callback. The pause and resume that follow lead
        // MainActivity to show the ad, and showing it writes a log under the InterstitialAd tag.
        shadowOf(getMainLooper()).idle();
        controller.pause().resume();
        assertFalse(ShadowLog.getLogsForTag("InterstitialAd").isEmpty());
    }

    @Test
    public void rateUsOpensTheMarketPage() {
        MainActivity activity = launch();
        activity.findViewById(R.id.rateus_btn).performClick();
        assertEquals("market://details?id=com.galmelia.tareekh_e_pakistan",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void privacyOpensThePolicyPage() {
        MainActivity activity = launch();
        activity.findViewById(R.id.priv).performClick();
        assertEquals("https://publisher.example/Tahreek_Pakistan.html", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void moreAppsFallsBackToTheWebStoreWithoutAMarketApp() {
        MainActivity activity = launch();
        activity.findViewById(R.id.moreapps).performClick();
        // Robolectric does not check by default whether an intent resolves, so the market intent
        // is recorded as started.
        assertEquals("market://search?q=pub:SamplePublisher", shadowOf(activity).getNextStartedActivity().getDataString());

        String web = "https://play.google.com/store/apps/developer?id=Sample+Publisher";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "browser.Web";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        // With activity checks on, an unresolvable intent throws. The market intent then fails,
        // and MainActivity falls back to the web address, which the browser entry registered above
        // resolves.
        shadowOf(activity.getApplication()).checkActivities(true);
        activity.findViewById(R.id.moreapps).performClick();
        assertEquals(web, shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void backAsksBeforeClosingTheTask() {
        MainActivity activity = launch();
        activity.onBackPressed();
        assertEquals("Exit App", shadowOf(dialog()).getTitle());
        // The negative answer keeps the activity open and the positive one finishes it.
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void readOnlineNeedsTheNetworkOrPagesOnDisk() throws IOException {
        MainActivity activity = launch();
        activity.findViewById(R.id.readonline).performClick();
        // Online with no pages on disk, the reader still opens.
        opened(activity, ShowingScreen.class);

        // Offline with nothing on disk, the click is refused with a toast and starts nothing.
        offline();
        activity.findViewById(R.id.readonline).performClick();
        assertEquals("Required Internet Connection or Download Book.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The network stays off for the relaunched activity, so file 3 alone is enough to open the
        // reader.
        writeImage(local(3), 13);
        activity = launch();
        activity.findViewById(R.id.readonline).performClick();
        opened(activity, ShowingScreen.class);
    }

    @Test
    public void lastReadReopensThePageTheReaderShowed() throws IOException {
        MainActivity activity = launch();
        activity.findViewById(R.id.lastread_btn).performClick();
        // With no page stored yet, Last read opens position 2.
        assertEquals(2, opened(activity, ShowingScreen.class).getIntExtra("PageNo", -1));

        Intent page3 = new Intent(activity, ShowingScreen.class).putExtra("PageNo", 3);
        // The reader at position 3 stores 5, since showPage saves k + 2, and Last read then opens
        // position 3 again, which needs file 4.
        Robolectric.buildActivity(ShowingScreen.class, page3).setup();
        writeImage(local(4), 14);
        offline();
        activity.findViewById(R.id.lastread_btn).performClick();
        assertEquals(3, opened(activity, ShowingScreen.class).getIntExtra("PageNo", -1));

        // Offline and without file 4, Last read is refused with the reader's own message.
        local(4).delete();
        activity.findViewById(R.id.lastread_btn).performClick();
        assertEquals("Check your internet connection or download book first.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void gotoOpensTheTypedPageFromDiskOrOnline() throws IOException {
        MainActivity activity = launch();
        int starter = AppController.starter;
        writeImage(local(5), 15);
        // starter + 4 is position 4 and file 5, which is on disk.
        typePage(activity, R.id.go_btn, String.valueOf(starter + 4));
        assertEquals(4, opened(activity, ShowingScreen.class).getIntExtra("PageNo", -1));
        // starter + 2 is position 2 and file 3, which is not on disk, but the network is still up.
        typePage(activity, R.id.go_btn, String.valueOf(starter + 2));
        assertEquals(2, opened(activity, ShowingScreen.class).getIntExtra("PageNo", -1));

        EditText text = typePage(activity, R.id.go_btn, String.valueOf(starter - 1));
        assertEquals("Please enter above " + starter, ShadowToast.getTextOfLatestToast());
        // A page below starter is rejected and the field is cleared.
        assertEquals("", text.getText().toString());
        typePage(activity, R.id.go_btn, "");
        assertEquals("Please enter page Number", ShadowToast.getTextOfLatestToast());
        offline();
        // Offline with file 3 missing, Go to refuses and starts nothing.
        typePage(activity, R.id.go_btn, String.valueOf(starter + 2));
        assertEquals("Download required", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
