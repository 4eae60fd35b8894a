/*
 * Maps each layer kind to the string stored in a layer item's type field.
 */
package app.peltedor.data

enum class LayerType(val value: String) {
    SwipeAction("swipe"),
    ButtonAction("button"),
    Text("text"),
    Emoji("emoji");
}
