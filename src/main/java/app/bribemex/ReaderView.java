/*
 * A WebView that shows book content from files under basePath/reader2 and exposes a ReaderBridge
 * to page scripts as BinBApp. Static helpers manage that folder: installCore extracts the reader
 * core from a downloaded zip or from the newest bundled asset, clearTempFiles wipes everything
 * there except the book folder, and deleteBook removes one book. basePath is static and shared by
 * all of them, so it must be set, e.g. through getCachedVersion, before paths are built.
 * ScriptBridge posts work to the view instead of calling it directly.
 */
package app.bribemex;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import app.bookshelf.ui.ActivityUtils;
import app.util.StringHelper;

/**
 * Provide UI to display book content
 */
public class ReaderView extends WebView {
    /**
     * Root under which reader2 lives; empty until assigned, as getCachedVersion does from the
     * app's files directory.
     */
    public static String basePath = "";
    public boolean layoutReady = true;
    public String contentId = "";
    public String pendingUrl = "";
    public boolean loadPending = false;
    public Context context = null;
    public static boolean clearCacheOnStart;
    public int readerMode = 0;
    public int contentMode = 0;
    public boolean reflow = false;
    public ReaderBridge bridge = null;
    public ReaderListener listener = null;
    public ScriptBridge scriptBridge = new ScriptBridge();
    public BookDownloader.BookDownloadTask downloader = null;
    public ReaderConfig readerConfig = null;

    /**
     * Initiate ReaderView.
     *
     * @param context Caller context
     * @param config  The reader configuration
     */
    public ReaderView(Context context, ReaderConfig config) {
        super(context);
        this.context = context;
        this.readerConfig = config;
        this.setWebViewClient(new ReaderViewClient(this));
        // One-shot static flag: the next ReaderView constructed clears the WebView cache and
        // resets the flag, so later views keep their cache.
        if (clearCacheOnStart) {
            clearCacheOnStart = false;
            this.clearCache(true);
        }

        WebSettings settings = this.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        // File URLs can be loaded, but scripts running from file URLs get no access to other file
        // or web origins.
        settings.setAllowFileAccess(true);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setLoadWithOverviewMode(true);
        StringBuilder builder = new StringBuilder();
        StringHelper.appendFour(builder, basePath, "/", "reader2", "/");
        // Books live in basePath/reader2/book, the folder clearTempFiles leaves in place.
        String bookPath = builder.append("book").toString();
        this.bridge = new ReaderBridge(this, bookPath);
        // Page scripts reach the bridge's exposed methods through the global name BinBApp.
        this.addJavascriptInterface(this.bridge, "BinBApp");
    }

    public static Boolean fallbackFlag = new Boolean(false);

    public static Boolean extracting = new Boolean(false);

