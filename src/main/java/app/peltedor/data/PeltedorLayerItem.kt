/*
 * Pairs a layer with its type string and gives the pair its own JSON serializer. Reading takes the
 * whole JSON object as a tree, looks at its "type" field, and sends the same object to one of four
 * concrete layer serializers. Writing goes the other way: it encodes the layer with its concrete
 * serializer and puts the type back into the resulting flat object. Both directions work only with
 * kotlinx JSON encoders and decoders.
 */
@file:Suppress("DEPRECATION_ERROR")

package app.peltedor.data

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize
import kotlinx.serialization.Decoder
import kotlinx.serialization.Encoder
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialDescriptor
import kotlinx.serialization.Serializable
import kotlinx.serialization.Serializer
import kotlinx.serialization.internal.SerialClassDescImpl
import kotlinx.serialization.json.JsonInput
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonOutput
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.content

@Serializable
@Parcelize
data class PeltedorLayerItem(
    val type: String,
    val peltedorLayer: Layer
) : Parcelable {

    // Picks the concrete layer serializer from the "type" field; yields null for non-JSON input or unknown types
    @Serializer(forClass = PeltedorLayerItem::class)
    companion object LayerItemSerializer : KSerializer<PeltedorLayerItem?> {
        /**
         * The two element names are only declared here; encoding and decoding bypass them and work
         * on a whole JSON object.
         */
        override val descriptor: SerialDescriptor =
            SerialClassDescImpl("com.appsamurai.peltedor.data.PeltedorLayerItem", null, 2).apply {
                addElement("type")
                addElement("peltedorLayer")
            }

        override fun deserialize(decoder: Decoder): PeltedorLayerItem? {
            // A non-JSON decoder gets null back before any input is read.
            val input = decoder as? JsonInput ?: return null
            // The element is read as a tree so its type can be inspected before a serializer is
            // chosen; an array or primitive here yields null.
            val element = input.decodeJson() as? JsonObject ?: return null
            // An object with no "type" key yields null instead of an exception.
            val layerType =
                element["type"]?.content
                    ?: return null

            // The chosen serializer parses the object's text again, type key included; for example
            // {"type":"text",...} goes to PeltedorTextLayer.
            val layer = when (layerType) {
                LayerType.Emoji.value -> {
                    input.json.parse(EmojiLayer.serializer(), element.toString())
                }
                LayerType.Text.value -> {
                    input.json.parse(PeltedorTextLayer.serializer(), element.toString())
                }
                LayerType.ButtonAction.value -> {
                    input.json.parse(ButtonActionLayer.serializer(), element.toString())
                }
                LayerType.SwipeAction.value -> {
                    input.json.parse(SwipeActionLayer.serializer(), element.toString())
                }
                else -> null
            }

            // A type string outside the four LayerType values, such as "video", leaves layer null,
            // so the item itself is null.
            return layer?.let {
                PeltedorLayerItem(
                    type = layerType,
                    peltedorLayer = layer
                )
            }
        }

        /**
         * The item must be non-null even though the type allows null, because value is
         * dereferenced with !! below.
         */
        override fun serialize(encoder: Encoder, value: PeltedorLayerItem?) {
            // This is a hard cast, so any encoder other than a JSON one throws here.
            val output = encoder as JsonOutput

            // The layer is written through its concrete serializer with the type field beside its
            // own fields, the flat object that deserialize reads.
            val layer = when (val peltedorLayer = value!!.peltedorLayer) {
                is EmojiLayer -> output.json.toJson(EmojiLayer.serializer(), peltedorLayer)
                is PeltedorTextLayer -> output.json.toJson(PeltedorTextLayer.serializer(), peltedorLayer)
                is ButtonActionLayer -> output.json.toJson(ButtonActionLayer.serializer(), peltedorLayer)
                is SwipeActionLayer -> output.json.toJson(SwipeActionLayer.serializer(), peltedorLayer)
                else -> output.json.toJson(Layer.serializer(), peltedorLayer)
            }

            // The type is added last, and map plus replaces any "type" key already present in the
            // layer's own JSON, so value.type always wins.
            output.encodeJson(JsonObject(layer.jsonObject.content + ("type" to JsonPrimitive(value.type))))
        }
    }
}
