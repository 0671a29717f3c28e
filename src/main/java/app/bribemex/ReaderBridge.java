/*
 * Links the native reader and the script page inside readerView in both directions. Most methods
 * annotated @JavascriptInterface take JSON text from the page, parse it into ContentInfo,
 * PagePosition, MenuInfo, Memo or FindResult objects, and post the matching listener call through
 * readerView.post. Answers and commands go back as javascript: URLs passed to readerView.loadUrl,
 * each aimed at the top window for reader mode 0 or an unknown mode, and at an embedded frame's
 * window for mode 1. callbackOpenFinish sets readerView.contentMode and readerView.reflow, which
 * the page, menu and search methods read afterward.
 */
package app.bribemex;

import android.annotation.TargetApi;
import android.util.Log;
import android.webkit.JavascriptInterface;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only the view reference; every piece of state it reads or writes (listener, contentMode,
 * reflow, readerConfig, downloader, contentId, scriptBridge) lives on readerView.
 */
public final class ReaderBridge {
    public ReaderView readerView = null;

    public ReaderBridge(ReaderView reader, String bookPath) {
        readerView = reader;
    }

    /**
     * Makes text fit between the double quotes of a JavaScript call argument: quotes and
     * backslashes get a backslash, then the whole string is percent-encoded as UTF-8 form data.
     * Example: a"b becomes a\"b and then a%5C%22b. Null text throws NullPointerException at the
     * first replace.
     */
    public static String encodeForJs(String text) {
        // 改行をエスケープ
        text = text.replace("\n", "\\n");

        // 引用符とバックスラッシュをエスケープしてからURLエンコード

        int len = text.length();

        StringBuilder sb = new StringBuilder();

        // Because the newline replacement runs first, the backslash it inserted is doubled by this
        // loop too, so a newline ends up as two backslashes followed by n before encoding.
        for (int i = 0; i < len; i++) {
            char c = text.charAt(i);

            if (c == '"') {
                sb.append('\\').append('"');
            } else if (c == '\\') {
                sb.append('\\').append('\\');
            } else {
                sb.append(c);
            }
        }

        String encoded = null;

        try {
            // URLEncoder turns spaces into '+' and every character other than letters, digits and
            // . - * _ into %XX, so the result holds no raw quotes or backslashes.
            encoded = URLEncoder.encode(sb.toString(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }

        // Null is returned only when UTF-8 is reported unsupported; otherwise this is the encoded
        // string, and an empty input gives an empty result.
        return encoded;
    }

    //---------------------------------------------------------
    // コンテンツのオープン完了後に呼び出されます。
    // 渡される ContentInfo にはコンテンツの情報が含まれています
    //---------------------------------------------------------
    @JavascriptInterface
    public void callbackOpenFinish(String jsonText) {
        Log.i("BinBView", "Open Finish");
        Log.i("BinB App ", "callbackOpenFinish");

        // Without a listener the open notification is dropped entirely, so contentMode and reflow
        // keep their previous values.
        if (readerView.listener == null)
            return;

        try {
            final ContentInfo info = new ContentInfo();
            // A missing key or malformed text throws before contentMode and reflow are written, so
            // a failed parse changes no state and posts nothing.
            JSONObject json = new JSONObject(jsonText);

            info.contentType = json.getString("contentType");
            info.contentLength = json.getInt("contentLength");
            info.binding = json.getInt("bind");

            // 0: 固定レイアウト, 1: それ以外
            readerView.contentMode = (info.contentType.equals("fix")) ? 0 : 1;

            // Worked cases: 'fix' gives mode 0 and reflow false, 'reflow' gives mode 1 and reflow
            // true, any other type gives mode 1 and reflow false. setSearchText and search refuse
            // to run unless reflow is true.
            readerView.reflow = info.contentType.equals("reflow");

            // Posted ahead of the settings update below, so through the view's queue the listener
            // receives onOpenFinish before updateSetting runs.
            readerView.post(new Runnable() {
                @Override
                public void run() {
                    readerView.listener.onOpenFinish(info);
                }
            });

            //設定更新
            if (readerView.contentMode == 0) {
                readerView.post(new Runnable() {
                    @Override
                    public void run() {
                        // The listener is read again when the task runs; if it has been cleared by
                        // then, a default ReaderSetting is sent instead.
                        ReaderView.ReaderListener listener = readerView.listener;
                        ReaderSetting setting = listener != null ? listener.getReaderSetting() : new ReaderSetting();
                        readerView.scriptBridge.updateSetting(setting);
                    }
                });
            }
        } catch (JSONException e) {
        }
    }

    //---------------------------------------------------------
    // コンテンツ取得の通知（ログ出力のみ）
    //---------------------------------------------------------
    @JavascriptInterface
    public void callbackGetContents(String jsonText) {
        Log.i("BinB App ", "callbackGetContents");
    }

    //---------------------------------------------------------
    // ビューアを閉じたときに呼び出されます。
    //---------------------------------------------------------
    @JavascriptInterface
    public void callbackExit(String jsonText) {
    }

    //---------------------------------------------------------
    // ページ移動した場合に呼び出されます。
    // 引数はPagePosition のオブジェクトとして渡されます。
    //---------------------------------------------------------
    @JavascriptInterface
    public void callbackMovePage(String jsonText) {
        Log.i("BinB App ", "callbackMovePage");

        if (readerView.listener == null)
            return;

        try {
            JSONObject json = new JSONObject(jsonText);
            final PagePosition position = new PagePosition();
            // currentPos, registHistory and currentRate are all required; any one missing drops
            // the move. currentRate is narrowed from double to float.
            position.pageIndex = json.getInt("currentPos");
            position.addToHistory = json.getBoolean("registHistory");
            position.rate = (float) json.getDouble("currentRate");

            // In mode 1, currentEndPos is required; if it is absent, the whole page move is
            // dropped. In mode 0, endPosition keeps its default.
            if (readerView.contentMode == 1)
                position.endPosition = json.getInt("currentEndPos");

            readerView.post(new Runnable() {
                @Override
                public void run() {
                    readerView.listener.onMovePage(position);
                }
            });
        } catch (JSONException e) {
        }

    }

    //---------------------------------------------------------
    // 全てのページ移動が終了した場合に呼び出されます。
    //---------------------------------------------------------
    @JavascriptInterface
    public void callbackMovePageOver() {
        Log.i("BinB App ", "callbackMovePageOver");

        if (readerView.listener == null)
            return;

        readerView.post(new Runnable() {
            @Override
            public void run() {
                readerView.listener.onMovePageOver();
            }
        });
    }

    //---------------------------------------------------------
    // BinBエラーが発生した場合に呼び出されます。
    //---------------------------------------------------------
    @JavascriptInterface
    public void callbackBinBError(String errorText) {
        Log.i("BinB App ", "callbackBinBError");

        // Unlike the other listener notifications, this one is not posted: onBinBError runs on
        // whichever thread invoked this method, after a single null check.
        ReaderView.ReaderListener listener = readerView.listener;

        if (listener != null)
            listener.onBinBError(errorText);
    }

    //---------------------------------------------------------
    // 最後まで表示された場合に呼び出されます。
    //---------------------------------------------------------
    @JavascriptInterface
    public void callbackReachedEnd() {
        Log.i("BinB App ", "callbackReachedEnd");

        if (readerView.listener == null)
            return;

        readerView.post(new Runnable() {
            @Override
            public void run() {
                readerView.listener.onReachedEnd();
            }
        });
    }

    //---------------------------------------------------------
    // 待ち画面表示要求があった場合に呼び出されます
    //---------------------------------------------------------
    @JavascriptInterface
    public void callbackWaitStart() {
        Log.i("BinB App ", "callbackWaitStart");

        if (readerView.listener == null)
            return;

        // onWaitStart and onWaitStop go through the same view queue, so a start followed by a stop
        // reaches the listener in that order.
        readerView.post(new Runnable() {
            @Override
            public void run() {
                readerView.listener.onWaitStart();
            }
        });
    }

    //---------------------------------------------------------
    // 待ち画面停止要求があった場合に呼び出されます
    //---------------------------------------------------------
    @JavascriptInterface
    public void callbackWaitStop() {
        Log.i("BinB App ", "callbackWaitStop");

        if (readerView.listener == null)
            return;

        readerView.post(new Runnable() {
            @Override
            public void run() {
                readerView.listener.onWaitStop();
            }
        });
    }

    //---------------------------------------------------------
    // メニュー表示要求があった場合に呼び出されます
    //---------------------------------------------------------
    @JavascriptInterface
    public void callbackShowMenu(String jsonText) {
        Log.i("BinB App ", "callbackShowMenu");

        if (readerView.listener == null)
            return;

        // On any parse error a fresh MenuInfo replaces the partly filled one, so the menu is still
        // shown with default fields; in mode 1 a message with currentPos but no currentEndPos
        // therefore loses the page index too.
        MenuInfo parsed;

        try {
            JSONObject json = new JSONObject(jsonText);
            parsed = new MenuInfo();
            parsed.pageIndex = json.getInt("currentPos");
            if (readerView.contentMode == 1)
                parsed.endPosition = json.getInt("currentEndPos");
        } catch (JSONException e) {
            parsed = new MenuInfo();
        }

        // Copied into a final local because parsed is assigned on two paths and the runnable can
        // capture only an effectively final variable.
        final MenuInfo menu = parsed;

        readerView.post(new Runnable() {
            @Override
            public void run() {
                readerView.listener.onShowMenu(menu);
            }
        });
    }

    //---------------------------------------------------------
    // メモデータが登録された場合に呼び出されます。
    //---------------------------------------------------------
    @JavascriptInterface
    public boolean addMemo(Memo memo) {
        Log.i("BinB App ", "addMemo");

        // Builds an object with ID, SelStr, Pos and Memo, where Memo is the inner object taken
        // from memo.toJson().
        JSONObject json = new JSONObject();

        try {
            json.put("ID", memo.annotationId);
            json.put("SelStr", memo.selectedString);
            json.put("Pos", memo.position);

            JSONObject jsonMemo = memo.toJson().getJSONObject("Memo");

            // A negative endAddress is always sent as exactly -1, e.g. -7 becomes -1, whatever
            // toJson wrote for EndAddress.
            if (memo.endAddress < 0) {
                jsonMemo.remove("EndAddress");
                jsonMemo.put("EndAddress", -1);
            }

            json.put("Memo", jsonMemo);
        } catch (JSONException e) {
            // On a JSON failure nothing is posted and the caller gets false; true below only means
            // the script was queued, not that the viewer stored the memo.
            return false;
        }

        // Local task whose run picks the function for the reader mode current at run time; its
        // script field must already hold encodeForJs output, because it is spliced between the
        // quotes unchanged.
        final class AddMemoTask implements Runnable {
            public String script = "";

            // 非同期でメモ追加処理を行う
            @Override
            public void run() {
                String func = "";

                switch (readerView.getReaderMode()) {
                    case 0:
                        func = "javascript:window.BBAppAddMemo(\"";
                        break;
                    case 1:
                        func = "javascript:document.getElementById('binb').contentWindow.BBAppAddMemo(\"";
                        break;
                    default:
                        func = "javascript:window.BBAppAddMemo(\"";
                        break;
                }

                // The local script shadows the field; this.script is the encoded payload set
                // before posting.
                String script = func + this.script + "\");";
                readerView.loadUrl(script);
            }
        }

        AddMemoTask task = new AddMemoTask();
        // Encoding happens on the calling thread before posting, so the task carries only a
        // finished string.
        task.script = encodeForJs(json.toString());
        readerView.post(task);

        return true;
    }


    //---------------------------------------------------------
    // 全てのメモデータが必要な場合に呼び出されます。
    //---------------------------------------------------------
    @JavascriptInterface
    @TargetApi(21)
    public void callbackGetMemo(String jsonText) {
        Log.i("BinB App ", "callbackGetMemo");

        if (readerView.listener == null)
            return;

        readerView.post(new Runnable() {
            @Override
            public void run() {
                // getAllMemos runs on the view's queue; a null result is sent as an empty items
                // array.
                List<Memo> list = readerView.listener.getAllMemos();

                if (list == null)
                    list = new ArrayList<Memo>();

                JSONObject json = new JSONObject();

                try {
                    // result is always 1. If building any item throws, json keeps only result,
                    // without MaxCount or items, and is still sent, because the send below sits
                    // outside the try.
                    json.put("result", 1);
                    JSONArray items = new JSONArray();

                    for (int i = 0; i < list.size(); i++) {
                        Memo memo = list.get(i);
                        JSONObject item = new JSONObject();

                        item.put("ID", memo.annotationId);
                        // Each Memo is nested as a JSON string, not an object; callbackDispMemo
                        // and callbackMemoRegSuccess expect the same string form coming in and
                        // parse it with a second JSONObject.
                        item.put("Memo", memo.toJson().getJSONObject("Memo").toString());

                        items.put(item);
                    }

                    json.put("MaxCount", readerView.readerConfig.maxCount);
                    json.put("items", items);
                } catch (JSONException e) {
                }

                // The whole payload is percent-encoded so it can sit between the quotes of the
                // call.
                String payload = encodeForJs(json.toString());

                String func = "";

                switch (readerView.getReaderMode()) {
                    case 0:
                        func = "javascript:window.BBAppGetMemoOK(\"";
                        break;
                    case 1:
                        func = "javascript:document.getElementById('binb').contentWindow.BBAppGetMemoOK(\"";
                        break;
                    default:
                        func = "javascript:window.BBAppGetMemoOK(\"";
                        break;
                }

                String script = func + payload + "\");";
                readerView.loadUrl(script);
            }
        });
    }

    //---------------------------------------------------------
    // クリック、ドラッグ終了などでメモのクリックを通知されます。
    //---------------------------------------------------------
    @JavascriptInterface
    public void callbackSelectMemo(String jsonText) {
        Log.i("BinB App ", "callbackSelectMemo");

        if (readerView.listener == null)
            return;

        final String memoId;

        try {
            JSONObject json = new JSONObject(jsonText);
            // A message without an ID is dropped silently, and the listener is not told.
            memoId = json.getString("ID");
        } catch (JSONException e) {
            return;
        }

        readerView.post(new Runnable() {
            @Override
            public void run() {
                readerView.listener.onSelectMemo(memoId);
            }
        });
    }

    //---------------------------------------------------------
    // メモの表示情報が必要な場合に呼び出されます
    //---------------------------------------------------------
    @JavascriptInterface
    public void callbackDispMemo(String jsonText) {
        Log.i("BinB App ", "callbackDispMemo");

        if (readerView.listener == null)
            return;

        final Memo memo;

        try {
            JSONObject json = new JSONObject(jsonText);

            memo = new Memo();

            // SelStr and Pos are optional and keep Memo's defaults when absent; Memo is required
            // and arrives as a string holding JSON, so it is parsed a second time.
            if (json.has("SelStr"))
                memo.selectedString = json.getString("SelStr");

            if (json.has("Pos"))
                memo.position = json.getInt("Pos");

            memo.readJson(new JSONObject(json.getString("Memo")));
        } catch (JSONException e) {
            return;
        }

        readerView.post(new Runnable() {
            @Override
            public void run() {
                readerView.listener.displayMemo(memo);
            }
        });
    }

    //---------------------------------------------------------
    // 連続でメモ登録をする場合に各メモごとの登録完了を通知されます。
    //---------------------------------------------------------
    @JavascriptInterface
    public void callbackMemoRegSuccess(String jsonText) {
        Log.i("BinB App ", "callbackMemoRegSuccess");

        if (readerView.listener == null)
            return;

        final Memo memo;

        try {
            JSONObject json = new JSONObject(jsonText);

            memo = new Memo();

            // Unlike callbackDispMemo, ID is required here; without it the registration notice is
            // dropped.
            memo.annotationId = json.getString("ID");
            if (json.has("SelStr"))
                memo.selectedString = json.getString("SelStr");

            if (json.has("Pos"))
                memo.position = json.getInt("Pos");

            memo.readJson(new JSONObject(json.getString("Memo")));
        } catch (JSONException e) {
            return;
        }

        readerView.post(new Runnable() {
            @Override
            public void run() {
                readerView.listener.onMemoRegistered(memo);
            }
        });
    }

    //---------------------------------------------------------
    // コンテンツ設定を取得する場合
    //---------------------------------------------------------
    @JavascriptInterface
    public void callbackGetSetting(String jsonText) {
        Log.i("BinB App ", "callbackGetSetting");

        readerView.post(new Runnable() {
            @Override
            public void run() {
                JSONObject result = new JSONObject();
                String settings = null;

                ReaderView.ReaderListener listener = readerView.listener;

                if (listener != null)
                    settings = listener.getSettingText();

                try {
                    // No listener or an empty setting text answers result -151 with no Data;
                    // otherwise result is 1 and the text goes in Data.
                    if (settings == null || settings.length() == 0) {
                        result.put("result", -151);
                    } else {
                        result.put("result", 1);
                        // Every percent-encoded quote %22 in the text is expanded to %5C%5C%5C%22,
                        // that is, three percent-encoded backslashes before it; percent signs pass
                        // through the JSON and quote escaping below unchanged.
                        result.put("Data", settings.replace("%22", "%5C%5C%5C%22"));
                    }
                } catch (JSONException e) {

                }

                // Only quotes are escaped here, with no URL encoding, so the JSON can sit inside
                // the string literal: {"result":-151} becomes {\"result\":-151}.
                String json = result.toString().replace("\"", "\\\"");

                String script;

                switch (readerView.getReaderMode()) {
                    case 0:
                        script = "javascript:window.BBAppGetCntSettingOK(\"";
                        break;

                    case 1:
                        script = "javascript:document.getElementById('binb').contentWindow.BBAppGetCntSettingOK(\"";
                        break;

                    default:
                        script = "javascript:window.BBAppGetCntSettingOK(\"";
                        break;
                }

                script += json;
                script += "\");";
                readerView.loadUrl(script);
            }
        });
    }

    //---------------------------------------------------------
    // コンテンツ設定を更新する場合
    //---------------------------------------------------------
    @JavascriptInterface
    public void callbackUdtSetting(String json) {
        Log.i("BinB App ", "callbackUdtSetting");

        readerView.post(new Runnable() {
            @Override
            public void run() {
                JSONObject result = new JSONObject();
                // With no listener the update is reported as successful (result 1); otherwise the
                // listener's boolean picks 1 or 0.
                boolean success = true;

                ReaderView.ReaderListener listener = readerView.listener;

                if (listener != null)
                    success = listener.updateSetting(json);

                try {
                    if (success)
                        result.put("result", 1);
                    else
                        result.put("result", 0);
                } catch (JSONException e) {

                }

                String script;
                // Escaped the same way as in callbackGetSetting: quotes get a backslash and
                // nothing is URL-encoded.
                String resultJson = result.toString().replace("\"", "\\\"");

                switch (readerView.getReaderMode()) {
                    case 0:
                        script = "javascript:window.BBAppUpdateCntSettingOK(\"";
                        break;

                    case 1:
                        script = "javascript:document.getElementById('binb').contentWindow.BBAppUpdateCntSettingOK(\"";
                        break;

                    default:
                        script = "javascript:window.BBAppUpdateCntSettingOK(\"";
                        break;
                }

                script += resultJson;
                script += "\");";
                readerView.loadUrl(script);
            }
        });
    }

    //---------------------------------------------------------
    // ビューアがリーダー設定を要求した場合
    //---------------------------------------------------------
    @JavascriptInterface
    public void callbackGetReaderSetting() {
        Log.i("BinB App ", "callbackGetReaderSetting");

        readerView.post(new Runnable() {
            @Override
            public void run() {
                ReaderView.ReaderListener listener = readerView.listener;
                // Falls back to a default ReaderSetting without a listener; a null toJson result
                // is sent as an empty string argument, since encodeForJs of an empty string is
                // empty.
                ReaderSetting readerSetting = listener != null ? listener.getReaderSetting() : new ReaderSetting();
                JSONObject jsonReaderSetting = readerSetting.toJson();
                String settingJson = jsonReaderSetting != null ? jsonReaderSetting.toString() : "";
                settingJson = encodeForJs(settingJson);

                String script = "";
                switch (readerView.getReaderMode()) {
                    case 0:
                        script = "javascript:window.BBAppGetReaderSettingOK(\"";
                        break;

                    case 1:
                        script = "javascript:document.getElementById('binb').contentWindow.BBAppGetReaderSettingOK(\"";
                        break;

                    default:
                        script = "javascript:window.BBAppGetReaderSettingOK(\"";
                        break;
                }
                script += settingJson;
                script += "\");";
                readerView.loadUrl(script);
            }
        });
    }

    //---------------------------------------------------------
    // アプリ側のリーダー設定をビューアへ通知する場合
    //---------------------------------------------------------
    @JavascriptInterface
    public void updateReaderSetting(ReaderSetting readerSetting) {
        Log.i("BinB App ", "updateReaderSetting");

        // Serialized and encoded on the calling thread; only the choice of function waits for the
        // posted task, so it follows the reader mode at run time. A null readerSetting throws
        // NullPointerException here.
        JSONObject jsonReaderSetting = readerSetting.toJson();
        final String settingJson = jsonReaderSetting != null ? jsonReaderSetting.toString() : "";

        if (settingJson == null)
            return;

        final class UpdateSettingTask implements Runnable {
            public String script = "";

            @Override
            public void run() {
                String func = "";

                switch (readerView.getReaderMode()) {
                    case 0:
                        func = "javascript:window.BBAppUpdateSetting(\"";
                        break;

                    case 1:
                        func = "javascript:document.getElementById('binb').contentWindow.BBAppUpdateSetting(\"";
                        break;

                    default:
                        func = "javascript:window.BBAppUpdateSetting(\"";
                        break;
                }

                String script = func + this.script + "\");";
                readerView.loadUrl(script);
            }
        }

        UpdateSettingTask task = new UpdateSettingTask();
        task.script = encodeForJs(settingJson);
        readerView.post(task);
    }

    //---------------------------------------------------------
    // BinBにTokenKeyを渡す場合
    //---------------------------------------------------------
    @JavascriptInterface
    public void callbackGetTokenKey() {
        Log.i("BinB App ", "callbackGetTokenKey");

        readerView.post(new Runnable() {
            @Override
            public void run() {
                String contentId = readerView.contentId;

                // The token is created when the task runs, so it uses the contentId current at
                // that moment.
                String token = readerView.readerConfig.encode(contentId);

                String func = "";

                switch (readerView.getReaderMode()) {
                    case 0:
                        func = "javascript:window.BBAppGetTokenKey(\"";
                        break;

                    case 1:
                        func = "javascript:document.getElementById('binb').contentWindow.BBAppGetTokenKey(\"";
                        break;

                    default:
                        func = "javascript:window.BBAppGetTokenKey(\"";
                        break;
                }

                // The token from readerConfig.encode goes between the quotes as it is, without
                // passing through encodeForJs.
                String script = func + token + "\");";
                readerView.loadUrl(script);
            }
        });
    }

    //---------------------------------------------------------
    // BinB画像部分の優先ダウンロードを要求する場合
    //---------------------------------------------------------
    public class ImageRequest implements BookDownloader.ImageCallback {
        /**
         * view, script and src are filled by requestImageDownloadPriolityChange before the request
         * is handed to the downloader; matchKey reports src, and onMatched needs view to be set.
         */
        public ReaderView view = null;
        public String script = "";
        public String src = "";

        @Override
        public String matchKey() {
            return src;
        }

        @Override
        public void onMatched() {
            // Posted so that loadUrl runs on the view's thread, whichever thread calls onMatched.
            view.post(new Runnable() {
                @Override
                public void run() {
                    view.loadUrl(script);
                }
            });
        }
    }

    /**
     * Queues the image named in the message with readerView.downloader and arranges for the page's
     * callback to run when the downloader reports a match. Nothing happens when no downloader is
     * set, and a missing callback or src key drops the request.
     */
    @JavascriptInterface
    public void requestImageDownloadPriolityChange(String jsonText) {
        Log.i("BinB App ", "requestImageDownloadPriolityChange");

        if (readerView.downloader == null)
            return;

        try {
            JSONObject json = new JSONObject(jsonText);
            ImageRequest request = new ImageRequest();

            request.view = readerView;

            String script = "";
            switch (readerView.getReaderMode()) {
                case 0:
                    script += "javascript:window.";
                    // callback is inserted as a whole expression with only ';' appended, so it has
                    // to carry its own call parentheses: callback onImage() in mode 0 gives
                    // javascript:window.onImage();.
                    script += json.getString("callback");
                    script += ";";
                    break;

                case 1:
                    script += "javascript:document.getElementById('binb').contentWindow.";
                    script += json.getString("callback");
                    script += ";";
                    break;

                default:
                    script += "javascript:window.";
                    script += json.getString("callback");
                    script += ";";
                    break;
            }
            request.script = script;

            String src = json.getString("src");
            Log.i("BinB App ", "src=" + src);
            // Narrows src to its first slash-enclosed png or jpg name: /book/p001.jpg/data gives
            // /p001.jpg/. Without a match, for example a src ending in p001.jpg with no slash
            // after it, the full src is kept as the key.
            final String regex = "/[^/]+(.png|.jpg)/";

            final Pattern pattern = Pattern.compile(regex);
            final Matcher matcher = pattern.matcher(src);

            if (matcher.find()) {
                src = matcher.group();
                Log.i("BinB App ", "chgsrc=" + src);
            }

            request.src = src;

            // The same src is passed as the match key here and returned by matchKey.
            readerView.downloader.enqueueMatching(src, request);
        } catch (JSONException e) {
        }
    }

    //---------------------------------------------------------
    // 標準検索からの検索結果をBinBViewに渡す場合
    //---------------------------------------------------------
    @JavascriptInterface
    public void callbackFind(String jsonText) {
        Log.i("BinB App ", "callbackFind");

        if (readerView.listener == null)
            return;

        // Created before parsing, so a failed parse still posts a result with whatever fields were
        // already set.
        final FindResult result = new FindResult();

        try {
            JSONObject json = new JSONObject(jsonText);
            // The value of sts is not kept, but a missing sts throws, so start and end are never
            // read and the listener gets FindResult's defaults; if only end is missing, startIndex
            // is set and endIndex keeps its default.
            json.getInt("sts");
            result.startIndex = json.getInt("start");
            result.endIndex = json.getInt("end");
        } catch (JSONException e) {
        }

        readerView.post(new Runnable() {
            @Override
            public void run() {
                readerView.listener.onFindResult(result);
            }
        });
    }

    // 標準検索
    @JavascriptInterface
    public boolean setSearchText(String text, int flag) {
        // Only reflow content, as set by callbackOpenFinish from contentType 'reflow', accepts a
        // search; false is also returned when building the JSON fails, and true means the start
        // call was queued.
        if (!readerView.reflow)
                return false;

        try {
            JSONObject json = new JSONObject();
            json.put("text", text);
            // flag is passed through unchanged as searchDirection.
            json.put("searchDirection", flag);

            final class SetSearchTextTask implements Runnable {
                public String script = "";

                // 検索開始スクリプトを実行する
                @Override
                public void run() {
                    String func = "";

                    switch (readerView.getReaderMode()) {
                        case 0:
                            func = "javascript:window.BBAppStartFind(\"";
                            break;
                        case 1:
                            func = "javascript:document.getElementById('binb').contentWindow.BBAppStartFind(\"";
                            break;
                        default:
                            func = "javascript:window.BBAppStartFind(\"";
                            break;
                    }

                    String script = func + this.script + "\");";
                    readerView.loadUrl(script);
                }
            }

            SetSearchTextTask task = new SetSearchTextTask();

            task.script = encodeForJs(json.toString());

            readerView.post(task);
        } catch (JSONException e) {
            return false;
        }

        return true;
    }

    // 標準検索(前方/次方検索)
    @JavascriptInterface
    public boolean search(final int flag) {
        // Same reflow gate as setSearchText; flag is final so the posted task can capture it.
        if (!readerView.reflow)
                return false;

        readerView.post(new Runnable() {
            @Override
            public void run() {
                String script;
                // A negative flag steps back with BBAppPrevFind, while zero or any positive value
                // steps forward with BBAppNextFind, e.g. -1 back and 1 forward.
                String func = (flag < 0) ? "BBAppPrevFind" : "BBAppNextFind";

                switch (readerView.getReaderMode()) {
                    case 0:
                        script = "javascript:window." + func + "();";
                        break;

                    case 1:
                        script = "javascript:document.getElementById('binb').contentWindow." + func + "();";
                        break;

                    default:
                        script = "javascript:window." + func + "();";
                        break;
                }

                readerView.loadUrl(script);
            }
        });

        return true;
    }

    // 標準検索終了
    @JavascriptInterface
    public void finishSearch() {
        // There is no reflow check here, so the finish call is queued for any content.
        readerView.post(new Runnable() {
            @Override
            public void run() {
                String script;

                switch (readerView.getReaderMode()) {
                    case 0:
                        script = "javascript:window.BBAppFinishFind();";
                        break;

                    case 1:
                        script = "javascript:document.getElementById('binb').contentWindow.BBAppFinishFind();";
                        break;

                    default:
                        script = "javascript:window.BBAppFinishFind();";
                        break;
                }

                readerView.loadUrl(script);
            }
        });
    }

    //---------------------------------------------------------
    // 全メモの再描画を行う場合
    //---------------------------------------------------------
    @JavascriptInterface
    public void updateAllMemo(final List<Memo> memos) {
        Log.i("BinB App ", "updateAllMemo");

        // Like the callbacks, nothing is sent without a listener, even though the memos come from
        // the argument rather than from the listener.
        if (readerView.listener == null)
            return;

        readerView.post(new Runnable() {
            @Override
            public void run() {
                // The payload is built exactly as in callbackGetMemo, with a null list meaning no
                // items, but it is sent to BBAppGetMemoRedraw.
                List<Memo> list = memos;

                if (list == null)
                    list = new ArrayList<Memo>();

                JSONObject json = new JSONObject();

                try {
                    json.put("result", 1);
                    JSONArray items = new JSONArray();

                    for (int i = 0; i < list.size(); i++) {
                        Memo memo = list.get(i);
                        JSONObject item = new JSONObject();

                        item.put("ID", memo.annotationId);
                        item.put("Memo", memo.toJson().getJSONObject("Memo").toString());

                        items.put(item);
                    }

                    json.put("MaxCount", readerView.readerConfig.maxCount);
                    json.put("items", items);
                } catch (JSONException e) {
                }

                String payload = encodeForJs(json.toString());

                String func = "";

                switch (readerView.getReaderMode()) {
                    case 0:
                        func = "javascript:window.BBAppGetMemoRedraw(\"";
                        break;
                    case 1:
                        func = "javascript:document.getElementById('binb').contentWindow.BBAppGetMemoRedraw(\"";
                        break;
                    default:
                        func = "javascript:window.BBAppGetMemoRedraw(\"";
                        break;
                }

                String script = func + payload + "\");";
                readerView.loadUrl(script);
            }
        });
    }

}
