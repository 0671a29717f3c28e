package app.bribemex;

public class MemoScriptRunnable implements Runnable {
    public String memoText;
    public final ReaderBridge owner;

    public MemoScriptRunnable(ReaderBridge bridge) {
        this.owner = bridge;
        this.memoText = "";
    }

    @Override // java.lang.Runnable
    public void run() {
        String format;
        int readerMode = this.owner.reader_.getReaderMode();
        String prefix = "javascript:window.BBAppMoveMemo(\"";
        // Reader mode 1 hosts the viewer inside the 'binb' iframe.
        if (readerMode == 1) {
            prefix = "javascript:document.getElementById('binb').contentWindow.BBAppMoveMemo(\"";
        }
        format = prefix + toJsStringContent(this.memoText) + "\");";
        this.owner.reader_.loadUrl(format);
    }

    private static String toJsStringContent(String text) {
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
