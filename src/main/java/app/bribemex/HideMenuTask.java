/*
 * Runnable that tells the page in the bridge's reader view to hide its menu by loading a
 * javascript: URL that calls BBAppHideMenu.
 */
package app.bribemex;

public class HideMenuTask implements Runnable {
    public final ReaderBridge bridge;

    public HideMenuTask(ReaderBridge readerBridge) {
        bridge = readerBridge;
    }

    @Override
    public void run() {
        String script = "";

        // Mode 1 calls the function in an embedded frame's window; mode 0 and any other value call
        // it on the top window.
        switch (bridge.readerView.getReaderMode()) {
            case 0:
                script = "javascript:window.BBAppHideMenu();";
                break;
            case 1:
                script = "javascript:document.getElementById('binb').contentWindow.BBAppHideMenu();";
                break;
            default:
                script = "javascript:window.BBAppHideMenu();";
                break;
        }

        bridge.readerView.loadUrl(script);
    }
}
