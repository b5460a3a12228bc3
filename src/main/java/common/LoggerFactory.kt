/*
 * Creates a new LogHelper for the given tag on each call.
 */
package common

import app.core.LogHelper

object LoggerFactory {
    fun create(tag: String) = LogHelper(tag)
}
