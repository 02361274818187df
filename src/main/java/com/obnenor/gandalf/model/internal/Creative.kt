/*
 * Base for creatives. Every subclass exposes a non-null attribute map.
 */
package com.obnenor.gandalf.model.internal

abstract class Creative {
    abstract val attributes: Map<String, Any>
}
