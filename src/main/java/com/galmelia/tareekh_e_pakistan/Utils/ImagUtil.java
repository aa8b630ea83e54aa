/*
 * Scans the pages folder once, in the constructor, for files 1 through the page count taken from
 * AppController. Each number goes either to the downloaded list or, with a URL built from
 * SessionManager's base path, to the missing-page lists. The getters hand out those lists
 * themselves, not copies. CopyStream is a separate helper that copies one stream into another
 * until end of stream and leaves both open.
 */
package com.galmelia.tareekh_e_pakistan.Utils;

import android.content.Context;

import com.galmelia.tareekh_e_pakistan.Controller.AppController;
import com.galmelia.tareekh_e_pakistan.session.SessionManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Splits the book's page files 1..M into those on disk and those still to fetch. The three lists
 * of missing pages share one order: URL, on-disk flag and target file at the same index.
 */
public class ImagUtil {
    private final ArrayList<Integer> downloaded = new ArrayList<>();
    private final ArrayList<String> urls = new ArrayList<>();
    /**
     * Every entry added here is false.
     */
    private final ArrayList<Boolean> onDisk = new ArrayList<>();
    private final ArrayList<File> files = new ArrayList<>();

    public ImagUtil(Context context, SessionManager session) {
        String basePath = session.getBP();
        int pages = AppController.pagesSize - (AppController.starter - 1);
        // With starter 26 and pagesSize 400 this checks files 1 through 375; with the tests'
        // five-page book, files 1 through 5.
        for (int i = 1; i <= pages; i++) {
            File page = new File(AppController.folderPath + i + ".jpg");
            if (page.exists()) {
                downloaded.add(i);
            } else {
                urls.add(basePath + "Encrypted/" + i + ".jpg");
                onDisk.add(false);
                files.add(page);
            }
        }
    }

    /**
     * Returns the live list, so changes a caller makes are seen by later calls.
     */
    public ArrayList<String> AllUnDownloadedUrls() {
        return urls;
    }

    public ArrayList<Boolean> AllUnDownloadedImages() {
        return onDisk;
    }

    public ArrayList<Integer> AllDownloadedImages() {
        return downloaded;
    }

    public ArrayList<File> AllUnDownloadedFiles() {
        return files;
    }

    public static void CopyStream(InputStream is, OutputStream os) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        // read returns -1 only at end of stream and may fill less than the buffer, so only count
        // bytes are written each time.
        while ((count = is.read(buffer)) != -1) {
            os.write(buffer, 0, count);
        }
    }
}
