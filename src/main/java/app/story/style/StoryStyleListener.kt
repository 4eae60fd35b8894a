/*
 * Callbacks that StoryStyleColors uses to report color changes to observers.
 */
package app.story.style

interface StoryStyleListener {
  fun onStyleChanged()

  fun onProgressBarColorChanged()
}
