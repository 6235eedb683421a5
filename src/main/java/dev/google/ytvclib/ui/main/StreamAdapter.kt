/*
 * Lists streams by name and tracks one selected row, starting at position 0. A tap marks that row
 * selected, redraws the old and new rows, and passes the position to onStreamSelected. setSelected
 * can also be called from outside to move the highlight without firing the callback.
 */
package dev.google.ytvclib.ui.main

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import dev.google.ytvclib.data.model.Stream
import dev.google.ytvplayer.R

class StreamAdapter(
    private val streams: List<Stream>,
    private val onStreamSelected: (Int) -> Unit
) : RecyclerView.Adapter<StreamAdapter.StreamHolder>() {

    private var selectedPosition: Int = 0

    fun setSelected(position: Int) {
        // Reselecting the current row does nothing, so no redundant redraw happens.
        if (position == selectedPosition) return
        val previous = selectedPosition
        selectedPosition = position
        // Both rows must be rebound so the highlight leaves the old row and appears on the new
        // one.
        notifyItemChanged(previous)
        notifyItemChanged(position)
    }

    class StreamHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val title: TextView = itemView.findViewById(R.id.title)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StreamHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.list_stream, parent, false)
        return StreamHolder(view)
    }

    override fun onBindViewHolder(holder: StreamHolder, position: Int) {
        holder.title.text = streams[position].name
        holder.itemView.isSelected = position == selectedPosition
        holder.itemView.setOnClickListener {
            setSelected(position)
            onStreamSelected(position)
        }
    }

    override fun getItemCount(): Int = streams.size
}
