package jp.co.brivalor.bookshelf.firebase

import android.util.Log
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import jp.co.brivalor.bookshelf.work.MyWorker

/**
FirebaseMessageService
メッセージを受け取った場合の処理
 */
class MyFirebaseMessagingService: FirebaseMessagingService() {
    /**
     * The refreshed token is only logged. It is not stored or sent anywhere here.
     */
    override fun onNewToken(token: String) {
        Log.d(TAG, "Refreshed token: $token")
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // Check if message contains a data payload.
        Log.d(TAG, "From: ${remoteMessage.from}")

        if (remoteMessage.data.isNotEmpty()) {
            Log.d(TAG, "Message data payload: " + remoteMessage.data)

            // Every message with data enqueues a new one-time MyWorker request. Nothing merges
            // requests, so two messages give two runs.
            val shortLoadRequest = OneTimeWorkRequest.Builder(MyWorker::class.java).build()
            WorkManager.getInstance(this).beginWith(shortLoadRequest).enqueue()

        }

        // Check if message contains a notification payload.
        remoteMessage.notification?.let {
            // The notification body is only logged. No notification is built here.
            Log.d(TAG, "Message Notification Body: ${it.body}")
        }
    }
    companion object {
        private const val TAG = "MyFirebaseMsgService"
    }
}
