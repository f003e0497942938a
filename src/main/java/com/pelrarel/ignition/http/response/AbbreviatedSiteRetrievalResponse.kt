package com.pelrarel.ignition.http.response

import com.google.gson.GsonBuilder
import com.google.gson.JsonSyntaxException
import com.dorderix.container.Container
import com.dorderix.container.Logger
import com.dorderix.stream.contract.ITransactionStream
import com.pelrarel.ignition.application.trip.entity.Site
import com.pelrarel.ignition.application.trip.gson.SiteJsonAdapter

/**
 * Open so it can be subclassed; the body is only read, never serialized back, which is why both
 * body writers return empty or null.
 */
open class AbbreviatedSiteRetrievalResponse : HttpResponse() {

    private var mAbbreviatedSiteRetrievalResponseData: SiteRetrievalResponseData? = null

    override fun bodyToString(): String {
        return ""
    }

    override fun bodyToBytes(): ByteArray? {
        return null
    }

    override fun readBodyContent(contents: ITransactionStream) {
        contents.readClass(this)
    }

    override fun fromBytes(responseBytes: ByteArray) {
        try {
            val stream = Container.getInstance().resolve(ITransactionStream::class.java, true)!!
            stream.appendBytes(responseBytes)
            // The leading size short is consumed only to reach the JSON string; its value is not
            // checked.
            stream.readShort() // response size

            // read in serialized site retrieval response data
            val siteTripCompletionResponseJson = stream.readString()

            // Logs the full JSON payload at debug level, so large site lists produce large log
            // entries.
            Logger.get().d(TAG, "fromBytes(): json response: $siteTripCompletionResponseJson")

            // deserialize the response json to objects
            mAbbreviatedSiteRetrievalResponseData = deserializeData(siteTripCompletionResponseJson)

            // Status comes from the parsed payload; when parsing yields null, status 13 is
            // reported instead.
            responseStatus = if (mAbbreviatedSiteRetrievalResponseData != null) {
                mAbbreviatedSiteRetrievalResponseData!!.status.toInt()
            } else {
                // 13 is the status used when the response data could not be deserialized.
                HttpResponse.STATUS_PARSE_EXCEPTION
            }
        } catch (e: OutOfMemoryError) {
            // just trap the OOM error
            Logger.get().e(TAG, "fromBytes(): OutOfMemoryError: " + e.message, e)
        }
    }

    /**
     * Deserialize the site data from json
     *
     * @param jsonData the site data in serialized json format
     *
     * @return the deserialized response data, or null on a json syntax error.
     */
    fun deserializeData(jsonData: String?): SiteRetrievalResponseData? {
        var data: SiteRetrievalResponseData? = null
        try {
            // Create the builder
            val gsonBuilder = GsonBuilder()

            // Add adapters that will customize the parsing of some data at a very low level
            gsonBuilder.registerTypeAdapter(Site::class.java, SiteJsonAdapter())

            // Create the parser from the builder
            val gson = gsonBuilder.create()

            // Parse the data.
            val json = jsonData
            // Gson returns null for null or empty input, and this method then returns null as it
            // does for a syntax error.
            data = gson.fromJson(json, SiteRetrievalResponseData::class.java)
        } catch (ex: JsonSyntaxException) {
            // Only JsonSyntaxException is handled; other Gson failures propagate to fromBytes and
            // beyond.
            Logger.get().e(TAG, "deserializeData(): Json syntax error: ", ex)

            // Report a parsing exception
            data = null
        }
        return data
    }

    /**
     * Gets the abbreviated sites data included in the response.
     *
     * @return The abbreviated sites data included in the response.
     */
    fun getAbbreviatedSiteRetrievalResponseData(): SiteRetrievalResponseData? {
        return mAbbreviatedSiteRetrievalResponseData
    }

    companion object {
        private val TAG = AbbreviatedSiteRetrievalResponse::class.java.simpleName
    }
}
