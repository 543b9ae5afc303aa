package base

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import reactive.Subject

/** A ListAdapter whose row taps are emitted to getItemClicks(). */
abstract class BaseListAdapter<T, VH : RecyclerView.ViewHolder>(diffCallback: DiffUtil.ItemCallback<T>) :
    ListAdapter<T, VH>(diffCallback) {
    private val itemClicks = Subject<T>()

    fun getItemClicks(): Subject<T> = itemClicks
}
