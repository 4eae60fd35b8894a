package com.appsamurai.peltedor

/**
 * The media of a story: its kind, its address and the address its action opens, if any.
 */
data class StoryMedia(
    val type: StoryType,
    val url: String,
    val actionUrl: String?
)
