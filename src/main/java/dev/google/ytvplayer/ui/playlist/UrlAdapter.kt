/*
 * Shows one row per Url with its title and address, and turns the user's gestures into the three
 * callbacks the owner supplies. submitList replaces the whole backing list and redraws every row,
 * with no diffing. A row tap calls onClick directly. The more button and a long press both open a
 * popup menu whose edit and delete entries call onEdit and onDelete with that row's item.
 */
package dev.google.ytvplayer.ui.playlist

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupMenu
import androidx.recyclerview.widget.RecyclerView
import dev.google.ytvplayer.R
import dev.google.ytvplayer.databinding.ListUrlBinding
import dev.google.ytvplib.data.model.Url

class UrlAdapter(
    private val onClick: (Url) -> Unit,
    private val onEdit: (Url) -> Unit,
    private val onDelete: (Url) -> Unit
) : RecyclerView.Adapter<UrlAdapter.UrlViewHolder>() {

    /**
     * Elements are copied in by submitList, so later changes to the caller's list do not reach the
     * adapter until the next call.
     */
    private val items = mutableListOf<Url>()

    fun submitList(list: List<Url>) {
        items.clear()
        items.addAll(list)
        // A full refresh is needed because no per-position changes are computed; an empty list
        // leaves zero rows.
        notifyDataSetChanged()
    }

    inner class UrlViewHolder(
        private val binding: ListUrlBinding
    ) : RecyclerView.ViewHolder(binding.root) {

        fun bind(item: Url) {

            binding.title.text = item.title
            binding.url.text = item.url

            binding.root.setOnClickListener {
                onClick(item)
            }

            binding.more.setOnClickListener {
                showPopup(it, item)
            }

            binding.root.setOnLongClickListener {
                showPopup(it, item)
                // Returning true consumes the long press, so the row's click listener does not
                // also fire.
                true
            }
        }

        private fun showPopup(anchor: View, item: Url) {

            PopupMenu(anchor.context, anchor).apply {

                menuInflater.inflate(R.menu.url_option, menu)

                setOnMenuItemClickListener {

                    // Ids other than edit and delete fall through to false, which leaves the event
                    // unhandled.
                    when (it.itemId) {

                        R.id.action_edit -> {
                            onEdit(item)
                            true
                        }

                        R.id.action_delete -> {
                            onDelete(item)
                            true
                        }

                        else -> false
                    }
                }

                show()
            }
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): UrlViewHolder {

        val binding = ListUrlBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false
        )

        return UrlViewHolder(binding)
    }

    override fun onBindViewHolder(
        holder: UrlViewHolder,
        position: Int
    ) {
        holder.bind(items[position])
    }

    override fun getItemCount() = items.size
}
