/*
 * Shows one book page image at a time with Previous and Next buttons. Each page is read from the
 * downloaded pages folder when the file is there, and otherwise fetched from the page server on a
 * background thread. onCreate wires the buttons to the page count derived from AppController's
 * range, then opens the position given in the intent. Every turn goes through showPage, which sets
 * the current position, records it in SessionManager for Last read, and then picks disk, network
 * or a toast.
 */
package com.galmelia.tareekh_e_pakistan.Activities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.galmelia.tareekh_e_pakistan.Controller.AppController;
import com.galmelia.tareekh_e_pakistan.R;
import com.galmelia.tareekh_e_pakistan.Utils.InternetConnection;
import com.galmelia.tareekh_e_pakistan.session.SessionManager;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

/**
 * The reader. Position k ("PageNo", 0 when absent) is book page starter + k, stored as file k + 1.
 */
public class ShowingScreen extends AppCompatActivity {
    private ImageView page;
    /**
     * Zero-based position on screen. It is set before any load starts, so a late network result
     * can tell whether its page is still wanted.
     */
    private int pageNo;
    private SessionManager sessionManager;
    private InternetConnection internetConnection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_showing_screen);
        sessionManager = new SessionManager(this);
        internetConnection = new InternetConnection(this);
        page = findViewById(R.id.page);
        // With starter 26 and pagesSize 400 this gives 400 - 25 = 375 positions, 0 through 374,
        // and the Next guard stops at 374.
        int pages = AppController.pagesSize - (AppController.starter - 1);
        findViewById(R.id.previous).setOnClickListener(view -> {
            if (pageNo > 0) {
                showPage(pageNo - 1);
            }
        });
        findViewById(R.id.next).setOnClickListener(view -> {
            if (pageNo < pages - 1) {
                showPage(pageNo + 1);
            }
        });
        showPage(getIntent().getIntExtra("PageNo", 0));
    }

    /**
     * Shows page k from disk, else from the page server, and stores it for Last read as k + 2.
     */
    private void showPage(int k) {
        pageNo = k;
        sessionManager.setLastPageNo(String.valueOf(k + 2));
        // Clears the previous page so it does not stay visible while a download is pending.
        page.setImageDrawable(null);
        File file = new File(AppController.folderPath + (k + 1) + ".jpg");
        if (file.exists()) {
            page.setImageBitmap(BitmapFactory.decodeFile(file.getPath()));
        } else if (internetConnection.isOnline()) {
            String url = sessionManager.getBP() + "Encrypted/" + (k + 1) + ".jpg";
            // Android forbids network reads on the main thread, so the fetch runs here and hands
            // its bitmap back through runOnUiThread, the only thread allowed to touch views.
            new Thread(() -> {
                try (InputStream is = new URL(url).openStream()) {
                    Bitmap bitmap = BitmapFactory.decodeStream(is);
                    runOnUiThread(() -> {
                        // Drops the result if the reader has turned to another page before this
                        // download finished.
                        if (pageNo == k) {
                            page.setImageBitmap(bitmap);
                        }
                    });
                } catch (Exception e) {
                    runOnUiThread(() -> Toast.makeText(this, "Page could not be loaded", Toast.LENGTH_SHORT).show());
                }
            }).start();
        } else {
            Toast.makeText(this, "Check your internet connection or download book first.", Toast.LENGTH_SHORT).show();
        }
    }
}
