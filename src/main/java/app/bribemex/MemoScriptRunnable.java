/*
 * Asks the reader page to move a memo: run builds a javascript: URL that calls BBAppMoveMemo with
 * memoJson as its string argument and loads it in the bridge's reader view, so memoJson must be
 * set before the runnable runs.
 */
package app.bribemex;

public class MemoScriptRunnable implements Runnable {
    public String memoJson;
    public final ReaderBridge bridge;

    public MemoScriptRunnable(ReaderBridge bridge) {
        this.bridge = bridge;
        this.memoJson = "";
    }

    @Override // java.lang.Runnable
    public void run() {
        String script;
        int readerMode = this.bridge.readerView.getReaderMode();
        String prefix = "javascript:window.BBAppMoveMemo(\"";
        // Reader mode 1 hosts the viewer inside the 'binb' iframe.
        if (readerMode == 1) {
            prefix = "javascript:document.getElementById('binb').contentWindow.BBAppMoveMemo(\"";
        }
        script = prefix + toJsStringContent(this.memoJson) + "\");";
        this.bridge.readerView.loadUrl(script);
    }

    private static String toJsStringContent(String text) {
        // A null memo gives an empty string argument.
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (Character.isLetterOrDigit(c) || c == ' ') {
                sb.append(c);
            } else {
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }
}
