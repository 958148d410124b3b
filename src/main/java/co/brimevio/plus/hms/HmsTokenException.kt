/*
 * Exception type for HMS token failures, with an optional cause.
 */
package co.brimevio.plus.hms

class HmsTokenException(message: String, cause: Throwable? = null) :
    Exception(message, cause)
