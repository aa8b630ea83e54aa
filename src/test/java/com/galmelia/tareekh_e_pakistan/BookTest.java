/*
 * Before every test, serveBook resizes the book and rewrites the server folder's page files. The
 * subclasses then use the static helpers to launch MainActivity, answer dialogs, type page
 * numbers, cut the network, wait on background threads and check which activity was started. Work
 * that a click posts to the main looper only runs when the looper is idled, which answer, typePage
 * and await do for the caller.
 */
package com.galmelia.tareekh_e_pakistan;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;

import com.galmelia.tareekh_e_pakistan.Controller.AppController;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/**
 * A book of five pages, each served by the page server stand-in as an image whose width tells it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BookTest {
    /** The page server stand-in's pages folder, which pom.xml hands on. */
    static final File SERVER = new File(System.getProperty("pages"), "Encrypted");
    static final int PAGES = 5;

    @Before
    public void serveBook() throws IOException {
        // With starter 26 this sets pagesSize to 30, so AppController's count 30 - 25 gives
        // exactly 5 pages.
        AppController.pagesSize = AppController.starter + PAGES - 1;
        for (int i = 1; i <= PAGES; i++) {
            // Gives widths 11 through 15, none equal to the 30 that tests use for local files, so
            // a fetched page can be told from a local one.
            writeImage(new File(SERVER, i + ".jpg"), 10 + i);
        }
    }

    static byte[] writeImage(File file, int width) throws IOException {
        ImageIO.write(new BufferedImage(width, 20, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return bytes(file);
    }

    static byte[] bytes(File file) throws IOException {
        // A missing file reads as an empty array, so comparing it against a server page fails the
        // assertion instead of throwing.
        return file.exists() ? Files.readAllBytes(file.toPath()) : new byte[0];
    }

    /** Page file n in the app's pages folder. */
    static File local(int n) {
        return new File(AppController.folderPath + n + ".jpg");
    }

    static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Idling runs whatever the click posted to the main looper before the test goes on.
     */
    static void answer(int button) {
        dialog().getButton(button).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /** Types into the page number dialog that the card opened and confirms it. */
    static EditText typePage(Activity activity, int card, String page) {
        activity.findViewById(card).performClick();
        // The dialog's custom view is the EditText itself, so it can be cast and filled directly.
        EditText text = (EditText) shadowOf(dialog()).getView();
        text.setText(page);
        answer(AlertDialog.BUTTON_POSITIVE);
        return text;
    }

    static void offline() {
        // With no active network, InternetConnection.isOnline returns false for every later check
        // in the test.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    }

    /** Runs the main looper until done holds, for up to ten seconds. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // 1000 rounds of a 10 ms sleep make the ten seconds. Idling each round delivers results
        // that background threads post back, such as runOnUiThread calls.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    static Intent opened(Activity activity, Class<?> screen) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    static void assertRestarted(Activity activity) {
        // A restart means this MainActivity finished and started a fresh MainActivity.
        assertTrue(activity.isFinishing());
        opened(activity, MainActivity.class);
    }
}
