package com.lorvirio.alarmmobile.barcode

import java.util.regex.Pattern

object BarcodeScanningHelpers {
    const val BARCODE_APP_ACTION = "com.lorvirio.alarmmobile.android.BARCODE"
    const val BARCODE_SCAN_TYPE_PARAMETER = "B.ScanType"
    const val BARCODE_SCAN_CODE_TYPE_PARAMETER = "B.ScanCodeType"
    const val BARCODE_PROMPT_TEXT_PARAMETER = "B.ScanDesc"
    const val BARCODE_FIELDNAME_URL_PARAMETER = "S.fieldName"
    const val BARCODE_EVENTNAME_URL_PARAMETER = "S.eventName"
    const val ACTION_URL_PARAMETER = "action"

    /**
     * Indicates if the url contains the barcode app action. Ensures barcode url action is suppported in our app
     *
     * @param url String representation of the url provided by scanner
     * @param action the action expected in the url
     * @return Whether or not the url containt the barcode app action
     */
    fun isBarcodeAppAction(url: String, action: String): Boolean {
        // A missing field yields null, which never equals the non-null action, so the result is
        // false.
        return action == getFieldByName(url, ACTION_URL_PARAMETER)
    }

    /**
     * Gets the given field from a url string.
     *
     * @param url string representation of the url
     * @param queryName string representation of the query name to be found. Appended by '=' followed by the query's value
     * @return string of the query's value or null if the query name does not exist in the url
     */
    fun getFieldByName(url: String?, queryName: String): String? {
        if (url.isNullOrEmpty()) {
            return null
        }
        // Split by param delimiter
        val params = url.split(";".toRegex())

        // Remove all trailing empty strings
        val paramList = if (params.isNotEmpty()) {
            // Walks backward to the last non-empty entry. For "a=1;b=2;;" the parts are [a=1, b=2,
            // "", ""] and two are kept. If every part is empty, nothing is kept.
            val listIterator = params.listIterator(params.size)
            var lastCharIndex = -1
            while (listIterator.hasPrevious()) {
                if (listIterator.previous().isNotEmpty()) {
                    lastCharIndex = listIterator.nextIndex()
                    break
                }
            }
            val paramsTriggerFiltered = ArrayList<String>()
            params.take(lastCharIndex + 1).run { paramsTriggerFiltered.addAll(this) }
            paramsTriggerFiltered
        } else {
            ArrayList()
        }

        for (param in paramList.toTypedArray()) {
            // Matching requires "name=", so "action" does not match "actionX=1". The first match
            // wins, and "action=" yields an empty string.
            if (param.startsWith(queryName + "=")) {
                // Remove queryName and = symbol
                return param.substring(queryName.length + 1)
            }
        }
        return null
    }

    /**
     * @return true if the string contains invalid characters, false otherwise.
     */
    fun isCorruptedString(input: String) = Pattern.compile("[^a-zA-Z0-9:\\-_]").matcher(input).find()
}