    public static int installCore(Context context) {
        // Locking on the class serialises installs, so two callers never extract into reader2 at
        // the same time.
        synchronized (ReaderView.class) {
            extracting = true;
            // Old core files in reader2 are removed first, keeping only the book folder.
            clearTempFiles();
            // Downloaded cores are read from _binbTemp in the app's files directory; only the
            // first matching entry that listFiles returns is used.
            String tempPath = context.getFilesDir().toString() + "/_binbTemp";
            File tempFolder = new File(tempPath);
            File[] tempCores = tempFolder.listFiles(
                    new FilenameFilter() {
                        @Override
                        public boolean accept(
                                File dir,
                                String name
                        ) {
                            return (name.indexOf("binbcore_") == 0 && name.lastIndexOf(".zip") > 0);
                        }
                    }
            );

            File tempCore = null;
            if (tempCores != null) {
                if (tempCores.length > 0) {
                    tempCore = tempCores[0];
                }
            }
            // Return values: 0 on success, 1 when a version could not be read or the downloaded
            // zip failed to extract, -1 when the bundled asset could not be extracted.
            int result = 1;
            boolean needFallback = true;
            if (tempCore != null) {
                String bundledVersion = getLatestAssetVersion(context);
                String tempCoreName = tempCore.getName();
                String tempCoreVersion = "";
                if (tempCoreName.indexOf("binbcore_") == 0) {
                    // substring(10) drops the nine-character binbcore_ prefix plus one more
                    // character, e.g. binbcore_v1.5.zip gives 1.5.
                    tempCoreVersion = tempCoreName.substring(10).replace(".zip", "");
                }
                if (tempCoreVersion.length() > 0) {
                    try {
                        // Versions compare as floats: a download at 1.6 against bundled 1.5 is
                        // used, while 1.5 against 1.5 falls back to the bundled asset.
                        float bundledValue = Float.valueOf(bundledVersion);
                        float tempValue = Float.valueOf(tempCoreVersion);
                        if (tempValue > bundledValue) {
                            needFallback = false;
                        }

                        result = 0;
                    } catch (NumberFormatException e) {
                        result = 1;
                    }
                }
            } else {
                // With no downloaded core, the bundled one is installed and the result starts at
                // 0.
                result = 0;
            }

            if (!needFallback) {
                try {
                    FileInputStream zipFileInput = new FileInputStream(tempCore);
                    ZipExtractor extractor = new ZipExtractor(zipFileInput);
                    extractor.extractTo(basePath + "/reader2/");
                    result = 0;
                } catch (IOException e) {
                    // A failed extraction may leave part of the download in reader2, so it is
                    // wiped before the bundled core goes in.
                    clearTempFiles();
                    needFallback = true;
                    result = 1;
                }
            }

            if (!needFallback) {
                result = 0;
            } else {
                AssetManager am = context.getResources().getAssets();

                try {
                    // The asset name is rebuilt from the newest bundled version, e.g. 1.5 opens
                    // binbcore_v1.5.zip.
                    InputStream zipInput = am.open("binbcore_v" + getLatestAssetVersion(context) + ".zip");
                    ZipExtractor extractor = new ZipExtractor(zipInput);
                    extractor.extractTo(basePath + "/reader2/");
                } catch (IOException e) {
                    e.printStackTrace();
                    result = -1;
                }
            }

            extracting = false;
            return result;
        }
    }

