package com.jaltatec.wasel.utils

/**
 * A LiveData value that is meant to be handled once (see EventObserver).
 */
open class Event<out T>(private val content: T) {

    var hasBeenHandled = false
        private set

    /**
     * The first call returns the content and later calls return null, so only one handler acts on
     * it.
     */
    fun getContentIfNotHandled(): T? {
        return if (hasBeenHandled) {
            null
        } else {
            hasBeenHandled = true
            content
        }
    }
}
