// Stand-in for the Facebook SDK's FacebookException.
package com.facebook

/**
 * Lacks the SDK's (format, args) constructor.
 */
open class FacebookException : RuntimeException {
    constructor() : super()
    constructor(message: String?) : super(message)
    constructor(message: String?, throwable: Throwable?) : super(message, throwable)
    constructor(throwable: Throwable?) : super(throwable)
}
