/*
 * Tests the book download begun from the Start card. The cases are a full download that restarts
 * the app and then lets Start open the reader, and a partial download counted against pages
 * already on disk. It also covers refusal while offline, cancelling, and losing the connection
 * midway. Finally it checks the Update card refetching one page with its input checks, and
 * getLastModifiedFile removing the two newest pages. Downloaded files are compared byte for byte
 * with the server folder.
 */
package com.galmelia.tareekh_e_pakistan;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.galmelia.tareekh_e_pakistan.Activities.ShowingScreen;
import com.galmelia.tareekh_e_pakistan.Controller.AppController;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

public class DownloadTest extends BookTest {
    /**
     * Matching the server bytes proves the page was fetched, not written by writeImage.
     */
    private static void assertDownloaded(int... pages) throws IOException {
        for (int page : pages) {
            assertArrayEquals(bytes(new File(SERVER, page + ".jpg")), bytes(local(page)));
        }
    }

    /** Starts the download from the Start card and waits for page 1, holding back the next page's start. */
    private static MainActivity downloadFirstPage() throws IOException, InterruptedException {
        MainActivity activity = launch();
        activity.findViewById(R.id.start_btn).performClick();
        shadowOf(getMainLooper()).idle();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs only the single queued task that starts the download, leaving later looper work
        // pending so the test can act after exactly one page.
        shadowOf(getMainLooper()).runOneTask();
        byte[] page1 = bytes(new File(SERVER, "1.jpg"));
        // Polls the file without idling the looper, since idling would let the download go on to
        // page 2.
        for (int i = 0; i < 1000 && !Arrays.equals(page1, bytes(local(1))); i++) {
            Thread.sleep(10);
        }
        assertDownloaded(1);
        return activity;
    }

    @Test
    public void downloadsEveryPageThenOpensTheReader() throws Exception {
        MainActivity activity = launch();
        activity.findViewById(R.id.start_btn).performClick();
        // With no pages on disk, Start first asks for the download.
        assertEquals("Download Required", shadowOf(dialog()).getTitle());
        answer(AlertDialog.BUTTON_POSITIVE);
        // The activity finishes once all pages are stored, and await keeps idling so the per-page
        // work can go on.
        await(activity::isFinishing);
        assertDownloaded(1, 2, 3, 4, 5);
        assertRestarted(activity);

        // With all five pages on disk, Start skips the dialog and opens the reader.
        activity = launch();
        activity.findViewById(R.id.start_btn).performClick();
        opened(activity, ShowingScreen.class);
    }

    @Test
    public void countsThePagesOnDiskAndFetchesTheRest() throws Exception {
        // Pages 2 and 4 are 30 wide, unlike any server page, so overwriting them would show.
        writeImage(local(2), 30);
        writeImage(local(4), 30);
        MainActivity activity = launch();
        activity.findViewById(R.id.start_btn).performClick();
        assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("2 pages are already downloaded out of 5 pages,"));
        // Declining still opens the reader with the pages that are present.
        answer(AlertDialog.BUTTON_NEGATIVE);
        opened(activity, ShowingScreen.class);

        activity.findViewById(R.id.start_btn).performClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        await(activity::isFinishing);
        assertDownloaded(1, 3, 5);
        // Page 2 keeps its local width 30, so pages already on disk are skipped, not refetched.
        assertEquals(30, javax.imageio.ImageIO.read(local(2)).getWidth());
    }

    @Test
    public void downloadNeedsTheNetwork() {
        offline();
        MainActivity activity = launch();
        activity.findViewById(R.id.start_btn).performClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Please Connect with Internet Connection", ShadowToast.getTextOfLatestToast());
        // The pages folder is still empty, so nothing was written.
        assertEquals(0, new File(AppController.folderPath).list().length);
    }

    @Test
    public void cancelStopsTheDownloadAndKeepsItsPages() throws Exception {
        MainActivity activity = downloadFirstPage();
        // The negative button of the dialog showing during the download cancels it.
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertRestarted(activity);
        assertDownloaded(1);
        // Page 3 was never fetched after the cancel.
        assertFalse(local(3).exists());
    }

    @Test
    public void lostConnectionAsksToRetry() throws Exception {
        MainActivity activity = downloadFirstPage();
        offline();
        // The dialog appears only after more looper work, so await idles until it is the latest
        // one.
        await(() -> "Internet Required".equals(String.valueOf(shadowOf(dialog()).getTitle())));
        answer(AlertDialog.BUTTON_POSITIVE);
        assertRestarted(activity);
        // Confirming restarts MainActivity, and page 2 was never written.
        assertFalse(local(2).exists());
    }

    @Test
    public void updateFetchesADownloadedPageAgain() throws Exception {
        // Update takes book page numbers: starter + 1 is position 1, which is file 2.
        int starter = AppController.starter;
        writeImage(local(2), 30);
        // The server copy becomes 40 wide, unlike both the local page (30) and the default server
        // width (12).
        byte[] fresh = writeImage(new File(SERVER, "2.jpg"), 40);
        MainActivity activity = launch();
        typePage(activity, R.id.update, String.valueOf(starter + 1));
        await(() -> "Successfully Updated".equals(ShadowToast.getTextOfLatestToast()));
        assertArrayEquals(fresh, bytes(local(2)));

        // starter + 2 is file 3, which is not on disk locally, so Update refuses it.
        typePage(activity, R.id.update, String.valueOf(starter + 2));
        assertEquals("Page " + (starter + 2) + " does not exist", ShadowToast.getTextOfLatestToast());
        // starter - 1 is 25, below the first page, and the message names 26.
        typePage(activity, R.id.update, String.valueOf(starter - 1));
        assertEquals("Please enter above 26", ShadowToast.getTextOfLatestToast());
        typePage(activity, R.id.update, "");
        assertEquals("Give the page number", ShadowToast.getTextOfLatestToast());
        // Page 4 exists locally but its server file is removed, so the fetch fails and shows the
        // same message as being offline.
        writeImage(local(4), 30);
        new File(SERVER, "4.jpg").delete();
        typePage(activity, R.id.update, String.valueOf(starter + 3));
        await(() -> "Please check your internet".equals(ShadowToast.getTextOfLatestToast()));
        offline();
        typePage(activity, R.id.update, String.valueOf(starter + 1));
        assertEquals("Please check your internet", ShadowToast.getTextOfLatestToast());
        // The offline attempt left page 2 as it was fetched earlier.
        assertArrayEquals(fresh, bytes(local(2)));
    }

    @Test
    public void getLastModifiedFileDeletesTheTwoNewestPages() throws Exception {
        // Modification times of 1, 2 and 3 million ms make pages 2 and 3 the newest.
        for (int page = 1; page <= 3; page++) {
            writeImage(local(page), 30);
            local(page).setLastModified(1_000_000L * page);
        }
        launch().getLastModifiedFile();
        assertTrue(local(1).exists());
        assertFalse(local(2).exists() || local(3).exists());
    }
}
