@file:JvmName("AIPhotoKt")

package com.ai.photoeditor

import com.ai.photoeditor.utils.Prefs

/**
 * Caches AIPhoto.prefs on first read; reading before AIPhoto.onCreate throws.
 */
private val prefsDelegate = lazy { AIPhoto.prefs }

val prefs: Prefs
    get() = prefsDelegate.value
