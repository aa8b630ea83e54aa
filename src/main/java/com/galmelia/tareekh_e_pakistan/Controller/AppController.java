package com.galmelia.tareekh_e_pakistan.Controller;

import android.app.Application;

import java.io.File;

public class AppController extends Application {
    /**
     * The folder holding the downloaded pages, ending in a separator.
     */
    public static String folderPath;
    /**
     * The book's first and last page numbers; the book has pagesSize - (starter - 1) pages.
     */
    public static int starter = 26;
    public static int pagesSize = 400;

    @Override
    public void onCreate() {
        super.onCreate();
        File folder = new File(getExternalFilesDir(null), "pages");
        folder.mkdirs();
        folderPath = folder.getPath() + File.separator;
    }
}
