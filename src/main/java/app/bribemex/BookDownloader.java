/*
 * Downloads a book's files and a core archive over HTTP in Android background tasks, and keeps
 * book progress on disk so an interrupted book download can resume. BookDownloadTask first fetches
 * a content-info JSON and saves it as bookInfo.txt. It then fetches the file list and builds or
 * reuses a DownloadState persisted as dlinfo.js, and downloads each pending file into the book
 * directory while reporting BookResult progress to a DownloadListener. A static map keyed by book
 * id lets other code cancel a running task through its cancelled flag, and enqueueMatching lets a
 * caller move a file to the front and be called back once it is handled. VersionCheckTask reads
 * the latest core version and download URL into a CoreVersionResult, which then feeds
 * CoreDownloadTask; every request sends the Basic auth token built in the constructor.
 */
package app.bribemex;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import app.bookshelf.ui.ActivityUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BookDownloader {

    /**
     * Both callbacks are invoked from AsyncTask's onProgressUpdate and onPostExecute, so they run
     * on the UI thread rather than the download thread.
     */
    public interface DownloadListener {
        void onProgress(BookResult result);
        void onDownloadFinished(BookResult result);
    }

    /**
     * Static, so every BookDownloader instance shares one registry of book tasks keyed by book id.
     * Nothing in this class adds entries: cancel only reads it, and unregister removes an entry.
     */
    public static Map<String,BookDownloadTask> tasksByKey = new ConcurrentHashMap<String,BookDownloadTask>();

    /**
     * Only sets the flag; the download loop notices it at its next check (per response line, per
     * file, or per read chunk) and then returns a Cancel result. An id with no registered task
     * does nothing.
     */
    public static void cancel(String bookId){
        BookDownloadTask task = tasksByKey.get(bookId);
        if(task != null){
            synchronized(task.cancelled){
                task.cancelled = true;
            }
        }
    }

    public static void unregister(String bookId){
        tasksByKey.remove(bookId);
    }

    public ReaderConfig config = null;
    public String baseUrl = "";
    /**
     * Written by download from config.encode(bookId) and sent, URL-encoded, as the k parameter of
     * the content-info request.
     */
    public String contentKey = "";
    /**
     * Replaced during download by the "p" value of the first item from the content-info response;
     * the later list and file requests use this value, not the task's own pageCode field.
     */
    public String pageCode = "";
    /**
     * Holds the server's ContentDate or, when that is missing or empty, the current time in
     * milliseconds; it is sent as the dmytime parameter of the list and file requests.
     */
    public String contentDate = "";
    public String authToken = "";
    public Target target = null;
    public Session session = null;
    public Context context = null;

    /**
     * A malformed swsUrl is swallowed and leaves target.url null. config.authUser must not be
     * null, because equals is called on it.
     */
    public BookDownloader(Context context, String baseUrl, ReaderConfig config){
        this.baseUrl = baseUrl;
        target = new Target();
        try {
            target.url = new URL(config.swsUrl);
        } catch (MalformedURLException e) {
        }
        session = new Session();
        this.context = context;
        this.config = config;
        if(!config.authUser.equals("")){
            // For example, user "u" and password "p" give the Base64 of "u:p"; NO_WRAP keeps the
            // token on one line so it fits in a single Authorization header.
            String credentials = config.authUser + ":" + config.authPassword;
            authToken = Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
        }
    }

    /**
     * The caller sets bookId, pageCode, baseUrl, query and listener before execute. doInBackground
     * runs download on a worker thread, and the listener receives progress and the final result on
     * the UI thread.
     */
    public class BookDownloadTask extends AsyncTask<Void, BookResult, BookResult> {
        public DownloadListener listener = null;

        public String shopUserId = "";
        public String bookId = "";
        /**
         * Task-level code sent as the aat parameter of the first request, before the
         * server-provided value replaces BookDownloader.pageCode.
         */
        public String pageCode = "";
        public URL contentsServer = null;
        public URL baseUrl = null;
        /**
         * Extra parameters appended verbatim to each request URL, so they must already begin with
         * '&' and be encoded.
         */
        public String query = "";
        /**
         * A Boolean object: cancel and the download loops synchronize on its current value before
         * reading or setting it.
         */
        public Boolean cancelled = false;
        public String infoExt = ".php";
        public String contentExt = ".php";
        public String rootDir = "";
        public DownloadState state = null;
        /**
         * A copy-on-write list, so enqueueMatching can add callbacks from another thread while
         * download iterates and removes entries.
         */
        public List<ImageCallback> imageCallbacks = new CopyOnWriteArrayList<ImageCallback>();

        /**
         * rootDir starts as the app's files directory; download appends reader2/book/<bookId> to
         * it, so each task object must run download only once.
         */
        public BookDownloadTask(final Context context){
            super();
            rootDir = context.getFilesDir().toString();
        }

        @Override
        public BookResult doInBackground(Void... params) {
            return download();
        }

        @Override
        public void onProgressUpdate(BookResult... progress) {
            if(listener != null){
                listener.onProgress(progress[0]);
            }
        }

        @Override
        public void onPostExecute(BookResult result) {
            if(listener != null){
                listener.onDownloadFinished(result);
            }
        }

        /**
         * コンテンツ情報を取得し、未取得のファイルを順にダウンロードする
         */
        public BookResult download(){
            DownloadStatus statusSuccess = DownloadStatus.Success;
            DownloadStatus statusCancel = DownloadStatus.Cancel;
            DownloadStatus statusFailed = DownloadStatus.Failed;
            HttpURLConnection conn = null;
            android.os.Process.setThreadPriority(11);

            // For example, a files directory of /data/x/files and bookId "42" give
            // /data/x/files/reader2/book/42.
            rootDir = rootDir + "/" + "reader2" + "/";
            rootDir += "book" + "/" + bookId;
            BookDownloader.this.contentKey = config.encode(bookId);
            infoExt = config.getSwsSuffix();
            contentExt = config.getContentSuffix();

            File rootDirFile = new File(rootDir);
            StringBuilder sb = new StringBuilder();
            boolean scanned = false;
            boolean resumed = false;

            // When there is no readable dlinfo.js, the book directory is wiped and recreated with
            // an empty state. A saved state marked done returns Success without contacting the
            // server, and any other saved state is a resume.
            state = loadState();
            if(state == null){
                if(rootDirFile.exists()){
                    ActivityUtils.deleteContents(rootDirFile);
                    rootDirFile.delete();
                }
                // mkdir creates only the last level, so reader2/book must already exist for this
                // to succeed.
                rootDirFile.mkdir();
                state = new DownloadState();
            }
            else{
                if(state.done){
                    return new BookResult(statusSuccess,0,0,rootDir,"",state.readable);
                }
                resumed = true;
            }

            URL dstUrl = null;
            InputStream is = null;
            String bookInfo;
            try {
                //状態取得
                String dstUrlStr = "?cid="+ bookId +"&k=" + URLEncoder.encode(BookDownloader.this.contentKey, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E","~")
                        + "&aat=" + URLEncoder.encode(pageCode, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E","~")
                        + "&dummy=" + System.currentTimeMillis()
                        + query;
                // The parameters are built first and then prefixed, so baseUrl must end with '/'.
                // URLEncoder writes spaces as '+' and leaves '*' raw, so the replaces give percent
                // form: "a b*~" becomes "a%20b%2A~". The dummy timestamp makes every request URL
                // distinct.
                dstUrlStr = baseUrl.toString() + "bibGetCntntInfo" + infoExt + dstUrlStr;
                dstUrl = new URL(dstUrlStr);

                conn = (HttpURLConnection)dstUrl.openConnection();
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
                if(!authToken.equals(""))conn.setRequestProperty("Authorization", "Basic "+authToken);
                conn.connect();
                int status = conn.getResponseCode();
                // A non-200 status ends the task with Failed without reading the body.
                if (status == HttpURLConnection.HTTP_OK) {
                    is = conn.getInputStream();
                }
                else {
                    conn.disconnect();
                    return new BookResult(statusFailed,0,0,rootDir,dstUrl.toString(),state.readable,"サーバーへの接続に失敗しました。@"+bookId,1);
                }
                InputStreamReader isr = new InputStreamReader(is);
                BufferedReader br = new BufferedReader(isr);
                String line = "";
                // Cancellation is checked once per response line, so a long response can be
                // abandoned part way.
                while ((line = br.readLine()) != null) {
                    synchronized (cancelled) {
                        if (cancelled) {
                            if (br != null){
                                br.close();
                            }
                            if (conn != null) {
                                conn.disconnect();
                            }
                            return new BookResult(statusCancel,0,0,rootDir,dstUrl.toString(),state.readable,"処理が中断されました。@"+bookId,0);
                        }
                    }
                    sb.append(line);
                }
                if (br != null){
                    br.close();
                }
                bookInfo = sb.toString();

                // The body must be a JSON object with result equal to 1. The first element of
                // items supplies p, an optional ContentDate and, unless a content prefix is
                // configured, ContentsServer.
                JSONObject info = new JSONObject(bookInfo);
                if(info.getInt("result")!=1){
                    conn.disconnect();
                    return new BookResult(statusFailed,0,0,rootDir,dstUrl.toString(),state.readable,"データの取得に失敗しました。@"+bookId+ " : " + info.getInt("result"),2);
                }
                JSONArray items = info.getJSONArray("items");
                shopUserId = info.getString("ShopUserID");
                BookDownloader.this.pageCode = items.getJSONObject(0).getString("p");
                contentDate = "";
                if(items.getJSONObject(0).has("ContentDate"))contentDate = items.getJSONObject(0).getString("ContentDate");
                if(contentDate.equals(""))contentDate = System.currentTimeMillis()+"";
                // A configured content prefix overrides the server's ContentsServer.
                // contentsServer is a task field, so whatever it already holds is kept over the
                // server value.
                if(config.getContentPrefix() != null && config.getContentPrefix().length() > 0){
                    contentsServer = new URL(config.getContentPrefix());
                }
                if (contentsServer == null) {
                    String serverPath = items.getJSONObject(0).getString("ContentsServer");
                    if(serverPath.charAt(serverPath.length()-1) != '/')serverPath += "/";
                    contentsServer = new URL(dstUrl, serverPath);
                }

                // The raw JSON is wrapped as a BBAppGetCntntInfoOK(...) call, so bookInfo.txt
                // holds that wrapped text rather than plain JSON.
                bookInfo = "BBAppGetCntntInfoOK(" + bookInfo + ")";

                if (conn != null) {
                    conn.disconnect();
                }
            } catch (MalformedURLException e) {
                return new BookResult(statusFailed,0,0,rootDir,(dstUrl!=null)?dstUrl.toString():"",state.readable,"サーバーへの接続に失敗しました。@"+bookId,3);
            }catch (ProtocolException e) {
                return new BookResult(statusFailed,0,0,rootDir,(dstUrl!=null)?dstUrl.toString():"",state.readable,"サーバーへの接続に失敗しました。@"+bookId,4);
            }catch (IOException e) {
                return new BookResult(statusFailed,0,0,rootDir,(dstUrl!=null)?dstUrl.toString():"",state.readable,"サーバーへの接続に失敗しました。@"+bookId,5);
            }
            catch (JSONException e) {
                return new BookResult(statusFailed,0,0,rootDir,(dstUrl!=null)?dstUrl.toString():"",state.readable,"データの取得に失敗しました。@"+bookId,6);
            }

            //取得した情報をファイルに保存する
            File bookInfoFile = new File(rootDirFile,"bookInfo.txt");
            try {

                // false means the file is overwritten on every run, not appended to.
                FileOutputStream fos = new FileOutputStream(bookInfoFile, false);
                OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fos);
                fos.write(bookInfo.getBytes());
                outputStreamWriter.close();
            } catch (IOException ex) {
                return new BookResult(statusFailed,0,0,rootDir,dstUrl.toString(),state.readable,"コンテンツデータの生成に失敗しました。@"+bookId,6);
            }

            //コンテンツファイル一覧取得
            try {
                // The list request: q is 0 for high priority and 1 otherwise, and suid is sent
                // only when the server gave a shop user id.
                String dstUrlStr = "?cid="+ bookId +"&p=" + BookDownloader.this.pageCode;
                if(shopUserId.length() > 0)dstUrlStr += "&suid=" + shopUserId;
                if(config.getPriority() == ReaderConfig.LoadPriority.high){
                    dstUrlStr += "&q=" + "0";
                }
                else{
                    dstUrlStr += "&q=" + "1";
                }
                dstUrlStr += "&dmytime="+contentDate;
                if(contentsServer.toString().lastIndexOf("/") != contentsServer.toString().length() -1){
                    dstUrlStr = contentsServer.toString() + "/" + "sbcChkDlCntnt" + contentExt+ dstUrlStr;
                }
                else{
                    dstUrlStr = contentsServer.toString() + "sbcChkDlCntnt" + contentExt+ dstUrlStr;
                }
                dstUrlStr += query;
                dstUrl = new URL(dstUrlStr);

                conn = (HttpURLConnection)dstUrl.openConnection();
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
                if(!authToken.equals(""))conn.setRequestProperty("Authorization", "Basic "+authToken);
                conn.connect();
                int status = conn.getResponseCode();
                if (status == HttpURLConnection.HTTP_OK) {
                    is = conn.getInputStream();
                }
                else {
                    conn.disconnect();
                    return new BookResult(statusFailed,0,0,rootDir,dstUrl.toString(),state.readable,"サーバーへの接続に失敗しました。@"+bookId,258);
                }
                InputStreamReader isr = new InputStreamReader(is);
                BufferedReader br = new BufferedReader(isr);
                String line = "";
                sb = new StringBuilder();
                while ((line = br.readLine()) != null) {
                    synchronized (cancelled) {
                        if (cancelled) {
                            if (br != null){
                                br.close();
                            }
                            if (conn != null) {
                                conn.disconnect();
                            }
                            return new BookResult(statusCancel,0,0,rootDir,dstUrl.toString(),state.readable,"処理が中断されました。@"+bookId,0);
                        }
                    }
                    sb.append(line);
                }
                if (br != null){
                    br.close();
                }
                String contentInfo = sb.toString();

                JSONObject contents = new JSONObject(contentInfo);
                if(contents.getInt("result")!=1){
                    conn.disconnect();
                    return new BookResult(statusFailed,0,0,rootDir,dstUrl.toString(),state.readable,"データの取得に失敗しました。@"+bookId,259);
                }

                conn.disconnect();
                // The list must contain a files array with at least two entries, otherwise the
                // task fails.
                if(!contents.has("files")){
                    return new BookResult(statusFailed,0,0,rootDir,dstUrl.toString(),state.readable,"データの取得に失敗しました。@"+bookId,260);
                }
                if(contents.getJSONArray("files").length() < 2){
                    return new BookResult(statusFailed,0,0,rootDir,dstUrl.toString(),state.readable,"データの取得に失敗しました。@"+bookId,260);
                }
                String version = contents.getString("version");
                // Saved progress is reused only when the server version matches the saved one.
                // Otherwise the state is discarded and the list rebuilt, and files already on disk
                // stay until they are fetched again.
                if(resumed){
                    if(!state.version.equals(version)){
                        state = new DownloadState();
                        resumed = false;
                    }
                }
                state.version = version;
                if(!resumed){
                    JSONArray files = contents.getJSONArray("files");
                    for(int j = 0; j < files.length(); j++){
                        JSONObject item = files.getJSONObject(j);
                        String path = item.getString("path");
                        int size = 0;
                        if(item.has("size"))size = item.getInt("size");
                        // Entries ending in "/.index" are skipped, as are paths that resolve
                        // outside the book directory, such as "../other/x.jpg".
                        if(!path.endsWith("/.index") && isInsideRoot(rootDirFile, path)){
                            state.addFile(path);
                        }
                    }
                    // Sorting puts shallow paths first. Collections.sort is stable, so entries of
                    // equal depth keep the server's order; for example "a.js" goes before
                    // "img/1.jpg".
                    state.sortByDepth();
                }
            } catch (MalformedURLException e) {
                return new BookResult(statusFailed,0,0,rootDir,(dstUrl!=null)?dstUrl.toString():"",state.readable,"サーバーへの接続に失敗しました。@"+bookId,513);
            }catch (IOException e) {
                return new BookResult(statusFailed,0,0,rootDir,(dstUrl!=null)?dstUrl.toString():"",state.readable,"サーバーへの接続に失敗しました。@"+bookId,514);
            }
            catch (JSONException e) {
                return new BookResult(statusFailed,0,0,rootDir,(dstUrl!=null)?dstUrl.toString():"",state.readable,"データの取得に失敗しました。@"+bookId,515);
            }

            synchronized (cancelled) {
                if (cancelled) {
                    return new BookResult(statusCancel,0,0,rootDir,dstUrl.toString(),state.readable,"処理が中断されました。@"+bookId,0);
                }
            }
            //ファイル取得
            sleepQuietly(1000);
            // A new list of unfinished entries: removing or reinserting entries here leaves
            // state.files intact, but the entries are shared, so markDone is seen by the saved
            // state.
            ArrayList<DownloadState.FileEntry> files = state.pendingFiles();
            // Filled by findRequiredFiles with up to three names that must be fetched first;
            // missingCount is how many of them remain.
            String[] missingNames = new String[3];
            boolean requiredChecked = false;
            int missingCount = 0;

            while(files.size() > 0){
                synchronized (cancelled) {
                    if (cancelled) {
                        saveState();
                        return new BookResult(statusCancel,state.totalSize,state.downloadedSize,rootDir,dstUrl.toString(),state.readable,"処理が中断されました。@"+bookId,0);
                    }
                }
                DownloadState.FileEntry file = null;
                // After the required-file check, each remaining missing name is served in turn:
                // the first pending path containing missingNames[0] is taken and the names shift
                // left. If no path matches, the name is still dropped and the loop moves on. Once
                // the count reaches zero, every later pass marks the book readable and saves the
                // state.
                if(requiredChecked){
                    if(missingCount > 0){
                        int idx = 0;
                        for (idx = 0; idx < files.size(); idx++){
                            DownloadState.FileEntry f = files.get(idx);
                            if (f.path.indexOf(missingNames[0]) >= 0) {
                                file = f;
                                files.remove(idx);
                                break;
                            }
                        }
                        missingCount--;
                        for(int i = 0; i < missingNames.length - 1; i++){
                            missingNames[i] = missingNames[i+1];
                        }
                        if(file == null) {
                            continue;
                        }
                    }
                    else{
                        state.readable = true;
                        saveState();
                    }
                }
                boolean prioritized = false;
                if(file == null){
                    // Files queued through enqueueMatching take precedence over list order. A
                    // prioritized file is not put back into the list on failure, and it triggers
                    // the image callbacks.
                    file = DownloadState.takeNextPending(state);
                    if(file != null){
                        Log.i("BinB App", "Interrput @ " + file.path);
                        prioritized = true;
                    }
                }
                if(file == null){
                    // With no required or queued file, the head of the depth-sorted list is next.
                    file = files.get(0);
                    files.remove(0);
                }
                // An entry already finished, such as one fetched earlier through the queue, is
                // skipped. If it came from the queue, its callback still fires so the waiting
                // caller is released.
                if(file.done){
                    if(prioritized){
                        ImageCallback matchedCallback = null;
                        for(ImageCallback cb : imageCallbacks){
                            if(file.path.indexOf(cb.matchKey()) >= 0){
                                matchedCallback = cb;
                                cb.onMatched();
                                break;
                            }
                        }
                        if(matchedCallback!=null){
                            imageCallbacks.remove(matchedCallback);
                        }
                    }
                    continue;
                }
                // The first time a file inside a subdirectory comes up while the book is not
                // readable, the required files are checked. Because the list is depth-sorted,
                // root-level files are done by then. If some are missing, this file goes back to
                // the end so that they are fetched first. A path starting with '/' does not count
                // as being in a subdirectory.
                if(!state.readable && file.path.indexOf("/") > 0 ){
                    missingCount = ActivityUtils.findRequiredFiles(rootDir, null, missingNames);
                    if(missingCount > 0){
                        files.add(file);
                        scanned = true;
                        requiredChecked = true;
                        continue;
                    }
                    else{
                        scanned = true;
                        requiredChecked = true;
                    }
                }
                BookResult errorResult = null;
                try {
                    // The file path is sent as src without URL encoding, and here query comes
                    // before suid and dmytime.
                    String dstUrlStr = "?cid="+ bookId +"&p=" + BookDownloader.this.pageCode + "&src=" + file.path + query;
                    if(shopUserId.length() > 0)dstUrlStr += "&suid=" + shopUserId;
                    dstUrlStr += "&dmytime=" + contentDate;
                    dstUrlStr = contentsServer.toString() + (contentsServer.toString().endsWith("/") ? "" : "/") + "sbcGetDlCntnt" + contentExt + dstUrlStr;
                    dstUrl = new URL(dstUrlStr);

                    conn = (HttpURLConnection)dstUrl.openConnection();
                    conn.setRequestMethod("GET");
                    conn.setDoInput(true);
                    if(!authToken.equals(""))conn.setRequestProperty("Authorization", "Basic "+authToken);
                    conn.connect();
                    int status = conn.getResponseCode();
                    if (status == HttpURLConnection.HTTP_OK) {
                        is = conn.getInputStream();
                        final int BUFFER_SIZE = 500*1024;
                        byte[] buf = new byte[BUFFER_SIZE];
                        FileOutputStream fos = null;
                        // Data goes to "<path>.tmp" and is renamed only when complete, so a partly
                        // read file never sits under its final name; on cancel the temporary file
                        // is deleted.
                        File dataFile = new File(rootDirFile, file.path + ".tmp");
                        dataFile.getParentFile().mkdirs();
                        fos = new FileOutputStream(dataFile, false);

                        int readSize = 0;
                        // read returns at least 1 or -1 for a non-empty buffer, so the loop ends
                        // at end of stream.
                        while((readSize = is.read(buf)) > 0){
                            synchronized (cancelled) {
                                if (cancelled) {
                                    if (is != null){
                                        is.close();
                                    }
                                    if (conn != null) {
                                        conn.disconnect();
                                    }
                                    if(fos != null){
                                        fos.close();
                                    }
                                    dataFile.delete();
                                    saveState();
                                    return new BookResult(statusCancel,state.totalSize,state.downloadedSize,rootDir,dstUrl.toString(),state.readable,"処理が中断されました。@"+bookId,0);
                                }
                            }
                            fos.write(buf,0,readSize);
                        }
                        if (conn != null) {
                            conn.disconnect();
                        }
                        if (fos != null) {
                            fos.flush();
                            fos.close();
                        }

                        // Renaming rules: a path containing "M.png" after its first character is
                        // saved with "M_H.png" in its place, so "p1/M.png" becomes p1/M_H.png. Any
                        // other ".jpg" path without "M_H.jpg" is saved as M_H.jpg in its own
                        // directory, so "p2/photo.jpg" becomes p2/M_H.jpg and every such jpg in a
                        // directory gets that same name. All other files keep their path.
                        String outPath = rootDir + "/" + file.path;

                        if(file.path.indexOf("M.png") > 0){
                            outPath = file.path;
                            String relativePath = outPath.replace("M.png", "M_H.png");
                            outPath = rootDir + "/" + relativePath;
                        }
                        else if(file.path.indexOf("M_H.jpg") < 0 && file.path.indexOf(".jpg") > 0){
                            int idx = file.path.lastIndexOf("/");
                            String dir = "";
                            if(idx > 0){
                                dir = file.path.substring(0,idx + 1);
                            }
                            outPath = rootDir + "/" + dir + "M_H.jpg";
                        }
                        dataFile.renameTo(new File(outPath));
                    }
                    else {
                        conn.disconnect();
                        saveState();
                        errorResult = new BookResult(statusFailed,0,0,rootDir,dstUrl.toString(),state.readable,"サーバーへの接続に失敗しました。@"+bookId,770);
                    }
                } catch (MalformedURLException e) {
                    saveState();
                    errorResult = new BookResult(statusFailed,0,0,rootDir,dstUrl.toString(),state.readable,"サーバーへの接続に失敗しました。@"+bookId,769);
                }catch (IOException e) {
                    saveState();
                    errorResult = new BookResult(statusFailed,0,0,rootDir,dstUrl.toString(),state.readable,"サーバーへの接続に失敗しました。@"+bookId,772);
                }
                // Failures are counted per entry. When an entry reaches config.retryCount, its
                // error ends the task. Otherwise a list file is reinserted at index 2 when more
                // than three remain, so with ten left it is retried after two others, and at the
                // end when three or fewer remain.
                if(errorResult != null){
                    if(++file.failures >= config.retryCount){
                        return errorResult;
                    }
                    if(!prioritized){
                        if(files.size() > 3){
                            files.add(2,file);
                        }
                        else{
                            files.add(file);
                        }
                    }
                    // The error is reported as progress and the loop goes on with other files.
                    publishProgress(errorResult);
                }
                else{
                    // Counts whole files, matching addFile's one-per-file totalSize, so progress
                    // is files done out of files listed.
                    state.downloadedSize++;
                    file.markDone();
                    publishProgress(new BookResult(DownloadStatus.Processing,state.totalSize,state.downloadedSize,rootDir,dstUrl.toString(),state.readable));
                }
                // The state is saved after every file, so a resume repeats at most the file in
                // flight.
                saveState();
                // Callback keys are matched as substrings of the path; only the first matching
                // callback fires, and it is then removed so it fires once.
                if(prioritized){
                    ImageCallback matchedCallback = null;
                    for(ImageCallback cb : imageCallbacks){
                        if(file.path.indexOf(cb.matchKey()) >= 0){
                            matchedCallback = cb;
                            cb.onMatched();
                            break;
                        }
                    }
                    if(matchedCallback!=null){
                        imageCallbacks.remove(matchedCallback);
                    }
                }
                // A short fixed pause between files.
                sleepQuietly(50);
            }

            // When the required check never ran, for example because every file was at root level,
            // it runs once here and its result is ignored.
            if(!scanned){
                ActivityUtils.findRequiredFiles(rootDir, null, missingNames);
            }
            // The registry entry is removed only on this success path; cancelled and failed runs
            // leave it registered.
            unregister(bookId);
            // Persisting done makes the next download of this book return Success at once.
            state.done = true;
            saveState();
            return new BookResult(statusSuccess,0,0,rootDir,"",state.readable);
        }

        /**
         * Always registers the callback. With a non-empty key, it queues the first entry in
         * state.files whose path contains the key and returns that entry's index, or -1. state
         * must already be set by download, and the queue lock is shared with takeNextPending.
         */
        public int enqueueMatching(String key, ImageCallback callback){
            imageCallbacks.add(callback);
            if (key != null && !key.equals("")) {
                int idx;
                synchronized (state.queue) {
                    int size = state.files.size();
                    for (idx = 0; idx < size; idx++) {
                        DownloadState.FileEntry file = state.files.get(idx);
                        if (file.path.indexOf(key) >= 0) {
                            state.queue.add(file);
                            break;
                        }
                    }
                }
                // idx equals the size only when no entry matched, which gives -1.
                if (idx < state.files.size()) {
                    return idx;
                }
            }
            return -1;
        }

        /**
         * The interrupt is swallowed and, because the exception was thrown, the thread's interrupt
         * flag is left cleared.
         */
        public void sleepQuietly(long msec){
            try {
                Thread.sleep(msec);
            } catch (InterruptedException e) {
            }
        }

        /**
         * Canonical paths resolve ".." and symbolic links. The separator appended to the base
         * stops a sibling such as book/123x from passing as inside book/123. For example, base
         * /f/book/1 with path "../2/a" gives /f/book/2/a, so the result is false; an IOException
         * also gives false.
         */
        private boolean isInsideRoot(File base, String path){
            try {
                String basePath = base.getCanonicalPath();
                String targetPath = new File(base, path).getCanonicalPath();
                return targetPath.startsWith(basePath + File.separator);
            } catch (IOException e) {
                return false;
            }
        }

        /**
         * Returns null when dlinfo.js is missing or fails to parse, which download treats as a
         * fresh start and wipes the directory.
         */
        public DownloadState loadState(){
            DownloadState state = new DownloadState();
            if(!state.loadFrom(rootDir + "/" + "dlinfo.js")){
                state = null;
            }
            return state;
        }

        /**
         * Overwrites dlinfo.js in UTF-8 and returns false on an IOException; the calls shown here
         * ignore the result.
         */
        public boolean saveState(){
            File dataFile = new File(rootDir + "/" + "dlinfo.js");
            try {
                JSONObject json = state.toJson();
                String msg = json.toString();

                FileOutputStream fos = new FileOutputStream(dataFile, false);
                OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fos, "UTF-8");
                outputStreamWriter.write(msg);
                outputStreamWriter.close();
                fos.close();
            } catch (IOException e) {
                return false;
            }
            return true;
        }
    }

    /**
     * versionInfo and context must be set before execute; versionInfo carries the latest version,
     * the version-check URL, coreUrl and coreSize from VersionCheckTask.
     */
    public class CoreDownloadTask extends AsyncTask<Void, CoreResult, CoreResult> {
        public int timeout = 10000;//タイムアウトミリ秒
        public CoreListener listener = null;
        public CoreVersionResult versionInfo = null;

        public Context context = null;

        @Override
        public CoreResult doInBackground(Void... params) {
            CoreResult result = null;
            try {

                // For example, latest version "2.1" gives _binbTemp/binbcore_v2.1.zip under the
                // app's files directory.
                String coreFileName = "binbcore_v"+ versionInfo.latestVersion + ".zip";
                String tmpDir = context.getFilesDir().toString()+"/_binbTemp";
                String coreFilePath = tmpDir + "/" + coreFileName;

                File tmpDirFile = new File(tmpDir);
                if (!tmpDirFile.exists()) {
                    if(!tmpDirFile.mkdirs()){
                        return new CoreResult(DownloadStatus.Failed, 0, 0, coreFilePath, versionInfo.url, "作業ディレクトリの作成に失敗しました。@", 65537);
                    }
                }
                //保存先ディレクトリ内のファイルを削除する
                else {
                    // An existing work directory is emptied of the children that CoreFileFilter
                    // accepts; if any of them cannot be deleted, the task fails.
                    File[] children = tmpDirFile.listFiles(new CoreFileFilter(this));
                    if (children != null && children.length > 0) {
                        for(File child : children){
                            if(!child.delete()){
                                return new CoreResult(DownloadStatus.Failed, 0, 0, coreFilePath, versionInfo.url, "作業ディレクトリの作成に失敗しました。@", 65538);
                            }
                        }
                    }
                }

                File coreFile = new File(coreFilePath);
                if (coreFile.exists())
                {
                    //同名ファイルが存在する場合は、一回削除してから再ダウンロード
                    if(!coreFile.delete()){
                        return new CoreResult(DownloadStatus.Failed, 0, 0, coreFilePath, versionInfo.url, "作業ディレクトリの作成に失敗しました。@", 65539);
                    }
                }

                URL targetUrl = new URL(versionInfo.url);
                // coreUrl is resolved against the version-check URL, so it may be absolute or
                // relative to it.
                URL dstUrl = new URL(targetUrl, versionInfo.coreUrl);
                HttpURLConnection conn = (HttpURLConnection)dstUrl.openConnection();
                // A timeout of zero or less leaves the connection's default timeouts in place.
                if (timeout > 0) {
                    // データ取得のタイムアウト
                    conn.setReadTimeout(timeout);
                    // 接続のタイムアウト
                    conn.setConnectTimeout(timeout);
                }
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
                if(!authToken.equals(""))conn.setRequestProperty("Authorization", "Basic "+authToken);
                conn.connect();
                int status = conn.getResponseCode();
                if (status == HttpURLConnection.HTTP_OK) {
                    InputStream is = conn.getInputStream();

                    final int BUFFER_SIZE = 500*1024;
                    byte[] buf = new byte[BUFFER_SIZE];
                    int readSize = 0;
                    int dlSize = 0;

                    FileOutputStream fos = new FileOutputStream(coreFile, false);

                    while((readSize = is.read(buf)) > 0){
                        dlSize += readSize;
                        fos.write(buf,0,readSize);
                        // A progress report per chunk, carrying the advertised coreSize as total
                        // and the running byte count as downloaded.
                        publishProgress(new CoreResult(DownloadStatus.Failed, versionInfo.coreSize, dlSize, coreFilePath, dstUrl.toString()));
                    }
                    conn.disconnect();
                    if (fos != null) {
                        fos.flush();
                        fos.close();
                    }
                    // Success requires the byte count to equal core_file_size exactly: 1,000,000
                    // advertised and 999,999 received is a failure.
                    if (dlSize > 0 && dlSize == versionInfo.coreSize) {
                        result = new CoreResult(DownloadStatus.Success, versionInfo.coreSize, versionInfo.coreSize, coreFilePath, dstUrl.toString());
                    }
                    else {
                        return new CoreResult(DownloadStatus.Failed, 0, 0, coreFilePath, dstUrl.toString(), "ファイルの取得に失敗しました。@", 65793);
                    }
                }
                else {
                    conn.disconnect();
                    return new CoreResult(DownloadStatus.Failed, 0, 0, coreFilePath, dstUrl.toString(), "サーバーへの接続に失敗しました。@", 65792);
                }
            }
            catch(Exception e){
                // Any exception gives a generic failure with an empty path and code 0.
                result = new CoreResult(DownloadStatus.Failed, 0, 0, "", "Connection faild.");
            }
            return result;
        }

        @Override
        public void onProgressUpdate(CoreResult... progress) {
            if(listener != null){
                listener.onProgress(progress[0]);
            }
        }

        @Override
        public void onPostExecute(CoreResult result) {
            if(listener != null){
                listener.onFinished(result);
            }
        }
    }

    /**
     * Fetches a JSON object that must hold latest_ver, dl_url and core_file_size, and decides
     * whether an update exists by comparing versions as floats: "1.10" parses to 1.1, which is
     * below "1.9", so there is no update.
     */
    public class VersionCheckTask extends AsyncTask<Void, CoreVersionResult, CoreVersionResult> {
        public int timeout = 10000;//タイムアウトミリ秒
        public String url = "";
        public String currentVersion = "";
        public VersionCallback listener = null;

        @Override
        public CoreVersionResult doInBackground(Void... params) {
            CoreVersionResult info = null;
            try{
                // Only the timeouts and Authorization are set, so the connection uses its default
                // GET method.
                URL targetUrl = new URL(url);
                HttpURLConnection urlConnection = (HttpURLConnection) targetUrl.openConnection();
                urlConnection.setReadTimeout(timeout);
                urlConnection.setConnectTimeout(timeout);
                if(!authToken.equals(""))urlConnection.setRequestProperty("Authorization", "Basic "+authToken);
                urlConnection.connect();
                InputStream is = urlConnection.getInputStream();
                InputStreamReader isr = new InputStreamReader(is, "UTF-8");
                // Reads in chunks of up to 512000 chars until end of stream.
                char[] buffer = new char[512000];
                StringBuilder sb = new StringBuilder();
                //受信したJSON文字列を読み込み
                int readCount = 0;
                while ((readCount = isr.read(buffer)) > 0) {
                    sb.append(buffer, 0, readCount);
                }
                isr.close();
                is.close();
                urlConnection.disconnect();
                JSONObject json = new JSONObject(sb.toString());

                String latestVersion = json.getString("latest_ver");
                String coreUrl = json.getString("dl_url");
                long fileSize = json.getLong("core_file_size");


                info = new CoreVersionResult(DownloadStatus.Success, 0, 0, "", "");
                info.latestVersion = latestVersion;
                info.url = url;
                info.coreSize = fileSize;
                try {
                    // If either version is not a number, the result is marked Failed with no
                    // update, yet it still carries latestVersion, url, coreSize and coreUrl.
                    float latestValue = Float.valueOf(latestVersion);
                    float currentValue = Float.valueOf(currentVersion);
                    info.updateAvailable = latestValue > currentValue;
                }
                catch (Exception e){
                    info.updateAvailable = false;
                    info.status = DownloadStatus.Failed;
                    info.message = "Faild to get BinB Core Version.";
                }

                info.coreUrl = coreUrl;
                return info;

            }
            catch(JSONException e){
                // Malformed or incomplete JSON gets its own message; other exceptions fall through
                // to the connection-failure result below.
                CoreVersionResult failed = new CoreVersionResult(DownloadStatus.Failed, 0, 0, "", "Version check faild.");
                failed.updateAvailable = false;
                return failed;
            }
            catch(Exception e){}
            CoreVersionResult failed = new CoreVersionResult(DownloadStatus.Failed, 0, 0, "", "Connection faild.");
            failed.updateAvailable = false;
            return failed;
        }

        @Override
        public void onPostExecute(CoreVersionResult result) {
            if(listener != null){
                listener.onVersionChecked(result);
            }
        }
    }


    /**
     * Adds readable, which tells the listener whether the required files are already present, even
     * on cancel or failure.
     */
    public class BookResult extends CoreResult{
        public BookResult(DownloadStatus status,long total,long downloaded,String path,String url,boolean isReadable){
            super(status,total,downloaded,path,url);
            readable = isReadable;
        }
        public BookResult(DownloadStatus status,long total,long downloaded,String path,String url,boolean isReadable,String message,int code){
            super(status,total,downloaded,path,url,message,code);
            readable = isReadable;
        }
        public boolean readable = false;
    }

    public class CoreVersionResult extends CoreResult{
        public CoreVersionResult(DownloadStatus status,long total,long downloaded,String path,String url){
            super(status,total,downloaded,path,url);
        }
        public CoreVersionResult(DownloadStatus status,long total,long downloaded,String path,String url,String message,int code){
            super(status,total,downloaded,path,url,message,code);
        }
        public boolean updateAvailable = false;
        public String latestVersion = "";
        public String coreUrl = "";
        public long coreSize = 0;

        @Override
        public Object clone() {
            CoreVersionResult ret = new CoreVersionResult(super.status,super.total,super.downloaded,super.path,super.url,super.message,super.code);
            ret.latestVersion = this.latestVersion;
            ret.coreUrl = this.coreUrl;
            ret.updateAvailable = this.updateAvailable;
            ret.coreSize = this.coreSize;
            return ret;
        }
    }
    /**
     * total and downloaded count files for book results and bytes for core downloads; getProgress
     * turns them into a fraction.
     */
    public class CoreResult extends TaskResult{
        public CoreResult(DownloadStatus status,long total,long downloaded,String path,String url){
            super(-1,status,"");
            this.total = total;
            this.downloaded = downloaded;
            this.path = path;
            this.url = url;
        }
        public CoreResult(DownloadStatus status,long total,long downloaded,String path,String url,String message,int code){
            super(-1,status,message);
            this.total = total;
            this.downloaded = downloaded;
            this.path = path;
            this.code = code;
            this.url = url;
        }
        public long total = 0;
        public long downloaded = 0;
        public float progress = 0.0f;
        public String path = "";
        public int code = 0;
        public String url = "";
        /**
         * The result is recomputed and stored on each call: 3 of 12 gives 0.25, and a total of 0
         * gives 0 instead of dividing.
         */
        public float getProgress(){
            progress = (total==0?0.0f:(float)((double)downloaded/total));
            return progress;
        }
    }

    public interface VersionCallback{
        void onVersionChecked(CoreVersionResult result);
    }

    public interface CoreListener{
        void onFinished(CoreResult result);
        void onProgress(CoreResult result);
    }

    public class Session{
    }

    public class Target{
        /**
         * url stays null when the constructor cannot parse swsUrl.
         */
        public Target(){
            url = null;
        }
        public URL url;
    }

    /**
     * Per-book progress persisted through toJson and loadFrom. queue and each entry's failure
     * count are not saved, so a resumed run starts with an empty queue and fresh retry counts.
     */
    public static class DownloadState implements Serializable{
        public List<FileEntry> files = new ArrayList<FileEntry>();
        public List<FileEntry> queue = new ArrayList<DownloadState.FileEntry>();
        public boolean done = false;
        public boolean readable = false;
        public String version = "";
        public long totalSize = 0;
        public long downloadedSize = 0;

        /**
         * Pops entries under the queue lock until it finds one not yet done; finished entries are
         * discarded along the way, and an empty or all-finished queue gives null.
         */
        public static FileEntry takeNextPending(DownloadState state){
            FileEntry file = null;
            synchronized (state.queue) {
                if(state.queue.size()>0){
                    while(state.queue.size()>0){
                        file = state.queue.get(0);
                        state.queue.remove(0);
                        if (!file.done) {
                            break;
                        }
                        else{
                            file = null;
                        }
                    }
                }
                else{
                    file = null;
                }
            }
            return file;
        }

        /**
         * An inner, non-static class, so each entry is created through a DownloadState instance.
         */
        public class FileEntry implements Serializable{
            public String path = null;
            public int size = 0;
            public boolean done = false;
            public int failures = 0;
            public void markDone(){
                done = true;
            }
        }

        /**
         * Every entry gets size 1 and adds one to totalSize, so sizes count files, not bytes.
         */
        public void addFile(String path){
            FileEntry file = new FileEntry();
            file.size = 1;
            file.path = path;
            files.add(file);
            totalSize ++;
        }

        /**
         * All of version, onDone, readable, totalSize, downloadedSize, progress and files must be
         * present, or a JSONException makes this return false. progress is read and discarded, but
         * if it is absent loading still fails. Entries are appended to files, so this belongs on a
         * fresh instance.
         */
        public boolean loadFrom(String infoPath){
            File src = new File(infoPath);
            if(!src.exists()){
                return false;
            }
            try {
                FileInputStream fis = new FileInputStream(src);
                InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
                char[] buffer = new char[512000];
                StringBuilder sb = new StringBuilder();
                //ファイルからJSON文字列を読み込み
                int readCount = 0;
                while ((readCount = isr.read(buffer)) > 0) {
                    sb.append(buffer, 0, readCount);
                }
                isr.close();
                JSONObject json = new JSONObject(sb.toString());

                version = json.getString("version");
                done = json.getBoolean("onDone");
                readable = json.getBoolean("readable");
                totalSize = json.getLong("totalSize");
                downloadedSize = json.getLong("downloadedSize");
                double progress = json.getDouble("progress");
                JSONArray list = json.getJSONArray("files");
                for(int i = 0; i < list.length(); i++){
                    JSONObject fileJson = list.getJSONObject(i);
                    FileEntry file = new FileEntry();
                    file.path = fileJson.getString("path");
                    file.size = fileJson.getInt("size");
                    file.done = fileJson.getBoolean("onDone");
                    files.add(file);
                }

            } catch (JSONException e) {
                return false;
            } catch (IOException e){
                return false;
            }
            return true;
        }

        /**
         * progress is downloadedSize over totalSize. With totalSize 0 this is NaN, which Android's
         * JSONObject.put rejects with a JSONException caught here, so the returned object then
         * lacks progress and files.
         */
        public JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                json.put("version", version);
                json.put("onDone", done);
                json.put("readable", readable);
                json.put("totalSize", totalSize);
                json.put("downloadedSize", downloadedSize);
                double progress = (double)downloadedSize / totalSize;
                json.put("progress", progress);
                JSONArray fileArray = new JSONArray();
                for (FileEntry file : files) {
                    JSONObject fileJson = new JSONObject();
                    fileJson.put("path", file.path);
                    fileJson.put("size", file.size);
                    fileJson.put("onDone", file.done);
                    fileArray.put(fileJson);
                }
                json.put("files", fileArray);
            } catch (JSONException e) {
            }
            return json;
        }

        /**
         * A new list of unfinished entries in stored order, so callers may reorder it freely.
         */
        public ArrayList<FileEntry> pendingFiles(){
            ArrayList<FileEntry> list = new ArrayList<FileEntry>();
            for(FileEntry file : files){
                if (file.done) {
                    continue;
                }
                list.add(file);
            }
            return list;
        }

        /**
         * Compares paths by how many '/' they contain: "a/b/c.jpg" has depth 2 and "x.js" depth 0,
         * so "x.js" sorts first.
         */
        public class PathDepthComparator implements Comparator {
            public PathDepthComparator(){
            }

            @Override
            public int compare(Object lhs, Object rhs){
                DownloadState.FileEntry lFile = (DownloadState.FileEntry)lhs;
                DownloadState.FileEntry rFile = (DownloadState.FileEntry)rhs;
                char[] lChars = lFile.path.toCharArray();
                char[] rChars = rFile.path.toCharArray();
                int lDepth = 0;
                int rDepth = 0;
                for(char c : lChars){
                    if(c == '/'){
                        lDepth++;
                    }
                }
                for(char c : rChars){
                    if(c == '/'){
                        rDepth++;
                    }
                }
                int ret = 0;
                if (lDepth < rDepth){
                    ret = -1;
                }
                else if(lDepth == rDepth){
                    ret = 0;
                }
                else {
                    ret = 1;
                }
                return ret;
            }
        }

        public void sortByDepth(){
            Collections.sort(files, new PathDepthComparator());
        }
    }

    /**
     * matchKey is compared as a substring of file paths; onMatched is called from download on the
     * background thread, not the UI thread.
     */
    public interface ImageCallback{
        public void onMatched();
        public String matchKey();
    }
}
