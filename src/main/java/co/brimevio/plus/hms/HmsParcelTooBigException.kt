/*
 * Subtype of ParcelTooBigException, so handlers of that type also catch it.
 */
package co.brimevio.plus.hms

import co.brimevio.plus.messaging.ParcelTooBigException

class HmsParcelTooBigException(message: String, cause: Throwable? = null) :
    ParcelTooBigException(message, cause)
