package matrix.mobile.plugin.contents

import java.net.URL
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.onCompletion
import matrix.mobile.utils.WLog

internal class FileGetDownloadAction(
  private val encodedUrl: String,
  private val fileDownload: ContentsPlugin.FileDownload,
  private val plugin: ContentsPlugin,
  private val paramMap: HashMap<String, String>,
  private val channelSequence: Int
) {

  suspend fun execute() {
    val url = URL(encodedUrl)

    // Each pair splits at its first '=' only, and a bare name gets an empty value. Later
    // duplicates overwrite earlier ones, and values stay undecoded. For example, "a=1&b=x==&c"
    // adds a→1, b→x== and c→"".
    url.query?.split("&")?.forEach {
      val nameAndValue = it.split("=", limit = 2)
      paramMap[nameAndValue[0]] = nameAndValue.getOrElse(1) { "" }
    }

    // Absolute download URLs are used without their query; otherwise only the path is requested
    var requestUrl = fileDownload.url
    requestUrl = if (requestUrl != null && requestUrl!!.startsWith("http")) {
      if (url.query.isNullOrEmpty()) requestUrl else requestUrl!!.removeSuffix(url.query)
        .removeSuffix("?")
    } else {
      url.path
    }

    WLog.d(ContentsPlugin.TAG, "fileGetDownload requestUrl = $requestUrl")
    WLog.d(ContentsPlugin.TAG, "fileGetDownload path = ${url.path}")
    WLog.d(ContentsPlugin.TAG, "fileGetDownload queryParam = ${url.query}")

    // catch comes before onCompletion, so an upstream error is reported once.
    plugin.retrofitModule.fileDownloadGet(requestUrl!!, paramMap).catch(
      FileGetDownloadCatchHandler(plugin, fileDownload, channelSequence)
    ).onCompletion(
      FileGetDownloadCompletionHandler(plugin, fileDownload, channelSequence)
    ).collect(
      FileGetDownloadCollector(plugin, requestUrl!!, fileDownload, channelSequence)
    )
  }
}
