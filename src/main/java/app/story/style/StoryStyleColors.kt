/*
 * Stores the colors for story group icons, item icons, the pin icon and the progress bar, each as
 * a delegated property that notifies the StoryStyleListener objects in listeners when it is
 * assigned. Each delegate is a small ObservableProperty subclass that keeps a reference back to
 * this object and walks its listeners after storing the new value. Most properties call
 * onStyleChanged on every assignment, even when the value is unchanged. The progress bar colors
 * call onProgressBarColorChanged only when the array contents differ.
 */
package app.story.style

import android.graphics.Color
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

/**
 * Each delegate stores its default when it is built, and no listener is called then; only later
 * assignments notify.
 */
class StoryStyleColors {

  /* Group Icon Style */

  val listeners = mutableListOf<StoryStyleListener>()

  // border color - seen
  internal var storyGroupIconBorderColorSeen: Array<Int> by GroupIconBorderSeenProperty(
    arrayOf(Color.parseColor("#FFDBDBDB"), Color.parseColor("#FFDBDBDB")),
    this
  )

  // border color - not seen
  internal var storyGroupIconBorderColorNotSeen: Array<Int> by GroupIconBorderNotSeenProperty(
    arrayOf(
      Color.parseColor("#FFFED169"),
      Color.parseColor("#FFFA7C20"),
      Color.parseColor("#FFC9287B"),
      Color.parseColor("#FF962EC2"),
      Color.parseColor("#FFFED169")
    ),
    this
  )

  // background color
  internal var storyGroupIconBackgroundColor: Int by GroupIconBackgroundProperty(
    Color.parseColor("#FFF1F1F1"),
    this
  )

  // text color
  internal var storyGroupTextColor: Int by GroupTextColorProperty(
    Color.BLACK,
    this
  )

  /* Icon Style */

  // border color
  internal var storyItemIconBorderColor: Array<Int> by ItemIconBorderColorProperty(
    arrayOf(Color.parseColor("#FFDBDBDB"), Color.parseColor("#FFDBDBDB")),
    this
  )

  /**
   * Like every Int property here, assigning the color it already holds still fires onStyleChanged,
   * because these delegates never compare the old and new values.
   */
  internal var storyItemTextColor: Int by ItemTextColorProperty(
    Color.WHITE,
    this
  )

  /* Pin Icon Color */

  internal var storyGroupPinIconColor: Int by GroupPinIconColorProperty(
    Color.parseColor("#F87825"),
    this
  )

  /* Progress Bar Color */
  internal var peltedorItemProgressBarColor: Array<Int> by ItemProgressBarColorProperty(
    arrayOf(Color.parseColor("#CCCCCCCC"), Color.parseColor("#FFFFFFFF")),
    this
  )

  /**
   * Replacing an element inside the stored array in place bypasses the setter, so no listener
   * hears of it; assign a new array to notify.
   */
  @Suppress("PropertyName")
  class GroupIconBorderSeenProperty(
    initialValue: Array<Int>,
    private val styleColors: StoryStyleColors
  ) : ObservableProperty<Array<Int>>(initialValue) {

    override fun afterChange(
      property: KProperty<*>,
      oldValue: Array<Int>,
      newValue: Array<Int>
    ) {
      // Callbacks run on the caller's thread, in the order the listeners were added; a listener
      // that adds to or removes from listeners inside this loop changes the list while it is being
      // iterated.
      styleColors.listeners.forEach { it.onStyleChanged() }
    }
  }

  @Suppress("PropertyName")
  class GroupIconBorderNotSeenProperty(
    initialValue: Array<Int>,
    private val styleColors: StoryStyleColors
  ) : ObservableProperty<Array<Int>>(initialValue) {

    override fun afterChange(
      property: KProperty<*>,
      oldValue: Array<Int>,
      newValue: Array<Int>
    ) {
      styleColors.listeners.forEach { it.onStyleChanged() }
    }
  }

  @Suppress("PropertyName")
  class GroupIconBackgroundProperty(
    initialValue: Int,
    private val styleColors: StoryStyleColors
  ) : ObservableProperty<Int>(initialValue) {

    override fun afterChange(
      property: KProperty<*>,
      oldValue: Int,
      newValue: Int
    ) {
      styleColors.listeners.forEach { it.onStyleChanged() }
    }
  }

  @Suppress("PropertyName")
  class GroupTextColorProperty(
    initialValue: Int,
    private val styleColors: StoryStyleColors
  ) : ObservableProperty<Int>(initialValue) {

    override fun afterChange(
      property: KProperty<*>,
      oldValue: Int,
      newValue: Int
    ) {
      styleColors.listeners.forEach { it.onStyleChanged() }
    }
  }

  @Suppress("PropertyName")
  class ItemIconBorderColorProperty(
    initialValue: Array<Int>,
    private val styleColors: StoryStyleColors
  ) : ObservableProperty<Array<Int>>(initialValue) {

    override fun afterChange(
      property: KProperty<*>,
      oldValue: Array<Int>,
      newValue: Array<Int>
    ) {
      // Fires even when newValue holds the same contents as oldValue, since only the progress bar
      // delegate compares arrays.
      styleColors.listeners.forEach { it.onStyleChanged() }
    }
  }

  @Suppress("PropertyName")
  class ItemTextColorProperty(
    initialValue: Int,
    private val styleColors: StoryStyleColors
  ) : ObservableProperty<Int>(initialValue) {

    override fun afterChange(
      property: KProperty<*>,
      oldValue: Int,
      newValue: Int
    ) {
      styleColors.listeners.forEach { it.onStyleChanged() }
    }
  }

  @Suppress("PropertyName")
  class GroupPinIconColorProperty(
    initialValue: Int,
    private val styleColors: StoryStyleColors
  ) : ObservableProperty<Int>(initialValue) {

    override fun afterChange(
      property: KProperty<*>,
      oldValue: Int,
      newValue: Int
    ) {
      styleColors.listeners.forEach { it.onStyleChanged() }
    }
  }

  /**
   * The only delegate that reports through onProgressBarColorChanged instead of onStyleChanged.
   */
  @Suppress("PropertyName")
  class ItemProgressBarColorProperty(
    initialValue: Array<Int>,
    private val styleColors: StoryStyleColors
  ) : ObservableProperty<Array<Int>>(initialValue) {

    override fun afterChange(
      property: KProperty<*>,
      oldValue: Array<Int>,
      newValue: Array<Int>
    ) {

      // Compares element by element: assigning arrayOf(a, b) when a then b is already stored fires
      // nothing, while a different order or length fires.
      if (!newValue.contentEquals(oldValue)) {
        styleColors.listeners.forEach { it.onProgressBarColorChanged() }
      }
    }
  }
}
