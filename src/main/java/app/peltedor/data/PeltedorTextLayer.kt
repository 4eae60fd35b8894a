package app.peltedor.data

import android.graphics.Color
import kotlinx.android.parcel.Parcelize
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serialized under the fixed name "com.appsamurai.peltedor.data.PeltedorTextLayer" rather than this
 * package, so payloads carrying that type name still decode; unspecified fields default to white
 * text, transparent span color, zero rotation.
 */
@Serializable
@SerialName("com.appsamurai.peltedor.data.PeltedorTextLayer")
@Parcelize
internal data class PeltedorTextLayer(
    @SerialName("x") val x: Float,
    @SerialName("y") val y: Float,
    @SerialName("w") val w: Float,
    val text: String,
    @SerialName("text_font") val textFont: String = "Poppins-Regular",
    @SerialName("text_color") val textColor: LayerColor = LayerColor(color = Color.WHITE),
    @SerialName("text_size") val textSize: Int = 0,
    @SerialName("text_alignment") val textAlignment: Int = 1,
    @SerialName("text_span_color") val textSpanColor: LayerColor = LayerColor(color = Color.TRANSPARENT),
    val rotation:Float=0f
) : Layer()
