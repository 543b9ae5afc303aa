/*
 * Shows nearby suggestions as a list of single-line rows. Each row shows one label, and tapping a
 * row emits that suggestion on the item-click stream inherited from BaseListAdapter. The diff
 * callback matches rows by id and redraws a row only when the whole suggestion has changed.
 */
package findparking

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import base.BaseListAdapter
import com.passportparking.mobile.motu.R
import model.Suggestion

class NearbySuggestionsAdapter : BaseListAdapter<Suggestion, NearbySuggestionsAdapter.SuggestionViewHolder>(
    diffCallback
) {
    class SuggestionViewHolder(val view: View) : RecyclerView.ViewHolder(view)

    /**
     * The formatted place is preferred, and the plain name is used only when place is null; if
     * both are null the row text is null.
     */
    private val Suggestion.suggestionName: String? get() = place?.format() ?: name

    override fun onBindViewHolder(holder: SuggestionViewHolder, index: Int) {
        val suggestion = getItem(index)
        holder.view.findViewById<TextView>(R.id.textAddressName).text = suggestion.suggestionName
        // The click listener captures the bound suggestion, so each rebind replaces it and a
        // recycled row emits its current item, not the one it showed before.
        holder.itemView.setOnClickListener { onSuggestionClick(suggestion, it) }
    }

    private fun onSuggestionClick(suggestion: Suggestion, v: View) {
        getItemClicks().emit(suggestion)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SuggestionViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.view_nearby_suggestions_list_item, parent, false)
        return SuggestionViewHolder(view)
    }

    companion object {
        /**
         * Identity and content are checked separately: a suggestion keeping its id but changing
         * any field is updated in place instead of being removed and inserted again.
         */
        private val diffCallback: DiffUtil.ItemCallback<Suggestion> = object : DiffUtil.ItemCallback<Suggestion>() {
            override fun areItemsTheSame(old: Suggestion, new: Suggestion): Boolean {
                return old.id == new.id
            }

            override fun areContentsTheSame(old: Suggestion, new: Suggestion): Boolean {
                return old == new
            }
        }
    }
}
