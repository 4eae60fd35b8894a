package app.peltedor.data

import android.graphics.Color
import kotlinx.android.parcel.Parcelize
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Action button placed by percentages of the story size; the size factors count steps of the
 * button's dimension resources.
 */
@Serializable
@SerialName("com.appsamurai.peltedor.data.ButtonActionLayer")
@Parcelize
internal data class ButtonActionLayer(
    @SerialName("x_percent") val xPercent: Float,
    @SerialName("y_percent") val yPercent: Float,
    @SerialName("corner_radius_percent") val cornerRadiusPercent: Float = 0f,
    @SerialName("font_name") val fontName: String = "Poppins-Regular",
    @SerialName("text_color") val textColor: LayerColor = LayerColor(color = Color.WHITE),
    @SerialName("text_size_factor") val textSizeFactor: Int = 0,
    @SerialName("background_color") val backgroundColor: LayerColor = LayerColor(color = Color.BLACK),
    @SerialName("border_thickness_factor") val borderThicknessFactor: Int = 0,
    @SerialName("border_color") val borderColor: LayerColor = LayerColor(color = Color.TRANSPARENT),
    val rotation: Float = 0f,
    val text: String
) : Layer()
