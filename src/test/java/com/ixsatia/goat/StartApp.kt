/*
 * Runs the app's launch path once and prints the text description of the screen it ends on.
 */
package com.ixsatia.goat

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Starts the app under Robolectric and prints the screen it reaches (README: the start command). */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() = println(AppHost.describe(AppHost.launch()))
}
