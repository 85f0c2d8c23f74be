/*
 * Base for requests that name an action: at construction it puts the subclass's action into the
 * post data under the key "Action".
 */
package com.lorvirio.alarmmobile.core.webservice.request

abstract class BaseActionRequest<T> @JvmOverloads constructor(suppressServerErrorMessage: Boolean = false) : BaseRequest<T>(suppressServerErrorMessage) {

    /**
     * The action for the service call
     */
    protected abstract val action: String

    init {
        // This runs before subclass initializers, so action must not depend on subclass state set
        // there.
        super.setPostData(ACTION_STRING, action)
    }

    companion object {
        private const val ACTION_STRING = "Action"
    }
}
