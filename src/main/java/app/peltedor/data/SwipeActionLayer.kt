package app.peltedor.data

import android.graphics.Color
import kotlinx.android.parcel.Parcelize
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Swipe-up action shown in the story footer.
 */
@Serializable
@SerialName("com.appsamurai.peltedor.data.SwipeActionLayer")
@Parcelize
internal data class SwipeActionLayer(
    val font: String = "Poppins-Regular",
    @SerialName("text_color") val textColor: LayerColor = LayerColor(color = Color.WHITE),
    val text: String
) : Layer()
