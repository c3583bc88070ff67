/*
 * Holds one channel's text fields, such as its name, URI, request headers and DRM settings, and
 * implements Serializable so instances can go through Java serialization.
 */
package com.solmedor.androidtv

import java.io.Serializable

/**
 * Only the DRM fields, badgeType and temporada have defaults: empty strings, null and an empty
 * list, and temporada can nest further Channel entries.
 */
data class Channel(
    val tipo: String,
    val ico: String,
    val iconoHorizontal: String,
    val iconpng: String,
    val info: String,
    val descripcion: String,
    val name: String,
    val uri: String,
    val referer: String,
    val user_agent: String,
    val origin: String,
    val web: String,
    val cookie: String,
    val agente: String,
    val headers: String,
    val check: String,
    val cdn_url: String,
    val check2: String,
    // DRM
    val drm_scheme: String = "",
    val drm_license_url: String = "",
    val badgeType: String? = null,
    val prot: String = "",
    val temporada: List<Channel> = emptyList()
) : Serializable
