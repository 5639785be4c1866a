/*
 * Stand-in for the hybrid WebView engine's helpers (matrix.mobile.utils), which are not available
 * here: only what ContentsPlugin calls.
 */
package matrix.mobile.utils

import android.content.Context
import android.util.Log
import android.widget.Toast
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Launches block on dispatcher; any failure of it or of its children goes to onError. */
fun CoroutineScope.launchSafety(
    dispatcher: CoroutineDispatcher = Dispatchers.Main,
    block: suspend CoroutineScope.() -> Unit,
    onError: (Throwable) -> Unit
): Job = launch(dispatcher + CoroutineExceptionHandler { _, e -> onError(e) }, block = block)

fun String.addPostfix(postfix: String) = if (endsWith(postfix)) this else this + postfix

object WLog {
    fun d(tag: String, msg: String) {
        Log.d(tag, msg)
    }

    fun d(msg: String) = d("WLog", msg)
}

object CommonUtils {
    /** Set by the engine's core when it starts. */
    lateinit var context: Context

    fun showToast(message: String) = Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
}
