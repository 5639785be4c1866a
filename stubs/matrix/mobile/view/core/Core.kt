/*
 * Stand-in for the hybrid WebView engine's core types (matrix.mobile.view.core), which are not
 * available here: only what ContentsPlugin calls.
 */
package matrix.mobile.view.core

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.webkit.WebView
import matrix.mobile.base.plugin.MatrixMobilePlugin
import matrix.mobile.config.WebViewEngineOptions
import matrix.mobile.utils.CommonUtils
import org.json.JSONArray
import org.json.JSONObject

data class CallbackStatusModel(val code: Int, val status: String)

enum class CallbackStatus(val code: Int, val errorMsg: String) {
    INVALID_PARAM(1001, "Invalid parameter"),
    INVALID_PARAM_TYPE(1002, "Invalid parameter type"),
    JSON_PARSING_FAILED(1003, "JSON parsing failed"),
    NO_PERMISSION(1004, "Permission denied"),
    NETWORK_RESPONSE_ERROR(1005, "Network response error"),
    EXCEPTION(1098, "Exception"),
    UNKNOWN(1099, "Unknown error");

    val statusModel get() = CallbackStatusModel(code, name)
}

/**
 * Hands each outcome of a call to whoever made it: a null status for success, with the payload
 * (null, a JSON array or object, or the error message).
 */
open class CallbackContext(private val receiver: (status: CallbackStatusModel?, payload: Any?) -> Unit) {
    fun success() = receiver(null, null)
    fun success(result: JSONArray) = receiver(null, result)
    fun success(result: JSONObject) = receiver(null, result)
    fun error(status: CallbackStatusModel, message: String) = receiver(status, message)
    fun error(status: CallbackStatus, message: String) = error(status.statusModel, message)
}

/** The engine's hold on its Activity and options; starts activities for a plug-in's result. */
open class CoreInterface(val activity: Activity, val engineOptions: WebViewEngineOptions) {
    init {
        CommonUtils.context = activity.applicationContext
    }

    open fun startActivityForResult(plugin: MatrixMobilePlugin, intent: Intent, requestCode: Int) =
        activity.startActivityForResult(intent, requestCode)
}

open class CoreWebView(context: Context) : WebView(context)

object PermissionHelper {
    fun hasPermission(plugin: MatrixMobilePlugin, permission: String) =
        plugin.pluginActivity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
}
