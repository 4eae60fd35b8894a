package app.story.data

/**
 * Interactions that are tracked: a group selected in the list, an emoji reaction on a story.
 */
enum class ReactionType {
    /**
     * The names are sent as the event type, so renaming a value changes what the server receives.
     */
    Selected,
    ReactionClicked
}
