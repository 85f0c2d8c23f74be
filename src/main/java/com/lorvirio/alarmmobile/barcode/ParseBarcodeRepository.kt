/*
 * Process-wide holder for the state of one barcode-parse request, so the result outlives a
 * subscriber that detaches. prepareForNewRequest starts a request, then requestSucceeded or
 * requestFailed store the outcome. The outcome is delivered at once if a subscriber is attached,
 * otherwise later through updateSubscriberUi. Delivery resets everything, so each result reaches a
 * subscriber only once.
 */
package com.lorvirio.alarmmobile.barcode

import com.lorvirio.alarmmobile.barcode.businessobjects.ParseBarcodeScanItem
import com.lorvirio.alarmmobile.barcode.businessobjects.ParseBarcodeScanType
import com.lorvirio.alarmmobile.barcode.businessobjects.ParsedBarcodeScanKey
import com.lorvirio.alarmmobile.barcode.response.ParseBarcodeScanResponse

object ParseBarcodeRepository {
  var isSendingRequest = false
    private set
  var parsedBarcode: String? = null
    private set
  var wasRequestSuccessful = false
    private set
  var scanType: ParseBarcodeScanType? = null
    private set
  var subscriber: ParseBarcodeRequestSubscriber? = null
    private set

  /**
   * The new subscriber is told directly, because resetRepo clears the old subscriber and result
   * before the new one is stored.
   */
  fun prepareForNewRequest(subscriber: ParseBarcodeRequestSubscriber, scanType: ParseBarcodeScanType) {
    subscriber.showRequestInProgress()

    resetRepo()
    this.subscriber = subscriber
    this.scanType = scanType
    isSendingRequest = true
  }

  fun resetRepo() {
    removeSubscriber()
    parsedBarcode = null
    wasRequestSuccessful = false
    isSendingRequest = false
    scanType = null
  }

  fun removeSubscriber() {
    subscriber = null
  }

  /**
   * With no subscriber attached, the result stays stored until updateSubscriberUi.
   */
  fun requestSucceeded(response: ParseBarcodeScanResponse) {
    isSendingRequest = false
    wasRequestSuccessful = true
    parsedBarcode = findValueForScanType(response.barcodeScanList)

    if (subscriber != null) {
      showRequestSucceeded()
    }
  }

  fun requestFailed() {
    isSendingRequest = false
    wasRequestSuccessful = false
    // Storing the marker keeps parsedBarcode non-empty, so updateSubscriberUi later sees a result
    // and sends it to showRequestFailed.
    parsedBarcode = INVALID_BARCODE_VALUE

    if (subscriber != null) {
      showRequestFailed()
    }
  }

  private fun showRequestSucceeded() {
    // A successful response with no matching key still ends here as an invalid barcode.
    if (parsedBarcode == INVALID_BARCODE_VALUE) {
      subscriber?.showInvalidBarcodeReceived()
    } else {
      subscriber?.showValidBarcodeReceived(parsedBarcode ?: "")
    }
    resetRepo()
  }

  private fun showRequestFailed() {
    subscriber?.showRequestFailed()
    resetRepo()
  }

  private fun showRequestInProgress() {
    subscriber?.showRequestInProgress()
  }

  private fun showBarcodeScanner() {
    subscriber?.showBarcodeScanner()
    resetRepo()
  }

  fun updateSubscriberUi(subscriber: ParseBarcodeRequestSubscriber) {
    this.subscriber = subscriber

    // A stored result wins over the in-progress state. An empty parsed value counts as no result,
    // so after success it falls through to showBarcodeScanner.
    if (parsedBarcode.isNullOrEmpty().not()) {
      if (wasRequestSuccessful) {
        showRequestSucceeded()
      } else {
        showRequestFailed()
      }
    } else if (isSendingRequest) {
      showRequestInProgress()
    } else {
      showBarcodeScanner()
    }
  }

  /**
   * For Camera scans the value stored under the ParsedBarcodeScanKey.MAC key
   * is used; otherwise the value under the ParsedBarcodeScanKey.Default key.
   * Falls back to INVALID_BARCODE_VALUE when no item matches.
   */
  private fun findValueForScanType(parsedBarcodeList: List<ParseBarcodeScanItem>): String {
    return when (scanType) {
      ParseBarcodeScanType.Camera -> parsedBarcodeList.firstOrNull { it.key == ParsedBarcodeScanKey.MAC }
      else -> parsedBarcodeList.firstOrNull { it.key == ParsedBarcodeScanKey.Default }
    }?.value ?: INVALID_BARCODE_VALUE
  }

  /**
   * Marker for no usable value; the @ keeps it apart from ordinary parsed values.
   */
  const val INVALID_BARCODE_VALUE = "@INVALID_BARCODE_VALUE"
}
