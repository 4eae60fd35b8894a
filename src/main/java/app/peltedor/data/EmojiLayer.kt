package app.peltedor.data

import android.graphics.Color
import kotlinx.android.parcel.Parcelize
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Emoji reaction picker: the emojis offered, on a background of the given color.
 */
@Serializable
@SerialName("com.appsamurai.peltedor.data.EmojiLayer")
@Parcelize
internal data class EmojiLayer(
    @SerialName("background_color") val backgroundColor: LayerColor = LayerColor(color = Color.WHITE),
    val emojis: List<String>
) : Layer()
