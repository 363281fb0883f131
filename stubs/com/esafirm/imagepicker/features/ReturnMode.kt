// Stands in for the image picker's return mode (com.esafirm.imagepicker.features.ReturnMode).
package com.esafirm.imagepicker.features

/** ALL: the pick returns to the caller at once. */
enum class ReturnMode { ALL }
