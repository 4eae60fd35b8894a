package app.peltedor.data

import android.os.Parcelable
import com.appsamurai.peltedor.StoryGroup
import kotlinx.android.parcel.Parcelize
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serialized under the fully qualified class name, so renaming or moving this class keeps the
 * stored form readable.
 */
@Serializable
@SerialName("com.appsamurai.peltedor.data.PeltedorGroupItem")
@Parcelize
data class PeltedorGroupItem(
    @SerialName("group_id") val groupId: Int,
    val title: String,
    @SerialName("media_host") val mediaHost: String,
    @SerialName("icon_image_url") val iconImageUrl: String,
    val order: Int,
    val stories: List<PeltedorItem>,
    val pinned: Boolean = false
) : Parcelable {

    // Declared outside the constructor: serialized, but left out of equals and the parcel
    var hasSeen: Boolean = false

    // Index of the first story not yet seen, or 0 when every story has been seen
    fun getSeenCount(): Int = stories.indexOfFirst { !it.hasSeen }.coerceAtLeast(0)

    /**
     * The group order becomes the story group's id; group_id and pinned are not carried over.
     */
    fun toStoryGroup(): StoryGroup = StoryGroup(
        order,
        title,
        stories.map { it.toStory() }
    )

    /**
     * Empty companion, kept so extensions can be declared on PeltedorGroupItem.Companion.
     */
    companion object
}
