/*
 * Builds a request with no body for abbreviated site retrieval. It serializes itself through a
 * container-resolved transaction stream, and only passes a matching response type on to the base
 * send.
 */
package com.pelrarel.ignition.http.request

import com.dorderix.container.Container
import com.dorderix.stream.contract.ITransactionStream
import com.pelrarel.ignition.http.response.AbbreviatedSiteRetrievalResponse
import com.pelrarel.ignition.http.response.HttpResponse

class AbbreviatedSiteRetrievalRequest(requestId: String, companyId: String, phoneNumber: String, driverId: String, vehicleSID: Long) : HttpRequest(requestId, companyId, phoneNumber, driverId, vehicleSID, RECORD_TYPE, API_VERSION), IRequest {

    override fun bodyToString(): String = ""

    override fun bodyToBytes(): ByteArray {
        // The non-null assertion throws if the container cannot supply a stream.
        val stream = Container.getInstance().resolve(ITransactionStream::class.java, true)!!
        stream.appendClass(this)
        return stream.toByteArray()
    }

    override fun readBodyContent(contents: ITransactionStream) {
        // No data in the request
    }

    override fun send(httpResponse: HttpResponse): Boolean {
        return when (httpResponse) {
            is AbbreviatedSiteRetrievalResponse -> {
                super.send(httpResponse)
            }
            else -> {
                // Any other response type is refused here and never reaches the base class.
                false
            }
        }
    }

    companion object {

        // Record type and API version of the request.
        const val RECORD_TYPE = 218
        const val API_VERSION = 1
    }
}
