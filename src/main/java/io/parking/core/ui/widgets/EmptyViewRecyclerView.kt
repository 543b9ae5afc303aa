package io.parking.core.ui.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

/** An adapter whose rows may be swiped away: canSwipe says which, onSwiped handles the swipe. */
interface SwipeToDelete {
    fun canSwipe(position: Int): Boolean
    fun onSwiped(position: Int)
}

/** A RecyclerView that shows its status view while its adapter is empty. */
class EmptyViewRecyclerView(context: Context, attrs: AttributeSet? = null) : RecyclerView(context, attrs) {
    private var emptyView: StatusViews? = null

    private val emptyObserver = object : AdapterDataObserver() {
        override fun onChanged() = checkEmpty()
        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) = checkEmpty()
        override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) = checkEmpty()
    }

    /** Hides the status view whenever the current adapter has rows. */
    fun setEmptyView(view: StatusViews) {
        emptyView = view
        adapter?.registerAdapterDataObserver(emptyObserver)
        checkEmpty()
    }

    private fun checkEmpty() {
        if ((adapter?.itemCount ?: 0) > 0) emptyView?.visibility = View.GONE
    }

    /** Lets rows the adapter allows (SwipeToDelete.canSwipe) be swiped away to either side. */
    fun setupSwipeToDeleteItem() {
        ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT) {
            override fun onMove(recyclerView: RecyclerView, viewHolder: ViewHolder, target: ViewHolder) = false

            override fun getSwipeDirs(recyclerView: RecyclerView, viewHolder: ViewHolder): Int =
                if ((adapter as? SwipeToDelete)?.canSwipe(viewHolder.adapterPosition) == true)
                    super.getSwipeDirs(recyclerView, viewHolder) else 0

            override fun onSwiped(viewHolder: ViewHolder, direction: Int) {
                (adapter as? SwipeToDelete)?.onSwiped(viewHolder.adapterPosition)
            }
        }).attachToRecyclerView(this)
    }
}
