package com.obnenor.gandalf.network

/**
 * The SDK's server, by its base URL.
 */
class Environment(val url: String)
