/*
 * Holds one story's data plus mutable viewing state, and converts it into a Story whose media type
 * is picked from the integer type code.
 */
package app.peltedor.data

import android.os.Parcelable
import com.appsamurai.peltedor.Story
import com.appsamurai.peltedor.StoryMedia
import com.appsamurai.peltedor.StoryType
import kotlinx.android.parcel.Parcelize
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.appsamurai.peltedor.data.PeltedorItem")
@Parcelize
data class PeltedorItem(
    @SerialName("story_id") val storyId: Int,
    val media: PeltedorMediaItem,
    var duration: Long,
    val title: String,
    val order: Int,
    val type: Int
) : Parcelable {

    // Declared outside the constructor: serialized, but left out of equals and the parcel
    var currentTime: Long = 0
    var hasSeen: Boolean = false

    /**
     * Only order, title and the media URLs carry over; storyId, duration, currentTime and hasSeen
     * are dropped.
     */
    fun toStory(): Story = Story(
        order,
        title,
        StoryMedia(
            when (type) {
                // Code 1 gives Image, 2 gives Video, and any other value, such as 0 or 3, falls to
                // Unknown.
                1 -> StoryType.Image
                2 -> StoryType.Video
                else -> StoryType.Unknown
            },
            media.url,
            media.actionUrl
        )
    )
}
