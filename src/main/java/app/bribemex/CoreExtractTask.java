/*
 * Runs ReaderView.installCore on a background thread, then notifies the callback on the UI thread.
 */
package app.bribemex;

import android.content.Context;
import android.os.AsyncTask;

public class CoreExtractTask extends AsyncTask<Void, Object, Object> {
    public ResultCallback callback;
    public final ResultCallback initialCallback;
    public final Context context;

    @Override
    public Object doInBackground(Void... voids) {
        ReaderView.installCore(this.context);
        return null;
    }

    @Override
    public void onPostExecute(Object result) {
        if (this.callback != null) {
            // Always reports code 0 with Success; installCore's return value is not passed on.
            this.callback.onResult(new TaskResult(0, DownloadStatus.Success, ""));
        }

    }

    public CoreExtractTask(ResultCallback initialCallback, Context context) {
        this.initialCallback = initialCallback;
        this.context = context;
        // callback starts equal to initialCallback but can be reassigned, e.g. to null to skip the
        // notification.
        this.callback = this.initialCallback;
    }
}
