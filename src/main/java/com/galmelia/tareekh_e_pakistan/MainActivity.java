/*
 * Runs the home screen of a book whose pages are numbered JPG files in AppController.folderPath,
 * and lets the user download, open, jump to or refresh pages. Four lists from ImagUtil (page URLs,
 * target files, skip flags and downloaded pages) are loaded in onCreate when storage access is
 * already held, or in doAction after a grant, and must be loaded before any download starts. A
 * download runs as a chain of DownloadSinglePage tasks: each fetches the page at progressCounter,
 * and its onPostExecute advances the counter and starts the next, all under one progress dialog.
 * clickfrom records which button asked for permission, so the grant callback can resume that
 * action. An interstitial ad starts loading in onCreate and is shown on a later onResume.
 */
package com.galmelia.tareekh_e_pakistan;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.galmelia.tareekh_e_pakistan.Activities.ShowingScreen;
import com.galmelia.tareekh_e_pakistan.Controller.AppController;
import com.galmelia.tareekh_e_pakistan.Utils.ImagUtil;
import com.galmelia.tareekh_e_pakistan.Utils.InternetConnection;
import com.galmelia.tareekh_e_pakistan.session.SessionManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Download state lives in instance fields, so restarting the activity with finish and
 * startActivity(getIntent()) resets it and reloads the lists from disk. Only the static
 * DownloadComplete flag outlives that restart.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Ad unit passed to InterstitialAd.load in onCreate.
     */
    private static final String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";
    public static final int PERMISSIONS = 45;
    /**
     * Type codes for showEdittextDialog. They choose which branch the positive button runs.
     */
    static final int Goto = 0;
    static final int Update = 1;
    /**
     * Set true when the task for the last index finishes, and false when the progress dialog is
     * cancelled. The inCompleteDownload branch reads it to decide whether to show its toast.
     * Because it is static, it survives the restart that follows both events.
     */
    public static boolean DownloadComplete;
    /**
     * Type codes for showBuilderDialog, compared with its int parameter after unboxing. Used as a
     * value, the name InternetConnection means this field. The field declaration below uses the
     * imported class of the same name as its type.
     */
    private static Integer ExitDialog = 0, InternetConnection = 1, SimpleDownload = 2, inCompleteDownload = 3;
    /**
     * Holds the connection of the latest fetch and is reassigned by each call to getBitmap or
     * getBitmapUpdate.
     */
    public HttpURLConnection conn;
    private final int UPDATE_REQUEST_CODE = 101;
    /**
     * progressCounter is the index, into Url_String, file and undownloadedarr, of the page the
     * current task handles. It starts at 0 and is advanced only in onPostExecute. deletecounter
     * limits getLastModifiedFile to one extra pass.
     */
    int progressCounter, deletecounter = 0, counter = 0;
    /**
     * Url_String and file are read at the same index, so entry n of one belongs with entry n of
     * the other. For downloadedArr only its size is used, as the count of pages already on disk.
     */
    ArrayList<String> Url_String;
    ArrayList<Integer> downloadedArr;
    ArrayList<Boolean> undownloadedarr;
    ArrayList<File> file;
    SessionManager sessionManager;
    ImagUtil imagesFilesData;
    private InternetConnection internetConnection;
    /**
     * The task now running. Each link of the chain replaces it, so the Cancel button and the
     * offline check always reach the newest task.
     */
    private DownloadSinglePage MyTask = null;
    private Handler mHandler;
    /**
     * Created once per activity instance by dialog(), then shown again by every task in the chain.
     */
    private ProgressDialog pDialog;
    private InterstitialAd mInterstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android rejects window features requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);

        sessionManager = new SessionManager(this);

        // Initialize the request permission launcher
        requestPermissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(),
                isGranted -> {
                    if (isGranted) {
                        doAction();
                    } else {
                        Toast.makeText(this, "Permission denied to read your External storage", Toast.LENGTH_SHORT).show();
                    }
                }
        );

        AdRequest adRequest = new AdRequest.Builder().build();

        // Loading is asynchronous, so mInterstitialAd stays null until the callback runs. onResume
        // only shows the ad once a load has finished.
        InterstitialAd.load(this, AD_UNIT_ID, adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                // The mInterstitialAd reference will be null until an ad is loaded.
                mInterstitialAd = interstitialAd;
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                // Keeping the reference null makes onResume skip showing.
                mInterstitialAd = null;
            }
        });

        internetConnection = new InternetConnection(this);
        // Only used by the Cancel button, to clear pending callbacks.
        mHandler = new Handler();
        start_btn = findViewById(R.id.start_btn);
        read_online = findViewById(R.id.readonline);
        last_read_btn = findViewById(R.id.lastread_btn);
        rateus_btn = findViewById(R.id.rateus_btn);
        priv = findViewById(R.id.priv);
        go_btn = findViewById(R.id.go_btn);
        update_page = findViewById(R.id.update);
        more_apps = findViewById(R.id.moreapps);
        // Empty lists let the size checks in the listeners work before storage access is granted.
        // Url_String stays null until a load.
        undownloadedarr = new ArrayList<>();
        downloadedArr = new ArrayList<>();
        file = new ArrayList<>();
        start_btn.setOnClickListener(startClickListener);
        read_online.setOnClickListener(readOnlineClickListener);
        last_read_btn.setOnClickListener(lastReadClickListener);
        rateus_btn.setOnClickListener(rateUsClickListener);
        priv.setOnClickListener(privClickListener);
        go_btn.setOnClickListener(goClickListener);
        update_page.setOnClickListener(updatePageClickListener);
        more_apps.setOnClickListener(moreAppsClickListener);
        // Without access, these loads are left to doAction, which runs after the grant.
        if (isPermissionAllow()) {
            imagesFilesData = new ImagUtil(this, sessionManager);
            Url_String = imagesFilesData.AllUnDownloadedUrls();
            undownloadedarr = imagesFilesData.AllUnDownloadedImages();
            downloadedArr = imagesFilesData.AllDownloadedImages();
            file = imagesFilesData.AllUnDownloadedFiles();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The interstitial is shown on a resume while a loaded ad is held. An ad shows once, so the
        // reference is then dropped. Until loading succeeds nothing is shown.
        if (mInterstitialAd != null) {
            mInterstitialAd.show(this);
            mInterstitialAd = null;
        } else {
            Log.d("TAG", "The interstitial ad wasn't ready yet.");
        }
    }

    private final View.OnClickListener startClickListener = view -> {
        // Stored before the permission check so the grant callback knows to continue with
        // DownloadBook.
        clickfrom = "start";
        checkRunTimePermissions();
    };


    private final View.OnClickListener readOnlineClickListener = view -> {
        // The reader opens with no PageNo extra, either with a connection or when at least one
        // page is on disk. Before a list load, downloadedArr is empty and only the network counts.
        if (isNetworkAvailable(this)) {
            startActivity(new Intent(this, ShowingScreen.class));
        } else if (downloadedArr.size() > 0) {
            startActivity(new Intent(this, ShowingScreen.class));
        } else {
            Toast.makeText(getApplicationContext(), "Required Internet Connection or Download Book.", Toast.LENGTH_SHORT).show();
        }

    };
    private final View.OnClickListener lastReadClickListener = view -> LastRead();
    /**
     * Opens the store entry for this app, found by its own package name.
     */
    private final View.OnClickListener rateUsClickListener = view -> startActivity(new Intent(Intent.ACTION_VIEW,
            Uri.parse("market://details?id=" + getPackageName())));
    /**
     * Opens the privacy page in a browser.
     */
    private final View.OnClickListener privClickListener = view -> startActivity(new Intent(Intent.ACTION_VIEW,
            Uri.parse("https://publisher.example/Tahreek_Pakistan.html")));
    private final View.OnClickListener goClickListener = view -> Goto();
    private final View.OnClickListener updatePageClickListener = view -> updatePageNo();
    private final View.OnClickListener moreAppsClickListener = view -> MoreAppsIntent();
    /**
     * The starting value matches none of doAction's branches, so a grant that arrives before any
     * tracked click only reloads the lists.
     */
    String clickfrom = "starting";
    CardView start_btn, read_online, last_read_btn, rateus_btn, priv, more_apps;
    CardView go_btn, update_page;

    /**
     * Opens the reader at the stored last page, from disk when its file exists and otherwise only
     * with a connection. Unlike Goto, it leaves the session's online flag as it was.
     */
    public void LastRead() {
        String lastPageNo = sessionManager.getLastPageNo();
        //(An,-2) An= actual page no Ex(4)
        int pageNo = 4;
        // TextUtils.isEmpty is also true for null, so a missing stored value falls back the same
        // way an empty one does.
        if (!TextUtils.isEmpty(lastPageNo)) {
            try {
                pageNo = Integer.parseInt(lastPageNo.trim());
            } catch (NumberFormatException e) {
                Log.e("NumberFormatException", "Invalid page number: " + lastPageNo, e);
            }
        }
        // The stored page number is shifted down by two before it is used as the PageNo extra,
        // whose file is one past it, as in Goto. For example, a stored "10" opens PageNo 8 from
        // 9.jpg. An empty or unparsable value falls back to 4, which becomes 2.
        pageNo -= 2;
        File pageFile = new File(AppController.folderPath + (pageNo + 1) + ".jpg");
        if (pageFile.exists()) {
            Intent intent = new Intent(this, ShowingScreen.class);
            intent.putExtra("PageNo", pageNo);
            startActivity(intent);
        } else if (isNetworkAvailable(this)) {
            Intent intent = new Intent(this, ShowingScreen.class);
            intent.putExtra("PageNo", pageNo);
            startActivity(intent);
        } else {
            Toast.makeText(getApplicationContext(), "Check your internet connection or download book first.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds a dialog with one numeric EditText. type picks the Goto or the Update branch when the
     * positive button is pressed. Both branches reject values below AppController.starter and map
     * the typed page to a file, with starter as file 1.
     */
    private void showEdittextDialog(final int type, String title, String msg, String yes, String no, String hint) {
        final EditText text = new EditText(this);
        text.setHint(hint);
        // The keyboard offers digits only, but parsing is still guarded: a value too large for an
        // int, such as 99999999999, throws NumberFormatException and is reported as invalid input.
        text.setInputType(InputType.TYPE_CLASS_NUMBER);
        new AlertDialog.Builder(this).setTitle(title).setIcon(null).setMessage(msg).setView(text)
                .setPositiveButton(yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String pageNo = null;
                        if (type == Goto) {
                            if (!TextUtils.isEmpty(text.getText().toString().trim())) {
                                try {
                                    // Parsing and printing the value normalises it, so "007"
                                    // becomes "7".
                                    pageNo = String.valueOf(Integer.parseInt(text.getText().toString().trim()));
                                    // Only the lower bound is checked here. The hint shows the
                                    // upper one.
                                    if (Integer.parseInt(text.getText().toString().trim()) < AppController.starter) {
                                        text.setText("");
                                        Toast.makeText(getApplicationContext(), "Please enter above " + AppController.starter, Toast.LENGTH_SHORT).show();
                                    } else {
                                        // The typed page is converted to an offset from starter.
                                        // The file one past that offset is checked, but the offset
                                        // itself is passed on. For example, entering starter + 4
                                        // gives pageIndex 4, checks 5.jpg, and opens PageNo 4.
                                        int pageIndex = Integer.parseInt(pageNo) - AppController.starter;
                                        String FilePath = AppController.folderPath + (pageIndex + 1) + ".jpg";
                                        File pageFile = new File(FilePath);
                                        if (pageFile.exists()) {
                                            dialog.dismiss();
                                            // The online flag tells the reader whether the page
                                            // comes from disk, false here, or from the network,
                                            // true in the branch below.
                                            sessionManager.setIsOnline(false);
                                            Intent intent = new Intent(MainActivity.this, ShowingScreen.class);
                                            intent.putExtra("PageNo", pageIndex);
                                            startActivity(intent);
                                        } else {
                                            if (isNetworkAvailable(MainActivity.this)) {
                                                dialog.dismiss();
                                                sessionManager.setIsOnline(true);
                                                Intent i = new Intent(MainActivity.this, ShowingScreen.class);
                                                i.putExtra("PageNo", pageIndex);
                                                startActivity(i);
                                            } else {
                                                // The page is neither on disk nor reachable, so the
                                                // dialog closes with a toast pinned to the top of
                                                // the screen.
                                                dialog.dismiss();
                                                Toast toast = Toast.makeText(getApplicationContext(), "Download required", Toast.LENGTH_SHORT);
                                                toast.setGravity(Gravity.TOP, 0, 0);
                                                toast.show();
                                                text.setText(null);
                                            }
                                        }
                                    }
                                } catch (NumberFormatException ex) {
                                    Toast.makeText(getApplicationContext(), "Invalid input! Please enter a valid number.", Toast.LENGTH_SHORT).show();
                                    text.setText("");
                                }
                            } else {
                                Toast.makeText(getApplicationContext(), "Please enter page Number", Toast.LENGTH_SHORT).show();
                            }
                        } else if (type == Update) {
                            if (!TextUtils.isEmpty(text.getText().toString().trim())) {
                                try {

                                    pageNo = String.valueOf(Integer.parseInt(text.getText().toString().trim()));
                                    if (Integer.parseInt(text.getText().toString().trim()) < AppController.starter) {
                                        text.setText("");
                                        Toast.makeText(getApplicationContext(), "Please enter above " + AppController.starter, Toast.LENGTH_SHORT).show();
                                    } else {
                                        // The typed page maps to its file as in Goto: starter is
                                        // file 1.
                                        int file_name = Integer.parseInt(pageNo) - AppController.starter + 1;
                                        String FilePath = AppController.folderPath + file_name + ".jpg";
                                        File pageFile = new File(FilePath);
                                        // Only a page already on disk can be refreshed. A page
                                        // never downloaded is reported as not existing and has to
                                        // come through the download flow.
                                        if (pageFile.exists()) {
                                            if (internetConnection.isOnline()) {
                                                String basePath = sessionManager.getBP();
                                                // With no base path stored, nothing is fetched and the
                                                // file is kept. Otherwise it is deleted and fetched again.
                                                if (basePath != null) {
                                                    // The old file is deleted on the UI thread before
                                                    // the fetch thread starts, so the exists check in
                                                    // the toast reflects only whether the new copy
                                                    // arrived.
                                                    pageFile.delete();
                                                    // The remote copy lives under an "Encrypted/" folder
                                                    // below the stored base path, with the same file
                                                    // name.
                                                    String FilePathOnline = basePath + "Encrypted/" + file_name + ".jpg";
                                                    // The fetch runs on its own thread because Android
                                                    // forbids network access on the main thread. The
                                                    // result toast is posted back with runOnUiThread.
                                                    Runnable runnable = () -> {
                                                        try {
                                                            getBitmapUpdate(FilePathOnline, FilePath);
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                        // A failed fetch leaves no file behind.
                                                        runOnUiThread(() -> Toast.makeText(getApplicationContext(), pageFile.exists() ? "Successfully Updated" : "Please check your internet", Toast.LENGTH_SHORT).show());
                                                    };
                                                    new Thread(runnable).start();
                                                }
                                            } else {
                                                Toast.makeText(getApplicationContext(), "Please check your internet", Toast.LENGTH_SHORT).show();

                                            }

                                        } else {
                                            Toast.makeText(getApplicationContext(), "Page " + pageNo + " does not exist", Toast.LENGTH_SHORT).show();
                                        }
                                        // Closes the dialog on every outcome past the lower-bound
                                        // check, even while the fetch thread is still running.
                                        dialog.dismiss();
                                    }
                                } catch (NumberFormatException ex) {
                                    Toast.makeText(getApplicationContext(), "Invalid input! Please enter a valid number.", Toast.LENGTH_SHORT).show();
                                    text.setText("");
                                }
                            } else {
                                Toast.makeText(getApplicationContext(), "Give the page number", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }).setNegativeButton(no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                dialog.cancel();
            }
        }).show();

    }

    public void Goto() {
        // Recorded so that a later permission grant would reopen this dialog through doAction. The
        // hint shows the range from starter to pagesSize.
        clickfrom = "goto";
        showEdittextDialog(Goto, "Goto Page", "Enter page number to goto specific page", "Goto", "Cancel", "Page No (" + (AppController.starter) + "-" + AppController.pagesSize + ")");
    }

    private void updatePageNo() {
        clickfrom = "update";
        showEdittextDialog(Update, "Update Page", "If any corrupt or white page found then update to get latest page from server", "UPDATE", "Cancel", "Page No (" + (AppController.starter) + "-" + AppController.pagesSize + ")");
    }

    private void shareMethod() {
        try {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
            String shareMessage = "\nLet me recommend you this application\n\n";
            shareMessage = shareMessage + "https://play.google.com/store/apps/details?id=androidx.multidex\n\n";
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
            startActivity(Intent.createChooser(shareIntent, "choose one"));
        } catch (Exception e) {
        }
    }

    public boolean isNetworkAvailable(Context context) {
        // A network counts as available while it is still connecting, not only once it is
        // connected.
        ConnectivityManager service = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = service.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }


    /**
     * Downloads url straight into FilePath. Errors are only logged, and a partly written file is
     * removed. The method always returns null.
     */
    public Bitmap getBitmapUpdate(String url, String FilePath) {
        try {
            URL imageUrl = new URL(url);
            // Stored in the shared conn field, which getBitmap also writes.
            conn = (HttpURLConnection) imageUrl.openConnection();
            conn.setConnectTimeout(15 * 1000);
            conn.setReadTimeout(15 * 1000);
            conn.setInstanceFollowRedirects(true);
            // Try-with-resources closes both streams before the catch block runs, so the partial
            // file is already closed when it is deleted.
            try (InputStream is = conn.getInputStream();
                 OutputStream os = new FileOutputStream(FilePath)) {
                ImagUtil.CopyStream(is, os);
            } catch (Throwable ex) {
                new File(FilePath).delete();
                throw ex;
            } finally {
                conn.disconnect();
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        return null;

    }

    @Override
    public void onBackPressed() {
        // Back asks for confirmation instead of closing the screen directly.
        showBuilderDialog("Exit App", "Are you sure you want to Exit?", ExitDialog, "Exit", "Cancel");
    }

    /**
     * Shows a two-button dialog whose type selects the action. The positive button acts for all
     * four types, while the negative button acts only for inCompleteDownload.
     */
    private void showBuilderDialog(String title, String msg, final int type, String yes, String no) {

        new AlertDialog.Builder(this).setTitle(title).setIcon(null).setMessage(msg)
                .setPositiveButton(yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        dialog.cancel();
                        if (type == ExitDialog) {
                            // Closes this activity and all activities below it in the same task.
                            finishAffinity();
                        } else if (type == InternetConnection) {
                            // Retry relaunches the screen. The new instance starts at
                            // progressCounter 0 and rebuilds its lists from disk, so pages fetched
                            // before the failure are not queued again.
                            finish();
                            startActivity(getIntent());
                        } else if (type == SimpleDownload) {
                            if (isNetworkAvailable(MainActivity.this)) {
                                // Starts the chain only when there is at least one page URL to
                                // fetch. Otherwise nothing happens.
                                if (Url_String.size() > 0) {
                                    MyTask = new DownloadSinglePage();
                                    MyTask.execute();
                                }
                            } else {
                                Toast.makeText(getApplicationContext(), "Please Connect with Internet Connection", Toast.LENGTH_SHORT).show();
                            }
                        } else if (type == inCompleteDownload) {
                            // The expected page count is pagesSize - starter + 1. For example,
                            // starter 3 and pagesSize 100 give 98 pages, and the reader opens only
                            // when all 98 are counted.
                            if (downloadedArr.size() != (AppController.pagesSize - (AppController.starter - 1))) {
                                if (Url_String.size() > 0) {
                                    MyTask = new DownloadSinglePage();
                                    MyTask.execute();
                                } else if (!DownloadComplete) {
                                    Toast.makeText(getApplicationContext(), "Download All Files", Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                Intent intent = new Intent(MainActivity.this, ShowingScreen.class);
                                startActivity(intent);
                            }
                        }
                    }
                })
                .setNegativeButton(no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        dialog.cancel();
                        // Cancelling a partial download still opens the reader when the pages
                        // folder holds any file.
                        if (type == inCompleteDownload) {
                            File pagesFolder = new File(AppController.folderPath);
                            File[] files = pagesFolder.listFiles();
                            if (files.length != 0) {
                                Intent intent = new Intent(MainActivity.this, ShowingScreen.class);
                                startActivity(intent);
                            }
                        }
                    }
                }).show();

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    /// /////////////////Download /////////////////////////////////

    public void DownloadBook() {
        if (downloadedArr.size() == 0) {
            showBuilderDialog("Download Required", "Lets Download file for offline Use?", SimpleDownload, "Download", "Cancel");
        } else if (downloadedArr.size() == (AppController.pagesSize - (AppController.starter - 1))) {
            Intent showingScreen = new Intent(this, ShowingScreen.class);
            startActivity(showingScreen);
        } else {
            String header = downloadedArr.size() + " pages are already downloaded out of " + (AppController.pagesSize - (AppController.starter - 1)) + " pages, Press \u201cDownload\u201d to download all remaining pages.";
            showBuilderDialog("Download Required", header, inCompleteDownload, "Download", "Cancel");
        }
    }

    /**
     * Every task in the chain calls this in onPreExecute. The dialog is built only on the first
     * call, with the page count as its maximum, and later calls just show it again.
     */
    public void dialog() {
        // The bar's maximum is the same inclusive page count used by DownloadBook.
        int max = AppController.pagesSize - (AppController.starter - 1);
        if (pDialog == null) {
            pDialog = new ProgressDialog(MainActivity.this);
            pDialog.setMessage("Downloading in progress");
            pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.setMax(max);
            pDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "              Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // cancel(true) stops the current task, so its onPostExecute does not run and
                    // no next task is started.
                    if (MyTask != null && MyTask.getStatus() != AsyncTask.Status.FINISHED) {
                        MyTask.cancel(true);
                    }
                    mHandler.removeCallbacksAndMessages(null);
                    dismissProgressDialog();
                    DownloadComplete = false;
                    pDialog.dismiss();
                    pDialog.cancel();
                    // The restart rebuilds the lists from disk and resets progressCounter, so a
                    // later download resumes from the pages that were saved.
                    finish();
                    startActivity(getIntent());
                }
            });
        }
        pDialog.show();
    }

    public Bitmap getBitmap(String url) {
        try {
            String newUrl = url.replaceFirst("^http:", "https:");
            URL imageUrl = new URL(newUrl);
            conn = (HttpURLConnection) imageUrl.openConnection();
            conn.setConnectTimeout(15 * 1000);
            conn.setReadTimeout(15 * 1000);
            conn.setInstanceFollowRedirects(true);
            // The page is written to the file at the same index as the URL. Any error is printed
            // and swallowed, and a partly written file is removed, so the chain continues and the
            // page stays to be fetched. The method always returns null.
            try (InputStream is = conn.getInputStream();
                 OutputStream os = new FileOutputStream(file.get(progressCounter))) {
                ImagUtil.CopyStream(is, os);
            } catch (Throwable ex) {
                file.get(progressCounter).delete();
                throw ex;
            } finally {
                conn.disconnect();
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Guarded so it can run when the dialog was never built or is already closed.
     */
    private void dismissProgressDialog() {
        if ((pDialog != null) && pDialog.isShowing()) {
            pDialog.dismiss();
        }
    }

    /**
     * Reloads all four lists, because the load in onCreate is skipped while access is missing, and
     * then resumes the action recorded in clickfrom. The comparison ignores case.
     */
    private void doAction() {
        imagesFilesData = new ImagUtil(this, sessionManager);
        Url_String = imagesFilesData.AllUnDownloadedUrls();
        undownloadedarr = imagesFilesData.AllUnDownloadedImages();
        downloadedArr = imagesFilesData.AllDownloadedImages();
        file = imagesFilesData.AllUnDownloadedFiles();
        if (clickfrom.equalsIgnoreCase("goto")) {
            Goto();
        } else if (clickfrom.equalsIgnoreCase("start")) {
            DownloadBook();
        } else if (clickfrom.equalsIgnoreCase("update")) {
            updatePageNo();
        }
    }

    /**
     * Runtime permissions start at API 23, so older versions return true without a check, as do
     * API 30 and later. In between, the result is the write-storage grant.
     */
    public boolean isPermissionAllow() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return true;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionWriteStorage = checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            return permissionWriteStorage == PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }







    private ActivityResultLauncher<String> requestPermissionLauncher;
    /**
     * Makes the same checks as isPermissionAllow, but when the grant is missing it launches the
     * request and returns false. The answer arrives later in the launcher callback registered in
     * onCreate.
     */
    public boolean isStoragePermissionGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return true;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionWriteStorage = checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permissionWriteStorage == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                requestPermissionLauncher.launch(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
                return false;
            }
        }
        return true;
    }
    /**
     * Starts DownloadBook at once unless the device is on API 23 to 29 without the grant. In that
     * case the request is sent and doAction continues after the user answers.
     */
    public void checkRunTimePermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            DownloadBook();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (isStoragePermissionGranted()) {
                DownloadBook();
            }
        } else {
            DownloadBook();
        }
    }
    // Deletes the most recently modified file in the pages folder, then once more for the next one
    public void getLastModifiedFile() {
        final File dir = new File(AppController.folderPath);
        if (dir.isDirectory()) {
            File[] files = dir.listFiles();
            File lastModified = files[1];
            for (int i = 0; i < files.length; i++) {
                if (lastModified.lastModified() < files[i].lastModified()) {
                    lastModified = files[i];
                }
            }
            if (lastModified.exists()) {
                lastModified.delete();
            }
            if (deletecounter == 0) {
                deletecounter++;
                getLastModifiedFile();
            }
        }
    }

    public void MoreAppsIntent() {
        // Tries the store app first. When no activity can handle the market scheme, the same
        // search opens as a web page.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:SamplePublisher")));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/developer?id=Sample+Publisher")));
        }
    }

    /**
     * Each task handles one page at progressCounter. onPostExecute advances the counter and starts
     * the next task until the last index is reached, so pages are fetched one after another.
     */
    private class DownloadSinglePage extends AsyncTask<Bitmap, Integer, Void> {


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Skips showing the dialog when the activity is already closing.
            if (!isFinishing()) {
                dialog();
            }
        }

        @SuppressLint("WrongThread")
        @Override
        protected Void doInBackground(Bitmap... bm) {
            // Offline, the task cancels itself on the UI thread and offers Retry, which relaunches
            // the screen.
            if (internetConnection.isOnline()) {
                // An index whose undownloadedarr entry is true is skipped, with no fetch and no
                // progress update.
                if (!undownloadedarr.get(progressCounter)) {
                    getBitmap(Url_String.get(progressCounter));
                    // The bar counts pages already on disk plus the current index. For example,
                    // with 40 pages on disk and index 5, it shows 45.
                    publishProgress(progressCounter + downloadedArr.size());
                }
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (MyTask != null && MyTask.getStatus() != AsyncTask.Status.FINISHED) {
                            MyTask.cancel(true);
                        }
                        showBuilderDialog("Internet Required", "Check your internet connection and try again", InternetConnection, "Retry", "Cancel");
                    }
                });
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Values arrive as index plus downloaded count, from doInBackground and from
            // onPostExecute.
            pDialog.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (!isFinishing()) {
                if (pDialog != null) {
                    // The task for the last index ends the download. With 58 URLs, that is index
                    // 57, which sets the flag and restarts the screen so the lists are rebuilt
                    // from disk.
                    if (progressCounter == Url_String.size() - 1) {
                        DownloadComplete = true;
                        pDialog.dismiss();
                        pDialog.cancel();
                        finish();
                        startActivity(getIntent());
                    }
                }
            }
            try {
                // Activity.runOnUiThread runs the action at once when called on the UI thread, as
                // it is here.
                if (Url_String == null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!isFinishing()) {
                                if (pDialog != null) {
                                    pDialog.dismiss();
                                    pDialog.cancel();
                                }
                            }
                            showBuilderDialog("Internet Required", "Check your internet connection and try again", InternetConnection, "Retry", "Cancel");
                        }
                    });
                } else if (progressCounter < Url_String.size() - 1) {
                    if (internetConnection.isOnline()) {
                        // The counter is advanced before the next task starts, because that task
                        // reads progressCounter in doInBackground.
                        progressCounter++;
                        MyTask = new DownloadSinglePage();
                        MyTask.execute();
                        publishProgress(progressCounter + downloadedArr.size());
                    } else {
                        // Losing the connection between pages closes the progress dialog and
                        // offers Retry instead of starting the next task.
                        pDialog.dismiss();
                        pDialog.cancel();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showBuilderDialog("Internet Required", "Check your internet connection and try again", InternetConnection, "Retry", "Cancel");
                            }
                        });
                    }
                }
            } catch (Exception e) {
                // Any exception while the chain is advanced, for example from the dialog calls,
                // ends the chain with the same Retry dialog.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showBuilderDialog("Internet Required", "Check your internet connection and try again", InternetConnection, "Retry", "Cancel");

                    }
                });
            }
        }
    }


}
