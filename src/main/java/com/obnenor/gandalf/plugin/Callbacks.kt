/*
 * Interfaces that the engine side implements to hear of config loads, feature updates and LTO
 * changes. LTO data arrives as JSON strings.
 */
package com.obnenor.gandalf.plugin

/**
 * Implemented by the engine's side.
 */
interface OnConfigLoadedCallback {
    fun onLoaded()
}

interface OnFeaturesUpdateCallback {
    fun onUpdate()
}

/**
 * Gets the active offers as a JSON array of GDFLtoInfo.
 */
interface OnLtoUpdateCallback {
    fun onUpdate(offersJson: String)
}

/**
 * Gets the completed offer as a JSON GDFLtoInfo.
 */
interface OnLtoCompleteCallback {
    fun onComplete(offerJson: String)
}
