/*
 * Declares GET and POST download endpoints that substitute the whole relative path. Because
 * encoded is set, slashes in fullPath and the query values pass through without percent-encoding.
 */
package matrix.mobile.plugin.contents.retrofit

import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.QueryMap

interface ContentsRetrofitService {

    @GET("{fullPath}")
    suspend fun fileDownloadGet(
        @Path("fullPath", encoded = true) fullPath: String,
        @QueryMap(encoded = true) parameters: Map<String, String>
    ): Response<ResponseBody>

    @POST("{fullPath}")
    suspend fun fileDownloadPost(
        @Path("fullPath", encoded = true) fullPath: String,
        @Body body: String
    ): Response<ResponseBody>

}
