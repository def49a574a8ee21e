/*
 * Error kinds passed to showNotActivated when loading a playlist fails.
 */
package com.example.karma

enum class ErrorState { TRIAL_EXPIRED, INVALID_LIST }
