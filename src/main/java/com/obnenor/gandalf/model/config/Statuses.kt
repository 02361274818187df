/*
 * User statuses. Their names must match the Campaign*Status constants they are compared with.
 */
package com.obnenor.gandalf.model.config

enum class SubscriptionState { ACTIVE, INACTIVE }

enum class InAppStatus { NEVER_PURCHASED, PURCHASED }

enum class AuthorizationStatus { UNKNOWN, AUTHORIZED, NOT_AUTHORIZED }
