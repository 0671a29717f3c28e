// Stand-in for Anko's background-task helpers (org.jetbrains.anko:anko-commons, not served here):
// only doAsync and AnkoAsyncContext, which the login flow uses.
package org.jetbrains.anko

import java.lang.ref.WeakReference
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

/**
 * What a background task gets as its receiver: a weak reference to the object that started it.
 */
class AnkoAsyncContext<T>(val weakRef: WeakReference<T>)

private val crashLogger = { throwable: Throwable -> throwable.printStackTrace() }

private val executor: ExecutorService = Executors.newCachedThreadPool { runnable ->
    Thread(runnable, "doAsync").apply { isDaemon = true }
}

/**
 * Runs [task] on a background thread. A Throwable thrown by the task goes to [exceptionHandler],
 * or is printed when there is none; it never reaches the caller or crashes the thread.
 */
fun <T> T.doAsync(
    exceptionHandler: ((Throwable) -> Unit)? = crashLogger,
    task: AnkoAsyncContext<T>.() -> Unit
): Future<Unit> {
    val context = AnkoAsyncContext(WeakReference(this))
    return executor.submit(Callable {
        try {
            context.task()
        } catch (thrown: Throwable) {
            // With a null handler this prints the trace, where Anko's doAsync drops the error
            // silently.
            if (exceptionHandler != null) exceptionHandler(thrown) else thrown.printStackTrace()
        }
    })
}
