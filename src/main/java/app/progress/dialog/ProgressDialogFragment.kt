/*
 * Shows a non-cancelable dialog with a title and a message followed by a rounded-up percentage
 * taken from progress. The fields are read only in onCreateDialog, so they must be set before the
 * dialog is created.
 */
package app.progress.dialog

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import kotlin.math.ceil

/**
 * Progressタイプのダイアログ(パーセント表示付き)
 */
class ProgressDialogFragment : DialogFragment() {
    @JvmField
    var title: String = ""
    @JvmField
    var message: String = ""
    @JvmField
    var progress: Float = 0.0f
    @JvmField
    var alertDialog: AlertDialog? = null
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // プログレス値(Float)をパーセントに換算&端数切り上げ。
        val percent = ceil((progress * 100.0f).toDouble()).toString()
        alertDialog = activity?.run {
            AlertDialog.Builder(this)
                .setTitle(this@ProgressDialogFragment.title)
                .setMessage("$message $percent%")
                .setCancelable(false)
                .create()
        }

        return alertDialog!!
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
