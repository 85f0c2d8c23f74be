package com.lorvirio.alarmmobile.bluetooth.common.util.json

import com.lorvirio.alarmmobile.bluetooth.common.logging.AlarmBluetoothLogger

/**
 * Converts JSON to Kotlin Class model
 * @constructor Create empty Json parser
 */
class JsonParser() {

    /**
     * Converts JSON data to Kotlin Class model
     *
     * @param T is the model class to convert to.
     * @property jsonData is the JSON data which needs to be converted to a particular Class type.
     * @property type is the Class Type used of Return Value.
     * @return is the JSON data in form of a Kotlin Class model.
     * It returns null if an error occurs.
     */
    fun <T> getModelFromJson(jsonData: String, type: Class<T>): T? {
        // Any exception from building the adapter or parsing (malformed JSON, a type mismatch) is
        // logged and turned into null. Moshi also returns null for a JSON null literal, so a null
        // result does not by itself mean failure.
        return try {
            // Converting Data to Individual model classes.
            MoshiWrapper.moshi.adapter<T>(type).fromJson(jsonData)
        } catch (exception: Exception) {
            // The exception is not rethrown; it is only logged at warning level with the target
            // class name.
            AlarmBluetoothLogger.w(
                exception,
                "An error has occurred while converting the JSON data to its respective Model class ${type.canonicalName}.\nStackTrace: $exception",
            )
            // Something fishy with the data that we have recieved.
            null
        }
    }

    /**
     * The inverse of getModelFromJson to convert Kotlin Class model to JSON.
     *
     * @param T is the model class to convert from.
     * @property model is the Kotlin Class model instance which needs to be converted to JSON data.
     * @property type is the Class Type of model.
     * @return is the data of Kotlin Class model in form of JSON data.
     * It returns null if an error occurs.
     */
    @Suppress("UNUSED")
    fun <T> toJson(model: T, type: Class<T>): String? {
        // As in getModelFromJson, any serialization exception becomes null instead of propagating.
        return try {
            // Converting the model class to JSON data.
            MoshiWrapper.moshi.adapter<T>(type).toJson(model)
        } catch (exception: Exception) {
            AlarmBluetoothLogger.w(exception, "There was an error in parsing the json data $exception")
            // The model could not be serialized.
            null
        }
    }
}
