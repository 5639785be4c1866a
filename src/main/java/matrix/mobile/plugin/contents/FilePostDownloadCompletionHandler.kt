/*
 * Runs when the POST download flow ends. It does nothing on a null cause, which means normal
 * completion, and otherwise reports the cause as a FILE_POST_DOWNLOAD_ERROR for this channel
 * number, with its text in the message.
 */
package matrix.mobile.plugin.contents

import kotlinx.coroutines.flow.FlowCollector
import okhttp3.ResponseBody
import retrofit2.Response

internal class FilePostDownloadCompletionHandler(
  private val plugin: ContentsPlugin,
  private val channelSequence: Int
) : suspend (FlowCollector<Response<ResponseBody>>, Throwable?) -> Unit {

  override suspend fun invoke(collector: FlowCollector<Response<ResponseBody>>, e: Throwable?) {
    e?.let {
      plugin.handleExceptionForFileDownloadPost(
        channelSequence,
        ContentsPluginException(
          pluginError = ContentsPluginError.FILE_POST_DOWNLOAD_ERROR,
          message = String.format(
            ContentsPluginError.FILE_POST_DOWNLOAD_ERROR.errorMsg, e.toString()
          )
        )
      )
    }
  }
}
