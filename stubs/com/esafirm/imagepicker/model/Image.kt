// Stands in for the image picker's picked image (com.esafirm.imagepicker.model.Image).
package com.esafirm.imagepicker.model

/** A picked image, as a readable file path. */
class Image(val path: String)
