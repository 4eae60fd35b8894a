package com.appsamurai.peltedor

/**
 * A story group as the library hands it to its users.
 */
data class StoryGroup(
    val id: Int,
    val title: String,
    val stories: List<Story>
)
