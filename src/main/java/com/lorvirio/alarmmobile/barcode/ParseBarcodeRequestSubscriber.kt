/*
 * Callbacks that ParseBarcodeRepository uses to show a request's state on its attached UI.
 */
package com.lorvirio.alarmmobile.barcode

interface ParseBarcodeRequestSubscriber {
  fun showRequestInProgress()
  fun showValidBarcodeReceived(parsedBarcode: String)
  fun showInvalidBarcodeReceived()
  fun showRequestFailed()
  fun showBarcodeScanner()
}
