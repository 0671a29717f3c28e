/*
 * A WorkManager Worker: doWork runs on a background thread that WorkManager provides, writes one
 * debug log line and returns success. Because it reports success, WorkManager does not retry the
 * work.
 */
package jp.co.brivalor.bookshelf.work

import android.content.Context
import android.util.Log
import androidx.work.Worker
import androidx.work.WorkerParameters

/**
 * Short job enqueued for each push message (MyFirebaseMessagingService). It has no input or
 * output and only logs that it ran.
 */
class MyWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        Log.d(TAG, "Performing short task for a push message.")
        return Result.success()
    }

    companion object {
        private const val TAG = "MyWorker"
    }
}
