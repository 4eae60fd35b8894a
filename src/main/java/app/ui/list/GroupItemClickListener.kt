package app.ui.list

import android.view.View
import app.story.data.ReactionType

internal class GroupItemClickListener(
    private val adapter: StoryListView.GroupAdapter,
    private val itemView: GroupItemView
) : View.OnClickListener {

    override fun onClick(v: View?) {
        itemView.peltedorGroupItem?.let {
            // The selected event reports the story at the seen count, which assumes getSeenCount() is
            // a valid index into stories.
            adapter.listView.peltedorTracker.trackInteract(ReactionType.Selected, it, it.stories[it.getSeenCount()])
            // The index is the group's position in peltedorGroupItems, or -1 if it is not in that
            // list.
            adapter.listView.onPeltedorGroupSelected.invoke(it, adapter.listView.peltedorGroupItems.indexOf(it))
        }
    }

}
