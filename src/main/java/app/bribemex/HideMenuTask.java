package app.bribemex;

/**
 * This must run on the view's thread, since it calls loadUrl. The reader mode is read when it
 * runs, not when it is created.
 */
public class HideMenuTask implements Runnable {
    public final ReaderBridge reader_;

    public HideMenuTask(ReaderBridge reader) {
        reader_ = reader;
    }

    @Override
    public void run() {
        String func = "";

        switch (reader_.reader_.getReaderMode()) {
            case 0:
                func = "javascript:window.BBAppHideMenu();";
                break;
            case 1:
                func = "javascript:document.getElementById('binb').contentWindow.BBAppHideMenu();";
                break;
            default:
                func = "javascript:window.BBAppHideMenu();";
                break;
        }

        reader_.reader_.loadUrl(func);
    }
}
