/*
 * Holds one media entry: a required url, plus an optional action URL, list of layer items, html
 * and data list, and it can be passed as a Parcelable. A hand-written serializer follows the shape
 * the serialization plugin generates. One descriptor fixes five element indices, and serialize,
 * childSerializers and deserialize all rely on that order. Layers go through PeltedorLayerItem's
 * nullable serializer, so an entry of unknown type becomes a null slot in the list instead of
 * failing the whole item. Deserialization fails only when url is absent; every other field falls
 * back to null.
 */
@file:Suppress("DEPRECATION_ERROR")

package app.peltedor.data

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize
import kotlinx.serialization.CompositeDecoder
import kotlinx.serialization.Decoder
import kotlinx.serialization.Encoder
import kotlinx.serialization.KSerializer
import kotlinx.serialization.MissingFieldException
import kotlinx.serialization.SerialDescriptor
import kotlinx.serialization.Serializable
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.internal.ArrayListSerializer
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.SerialClassDescImpl
import kotlinx.serialization.internal.StringSerializer
import kotlinx.serialization.internal.makeNullable

/**
 * Binds the class to MediaItemSerializer instead of a plugin-generated serializer.
 */
@Serializable(with = PeltedorMediaItem.MediaItemSerializer::class)
@Parcelize
data class PeltedorMediaItem(
    val url: String,
    val actionUrl: String? = null,
    val layers: List<PeltedorLayerItem?>? = null,
    val html: String? = null,
    val data: List<PeltedorDataItem>? = null
) : Parcelable {

    // The layer item serializer may yield null, so it is wrapped as nullable for the list elements
    @Suppress("UNCHECKED_CAST")
    object MediaItemSerializer : GeneratedSerializer<PeltedorMediaItem> {
        /**
         * Index order here (url=0 through data=4) is the order every method below uses. The true
         * flag marks elements 1 to 4 optional, so url is the only required one. The JSON key for
         * actionUrl is "action_url".
         */
        override val descriptor: SerialDescriptor =
            SerialClassDescImpl("com.appsamurai.peltedor.data.PeltedorMediaItem", this, 5).apply {
                addElement("url")
                addElement("action_url", true)
                addElement("layers", true)
                addElement("html", true)
                addElement("data", true)
            }

        override fun serialize(encoder: Encoder, value: PeltedorMediaItem) {
            val output = encoder.beginStructure(descriptor)
            // Url has no default, so it is always written.
            output.encodeStringElement(descriptor, 0, value.url)

            // Null is the constructor default, so a null value is skipped unless the encoder asks
            // for defaults to be written.
            if (value.actionUrl != null || output.shouldEncodeElementDefault(descriptor, 1)) {
                output.encodeNullableSerializableElement(
                    descriptor, 1,
                    StringSerializer, value.actionUrl
                )
            }

            // Null entries in the list are written as JSON null by the nullable wrapper; non-null
            // entries go through LayerItemSerializer.serialize.
            if (value.layers != null || output.shouldEncodeElementDefault(descriptor, 2)) {
                output.encodeNullableSerializableElement(
                    descriptor, 2,
                    ArrayListSerializer(makeNullable(PeltedorLayerItem.LayerItemSerializer as KSerializer<PeltedorLayerItem>)), value.layers
                )
            }

            if (value.html != null || output.shouldEncodeElementDefault(descriptor, 3)) {
                output.encodeNullableSerializableElement(
                    descriptor, 3,
                    StringSerializer, value.html
                )
            }

            // PeltedorDataItem elements are not wrapped as nullable, which matches the list's
            // element type.
            if (value.data != null || output.shouldEncodeElementDefault(descriptor, 4)) {
                output.encodeNullableSerializableElement(
                    descriptor, 4,
                    ArrayListSerializer(PeltedorDataItem.serializer()), value.data
                )
            }

            output.endStructure(descriptor)
        }

        /**
         * The array must follow the descriptor's index order, and each serializer must match the
         * one used for that index in serialize and deserialize.
         */
        override fun childSerializers(): Array<KSerializer<*>> {
            return arrayOf(
                StringSerializer, makeNullable(StringSerializer),
                makeNullable(ArrayListSerializer(makeNullable(PeltedorLayerItem.LayerItemSerializer as KSerializer<PeltedorLayerItem>))),
                makeNullable(StringSerializer),
                makeNullable(ArrayListSerializer(PeltedorDataItem.serializer())))
        }

        override fun deserialize(decoder: Decoder): PeltedorMediaItem {
            val input = decoder.beginStructure(descriptor)
            // Bit i is set once element i has been read; for example, reading url then html gives
            // 0b1001 = 9.
            var bitMask = 0
            var _url: String? = null
            var _actionUrl: String? = null
            var _layers: List<PeltedorLayerItem?>? = null
            var _html: String? = null
            var _data: List<PeltedorDataItem>? = null
            // In sequential mode the decoder promises every element in index order, so each one is
            // read once without the index loop.
            if (input.decodeSequentially()) {
                _url = input.decodeStringElement(descriptor, 0)
                _actionUrl = input.decodeNullableSerializableElement(descriptor, 1, makeNullable(StringSerializer))
                _layers = input.decodeNullableSerializableElement(
                    descriptor,
                    2,
                    makeNullable(ArrayListSerializer(makeNullable(PeltedorLayerItem.LayerItemSerializer as KSerializer<PeltedorLayerItem>)))
                )
                _html = input.decodeNullableSerializableElement(descriptor, 3, makeNullable(StringSerializer))
                _data = input.decodeNullableSerializableElement(descriptor, 4, makeNullable(ArrayListSerializer(PeltedorDataItem.serializer())))
                // All bits are set because every element was read, which lets the url check below
                // pass.
                bitMask = Int.MAX_VALUE
            } else {
                loop@ while (true) {
                    // The keys can arrive in any order; READ_DONE ends the loop, and an index
                    // outside 0 to 4 throws UnknownFieldException.
                    when (val i = input.decodeElementIndex(descriptor)) {
                        CompositeDecoder.READ_DONE -> break@loop
                        0 -> {
                            _url = input.decodeStringElement(descriptor, i)
                            bitMask = bitMask or (1 shl 0)
                        }
                        1 -> {
                            // If the key was already seen, the earlier value is passed to
                            // updateNullableSerializableElement so the decoder decides how the
                            // repeat combines with it.
                            if (bitMask and (1 shl 1) != 0) {
                                _actionUrl = input.updateNullableSerializableElement(descriptor, i, makeNullable(StringSerializer), _actionUrl)
                            } else _actionUrl = input.decodeNullableSerializableElement(descriptor, i, makeNullable(StringSerializer))
                            bitMask = bitMask or (1 shl 1)
                        }
                        2 -> {
                            if (bitMask and (1 shl 2) != 0) {
                                // The list serializer here must match the one in childSerializers
                                // and serialize, or a repeated key would be read with a different
                                // element type.
                                _layers = input.updateNullableSerializableElement(
                                    descriptor,
                                    i,
                                    makeNullable(ArrayListSerializer(makeNullable(PeltedorLayerItem.LayerItemSerializer as KSerializer<PeltedorLayerItem>))),
                                    _layers
                                )
                            } else _layers = input.decodeNullableSerializableElement(
                                descriptor,
                                i,
                                makeNullable(ArrayListSerializer(makeNullable(PeltedorLayerItem.LayerItemSerializer as KSerializer<PeltedorLayerItem>)))
                            )
                            // Bits 1 to 4 only guide repeated reads; none of them is checked after
                            // the loop.
                            bitMask = bitMask or (1 shl 2)
                        }
                        3 -> {
                            if (bitMask and (1 shl 3) != 0) {
                                _html = input.updateNullableSerializableElement(descriptor, i, makeNullable(StringSerializer), _html)
                            } else _html = input.decodeNullableSerializableElement(descriptor, i, makeNullable(StringSerializer))
                            bitMask = bitMask or (1 shl 3)
                        }
                        4 -> {
                            if (bitMask and (1 shl 4) != 0) {
                                _data = input.updateNullableSerializableElement(
                                    descriptor,
                                    i,
                                    makeNullable(ArrayListSerializer(PeltedorDataItem.serializer())),
                                    _data
                                )
                            } else _data =
                                input.decodeNullableSerializableElement(descriptor, i, makeNullable(ArrayListSerializer(PeltedorDataItem.serializer())))
                            bitMask = bitMask or (1 shl 4)
                        }
                        else -> throw UnknownFieldException(i)
                    }
                }
            }

            input.endStructure(descriptor)
            // Only url is required. The other fields are left null when absent, which equals their
            // constructor defaults.
            if (bitMask and (1 shl 0) == 0) throw MissingFieldException("url")
            // Bit 0 set means _url was given a String from decodeStringElement, so the !! cannot
            // throw.
            return PeltedorMediaItem(_url!!, _actionUrl, _layers, _html, _data)
        }
    }

    /**
     * Zero tells Parcelable that the parcel carries no file descriptors or other special objects.
     */
    override fun describeContents(): Int {
        return 0
    }
}
