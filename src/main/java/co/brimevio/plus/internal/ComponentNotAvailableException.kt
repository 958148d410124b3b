/*
 * An exception whose message names a component that is not available.
 */
package co.brimevio.plus.internal

class ComponentNotAvailableException(name: String) : Exception("Component $name is not available")
