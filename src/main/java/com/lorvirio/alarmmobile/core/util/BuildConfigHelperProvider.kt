/*
 * Supplies a BuildConfigHelper on request; implementations may return null.
 */
package com.lorvirio.alarmmobile.core.util

interface BuildConfigHelperProvider {
    fun provideBuildConfigHelper(): BuildConfigHelper?
}
