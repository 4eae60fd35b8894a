package com.appsamurai.peltedor

/**
 * One story of a group, with the media it shows.
 */
data class Story(
    val id: Int,
    val title: String,
    val media: StoryMedia
)
