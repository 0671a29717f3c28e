/*
 * Single-method callback through which a finished TaskResult is handed to its receiver.
 */
package app.bribemex;

public interface ResultCallback {
    void onResult(TaskResult result);
}
