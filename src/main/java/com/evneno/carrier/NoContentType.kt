/*
 * Gives every item a null content type, ignoring its value.
 */
package com.evneno.carrier

object NoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
