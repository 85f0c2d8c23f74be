/*
 * Turns web-service callbacks into ParseBarcodeRepository calls. Each call is posted to the given
 * Handler, so the repository's state changes on that handler's thread.
 */
package com.lorvirio.alarmmobile.barcode

import android.os.Handler
import com.lorvirio.alarmmobile.barcode.response.ParseBarcodeScanResponse
import com.lorvirio.alarmmobile.core.webservice.request.RequestListener

class ParseBarcodeScanRequestListener(private val handler: Handler): RequestListener<ParseBarcodeScanResponse> {
  override fun notifyHttpRequestFailed(throwable: Throwable) {
    handler.post { ParseBarcodeRepository.requestFailed() }
  }

  override fun notifyHttpRequestComplete(response: ParseBarcodeScanResponse?) {
    // A null response is treated the same as a failed request.
    handler.post { if (response != null) ParseBarcodeRepository.requestSucceeded(response) else ParseBarcodeRepository.requestFailed() }
  }

  override fun notifyOutageReported(outageMessage: String?) {
    // do nothing
  }
}
