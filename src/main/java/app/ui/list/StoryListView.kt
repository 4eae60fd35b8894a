package app.ui.list

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.peltedor.data.PeltedorGroupItem
import app.peltedor.data.StoryGroupStore
import app.peltedor.ui.player.StoryPlayerDialog
import app.peltedor.util.Logs
import app.story.core.tracking.PeltedorTracker
import app.story.style.StoryStyleColors
import app.story.style.StoryStyleListener

/**
 * Horizontal list of the story groups of a token. Call load with the token; a selected group opens
 * its stories at the first one not seen yet.
 */
class StoryListView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : RecyclerView(context, attrs, defStyle), StoryStyleListener {

    /**
     * Colors of the list; changing one refreshes the shown groups.
     */
    val peltedorTheme = StoryStyleColors()

    /**
     * Receives the text of a failed fetch.
     */
    var onError: (String) -> Unit = { Logs.logger.debug(it) }

    /**
     * Replaced as a whole by each successful fetch. The adapter reads it directly.
     */
    internal var peltedorGroupItems: List<PeltedorGroupItem> = emptyList()
        private set

    /**
     * Set by the first load. Reading it before then throws.
     */
    internal lateinit var peltedorTracker: PeltedorTracker

    private lateinit var store: StoryGroupStore

    private lateinit var peltedorId: String

    internal var onPeltedorGroupSelected: (PeltedorGroupItem, Int) -> Unit = { group, _ ->
        // Closing the stories fetches the list again, which keeps and restores their seen state.
        StoryPlayerDialog(context, group, group.getSeenCount(), store, peltedorTracker) { load(peltedorId) }.show()
    }

    init {
        layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        adapter = GroupAdapter(this)
        // The list follows theme changes through onStyleChanged.
        peltedorTheme.listeners.add(this)
    }

    /**
     * Fetches the groups of the token from the stories server and shows them; with useCache the
     * list fetched last for that token is shown again without the network.
     */
    @JvmOverloads
    fun load(peltedorId: String, useCache: Boolean = false) {
        // The first call or a new token gets a new store and tracker. The same token keeps them,
        // so useCache can use the last fetch.
        if (!::store.isInitialized || this.peltedorId != peltedorId) {
            this.peltedorId = peltedorId
            store = StoryGroupStore(context, peltedorId)
            peltedorTracker = PeltedorTracker(context, peltedorId)
        }
        // A failed fetch only reports its error and leaves the shown groups as they are.
        store.fetchStories(useCache, { groups ->
            peltedorGroupItems = groups
            // The whole list is redrawn, since groups may be added, removed or reordered.
            adapter?.notifyDataSetChanged()
        }, { onError(it) })
    }

    override fun onStyleChanged() {
        // Only the item views attached now are refreshed.
        for (index in 0 until childCount) {
            (getChildAt(index) as? GroupItemView)?.run {
                refreshIconBackground()
                refreshPinBackground()
                updateBorderColor()
            }
        }
    }

    override fun onProgressBarColorChanged() {
        // Intentionally Left Blank: the list shows no progress bar
    }

    internal class GroupAdapter(val listView: StoryListView) : RecyclerView.Adapter<GroupAdapter.GroupViewHolder>() {

        class GroupViewHolder(val groupItemView: GroupItemView) : RecyclerView.ViewHolder(groupItemView)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GroupViewHolder {
            /**
             * Each item reads the list's theme, so theme changes reach it.
             */
            val itemView = GroupItemView(parent.context, peltedorTheme = listView.peltedorTheme)
            itemView.setOnClickListener(GroupItemClickListener(this, itemView))
            return GroupViewHolder(itemView)
        }

        override fun getItemCount(): Int = listView.peltedorGroupItems.size

        override fun onBindViewHolder(holder: GroupViewHolder, position: Int) {
            holder.groupItemView.peltedorGroupItem = listView.peltedorGroupItems[position]
        }
    }
}
