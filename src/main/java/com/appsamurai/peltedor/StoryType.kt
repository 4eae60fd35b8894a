/*
 * The media kinds a StoryMedia can have: Image, Video or Unknown.
 */
package com.appsamurai.peltedor

enum class StoryType {
    Image,
    Video,
    Unknown
}
