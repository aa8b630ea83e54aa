/*
 * Checks page turning in ShowingScreen. Position 0 is read from a 30-wide local file, and later
 * positions are fetched from the server, whose widths identify each page. Previous at the first
 * position and Next at the last must leave the shown page unchanged.
 */
package com.galmelia.tareekh_e_pakistan;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.galmelia.tareekh_e_pakistan.Activities.ShowingScreen;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ShowingScreenTest extends BookTest {
    private static int shownWidth(ShowingScreen reader) {
        BitmapDrawable page = (BitmapDrawable) ((ImageView) reader.findViewById(R.id.page)).getDrawable();
        // 0 while the image is cleared during a pending download.
        return page == null ? 0 : page.getBitmap().getWidth();
    }

    private static void turn(ShowingScreen reader, int button, int width) throws InterruptedException {
        reader.findViewById(button).performClick();
        await(() -> shownWidth(reader) == width);
    }

    @Test
    public void showsPagesFromDiskOrTheServerAndTurnsThemWithinTheBook() throws Exception {
        writeImage(local(1), 30);
        MainActivity activity = launch();
        activity.findViewById(R.id.readonline).performClick();
        // Robolectric only records the started intent, so the reader is built from it here.
        ShowingScreen reader = Robolectric.buildActivity(ShowingScreen.class, opened(activity, ShowingScreen.class)).setup().get();
        assertEquals(30, shownWidth(reader));
        // Previous at position 0 does nothing, so width 30 stays.
        turn(reader, R.id.previous, 30);
        turn(reader, R.id.next, 12);
        for (int page = 3; page <= PAGES; page++) {
            turn(reader, R.id.next, 10 + page);
        }
        // Next at position 4, the last of five, does nothing. Previous then fetches file 4, which
        // is 14 wide.
        turn(reader, R.id.next, 15);
        turn(reader, R.id.previous, 14);
    }
}
