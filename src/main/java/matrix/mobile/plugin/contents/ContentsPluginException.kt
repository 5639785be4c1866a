/*
 * Wraps a plugin failure and resolves its status model and message from whichever sources are set.
 */
package matrix.mobile.plugin.contents

import matrix.mobile.view.core.CallbackStatus
import matrix.mobile.view.core.CallbackStatusModel

class ContentsPluginException(
    val callbackStatus: CallbackStatus? = null,
    val pluginError: ContentsPluginError? = null,
    message: String? = null
) : Exception(message) {

    /**
     * Callback status wins over plugin error; with neither set, UNKNOWN is used.
     */
    val statusModel: CallbackStatusModel
        get() = callbackStatus?.statusModel
            ?: pluginError?.statusModel
            ?: CallbackStatus.UNKNOWN.statusModel

    /**
     * The explicit message comes first, then the status text, then the error text.
     */
    fun errorMessage(): String =
        message
            ?: callbackStatus?.errorMsg
            ?: pluginError?.errorMsg
            ?: ""
}