    /**
     * Scans the asset root for binbcore_ entries and returns the version text with the highest
     * float value, e.g. 1.9 beats 1.10 because 1.10 reads as 1.1; returns an empty string when
     * none parses or listing fails.
     */
    public static String getLatestAssetVersion(Context context) {
        String latestVersion = "";
        AssetManager am = context.getAssets();

        try {
            String[] assetNames = am.list("");
            float latestVersionValue = 0.0F;
            int count = assetNames.length;

            for (int index = 0; index < count; ++index) {
                String zipName = assetNames[index];
                if (zipName.indexOf("binbcore_") == 0) {
                    String version = zipName.substring(10).replace(".zip", "");

                    try {
                        float versionValue = Float.valueOf(version);
                        if (latestVersionValue < versionValue) {
                            latestVersion = version;
                            latestVersionValue = versionValue;
                        }
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
        } catch (IOException ignored) {
        }

        return latestVersion;
    }

    /**
     * Returns the version from the first file in reader2 whose name contains .cinfo after its
     * first character, with .cinfo and the first character removed, e.g. v1.5.cinfo gives 1.5;
     * empty when there is none.
     */
    public static String getCachedVersion(Context context) {
        // Also initialises the shared basePath from the files directory while it is still empty.
        if (basePath.length() <= 0) {
            basePath = context.getFilesDir().toString();
        }

        String dirPath = StringHelper.appendThreeAndBuild(new StringBuilder(), basePath, "/", "reader2");
        File dir = new File(dirPath);
        String currentCacheVersion = "";
        File[] versionFiles = dir.listFiles(
                new FilenameFilter() {
                    @Override
                    public boolean accept(
                            File dir,
                            String name
                    ) {
                        return name.indexOf(".cinfo") > 0;
                    }
                }
        );

        if (versionFiles != null && versionFiles.length > 0) {
            currentCacheVersion = versionFiles[0].getName().replace(".cinfo", "").substring(1);
        }

        return currentCacheVersion;
    }

    /**
     * Deletes basePath/reader2/book/contentId with all its contents and returns true whatever the
     * deletion did.
     */
    public static boolean deleteBook(String contentId) {
        StringBuilder path = new StringBuilder();
        StringHelper.appendFour(path, basePath, "/", "reader2", "/");
        File bookFolder = new File(StringHelper.appendThreeAndBuild(path, "book", "/", contentId));
        ActivityUtils.deleteRecursive(bookFolder);
        return true;
    }

    /**
     * Deletes every entry of basePath/reader2 except the book folder, so installed core files go
     * but downloaded books stay.
     */
    public static void clearTempFiles() {
        File root = new File(StringHelper.appendThreeAndBuild(new StringBuilder(), basePath, "/", "reader2"));
        ActivityUtils.deleteAll(
                root.listFiles(
                        new FilenameFilter() {
                            @Override
                            public boolean accept(
                                    File dir,
                                    String name
                            ) {
                                // dir is the listed folder; when it is reader2, only the entry
                                // named book is kept.
                                return !dir.getName().equals("reader2") || !name.equals("book");
                            }
                        }
                )
        );
    }

    /**
     * Entry points that hand work to the WebView through post rather than touching the view
     * directly.
     */
    public class ScriptBridge {
        public void notifyMenuClosed() {
            ReaderBridge currentBridge = ReaderView.this.bridge;
            Log.i("BinB App ", "notifyMenuClosed");
            currentBridge.readerView.post(new HideMenuTask(currentBridge));
        }

        /**
         * Wraps the rate as JSON, e.g. 0.5 becomes {"rate":0.5}, escapes it for a JavaScript
         * string and posts a RateScriptTask with it; a JSON failure drops the request silently.
         */
        public void showPage(float rate) {
            ReaderBridge currentBridge = ReaderView.this.bridge;
            Log.i("BinB App ", "showPage");
            try {
                JSONObject rateJson = new JSONObject();
                rateJson.put("rate", rate);
                WebView readerView = currentBridge.readerView;
                RateScriptTask task = new RateScriptTask(currentBridge);
                task.argument = ReaderBridge.encodeForJs(rateJson.toString());
                readerView.post(task);
            } catch (JSONException ignored) {
            }
        }

        /**
         * Passes the setting straight to the bridge on the calling thread.
         */
        public void updateSetting(ReaderSetting setting) {
            ReaderView.this.bridge.updateReaderSetting(setting);
        }
    }

    public int getContentMode() {
        return this.contentMode;
    }

    /**
     * Chooses which window RateScriptTask calls: 1 for the binb frame, otherwise the top window.
     */
    public int getReaderMode() {
        return this.readerMode;
    }

    /**
     * Called from layout when this view should assign a size and position
     * to each of its children. Derived classes with children should override this method
     * and call layout on each of their own children.
     *
     * @param changed This is a new size or position for this view
     * @param left    Left position, relative to parent
     * @param top     Top position, relative to parent
     * @param right   Right position, relative to parent
     * @param bottom  Bottom position, relative to parent
     */

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Once laid out, a URL held back in pendingUrl is loaded exactly once; clearing
        // loadPending first keeps a later layout from loading it again.
        super.onLayout(changed, left, top, right, bottom);
        this.layoutReady = true;
        if (this.loadPending) {
            this.loadPending = false;
            this.loadUrl(this.pendingUrl);
        }
    }

    /**
     * Sets the event listener
     *
     * @param eventListener Event Listener
     */
    public void setBinBEventHandler(ReaderListener eventListener) {
        // Stores the listener that receives reader events; a later call replaces it.
        this.listener = eventListener;
    }

    /**
     * Callbacks the host implements to receive reader events and to supply settings and memos.
     */
    public interface ReaderListener {
        @SuppressWarnings("unused")
        ReaderSetting getReaderSetting();

        void onMovePage(PagePosition position);

        void onBinBError(String errorText);

        @SuppressWarnings("unused")
        List<Memo> getAllMemos();

        void displayMemo(Memo memo);

        void onMemoRegistered(Memo memo);

        void onWaitStart();
        @SuppressWarnings("unused")
        void onFindResult(FindResult result);

        @SuppressWarnings("unused")
        String getSettingText();

        void onShowMenu(MenuInfo info);

        void onOpenFinish(ContentInfo info);

        boolean updateSetting(String json);

        void onWaitStop();

        void onSelectMemo(String memoId);

        void onMovePageOver();

        void onReachedEnd();
    }
}
