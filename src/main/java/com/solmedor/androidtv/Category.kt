/*
 * Pairs a name and a list of channels with a mutable flag, mode.
 */
package com.solmedor.androidtv

data class Category(
    val name: String,
    var mode: Boolean,
    val lista: List<Channel>
)
