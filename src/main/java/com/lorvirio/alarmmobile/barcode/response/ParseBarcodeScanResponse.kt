/*
 * Holds the parsed barcode scan items; the list starts empty and can be replaced.
 */
package com.lorvirio.alarmmobile.barcode.response

import com.lorvirio.alarmmobile.barcode.businessobjects.ParseBarcodeScanItem

class ParseBarcodeScanResponse(var barcodeScanList : ArrayList<ParseBarcodeScanItem> = arrayListOf())
