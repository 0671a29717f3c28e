/*
 * Runnable that moves the reader page to a rate by loading a javascript: URL into the ReaderView;
 * ScriptBridge posts it to the view rather than running it directly.
 */
package app.bribemex;

import app.util.StringHelper;

public class RateScriptTask implements Runnable {
    public final ReaderBridge bridge;
    public String argument;

    public RateScriptTask(ReaderBridge bridge) {
        this.bridge = bridge;
        this.argument = "";
    }

    @Override
    public void run() {
        String prefix;
        // Mode 1 reaches the script inside the frame with id binb; mode 0 and any other value call
        // the top window.
        switch (this.bridge.readerView.getReaderMode()) {
            case 0:
            default:
                prefix = "javascript:window.BBAppMoveRate(\"";
                break;
            case 1:
                prefix = "javascript:document.getElementById('binb').contentWindow.BBAppMoveRate(\"";
                break;
        }
        String jsLine = StringHelper.appendTwoAndBuild(new StringBuilder().append(prefix), this.argument, "\");");
        this.bridge.readerView.loadUrl(jsLine);
    }
}
