/*
 * Consumes download responses from a flow. Successful ones go to the plugin's post-processing, and
 * failures are reported against the given channel sequence. HTTP errors become
 * NETWORK_RESPONSE_ERROR, with the response code and message in the text.
 */
package matrix.mobile.plugin.contents

import kotlinx.coroutines.flow.FlowCollector
import matrix.mobile.view.core.CallbackStatus
import okhttp3.ResponseBody
import retrofit2.Response

internal class FilePostDownloadCollector(
    private val plugin: ContentsPlugin,
    private val fileDownload: ContentsPlugin.FileDownload,
    private val channelSequence: Int
) : FlowCollector<Response<ResponseBody>> {
    override suspend fun emit(value: Response<ResponseBody>) {
        try {
            if (value.isSuccessful) {
                // fileDownload.url must be non-null here; a null url throws, and the catch below
                // reports it.
                plugin.downloadAfterProcess(fileDownload.url!!, value, fileDownload, channelSequence)
            } else {
                plugin.handleExceptionForFileDownloadPost(
                    channelSequence,
                    ContentsPluginException(
                        callbackStatus = CallbackStatus.NETWORK_RESPONSE_ERROR,
                        message = "Network Error. code = ${value.code()}, message = ${value.message()}"
                    )
                )
            }
        } catch (e: Exception) {
            // Any exception, including one from downloadAfterProcess, is reported as UNKNOWN with
            // its string form.
            plugin.handleExceptionForFileDownloadPost(
                channelSequence,
                ContentsPluginException(
                    callbackStatus = CallbackStatus.UNKNOWN,
                    message = e.toString()
                )
            )
        }
    }
}
