/*
 * Runs when the GET download flow ends. A null cause means normal completion and does nothing; any
 * other cause is wrapped as a FILE_GET_DOWNLOAD_ERROR and reported.
 */
package matrix.mobile.plugin.contents

import kotlinx.coroutines.flow.FlowCollector
import okhttp3.ResponseBody
import retrofit2.Response

internal class FileGetDownloadCompletionHandler(
  private val plugin: ContentsPlugin,
  private val fileDownload: ContentsPlugin.FileDownload,
  private val channelSequence: Int
) : suspend (FlowCollector<Response<ResponseBody>>, Throwable?) -> Unit {

  override suspend fun invoke(collector: FlowCollector<Response<ResponseBody>>, e: Throwable?) {
    // Upstream errors already handled by the earlier catch in the chain arrive here as null.
    e?.let {
      plugin.handleExceptionForFileDownloadGet(
        fileDownload.progress,
        channelSequence,
        ContentsPluginException(
          pluginError = ContentsPluginError.FILE_GET_DOWNLOAD_ERROR,
          message = String.format(
            ContentsPluginError.FILE_GET_DOWNLOAD_ERROR.errorMsg, e.toString()
          )
        )
      )
    }
  }
}
