/*
 * An immutable episode record whose DRM fields default to empty strings.
 */
package com.solmedor.androidtv

data class Episode(
    val name: String,
    val ico: String,
    val uri: String,
    val drm_scheme: String = "",
    val drm_license_url: String = ""
)
