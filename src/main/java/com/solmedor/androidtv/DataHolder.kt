/*
 * A process-wide singleton holding the channel, movie and series lists plus the current list-type
 * tag.
 */
package com.solmedor.androidtv

object DataHolder {
    var channelList: List<Channel> = listOf()
    var movieList: List<Channel> = listOf()
    var seriesList: List<Channel> = listOf()

    var currentListType: String = ""
}
