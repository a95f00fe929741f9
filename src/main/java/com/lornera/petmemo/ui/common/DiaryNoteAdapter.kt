/*
 * Shows diary notes in one of two card layouts, timeline or polaroid, chosen for the whole list
 * rather than per item. submit replaces the held notes, may switch the style, and redraws
 * everything. getItemViewType reports the style's ordinal, onCreateViewHolder maps it back to a
 * layout and holder, and onBindViewHolder dispatches to that holder's bind. Both holders fill text
 * from the note, ask FyDiaryAnnotationStore for an annotation count on every bind, and send clicks
 * to the constructor callback.
 */
package com.lornera.petmemo.ui.common

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lornera.petmemo.R
import com.lornera.petmemo.data.DiaryNote
import com.lornera.petmemo.util.FyDiaryAnnotationStore

class DiaryNoteAdapter(
    private val onNoteClick: (DiaryNote) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The ordinal is the view type, TIMELINE 0 and POLAROID 1; both directions of the mapping use
     * ordinal, so they stay consistent if the enum is reordered.
     */
    enum class DisplayStyle { TIMELINE, POLAROID }

    private val items = mutableListOf<DiaryNote>()
    private var style: DisplayStyle = DisplayStyle.TIMELINE

    /**
     * Omitting displayStyle keeps the current style; the elements are copied into the internal
     * list, so later edits to the caller's list are not seen.
     */
    fun submit(notes: List<DiaryNote>, displayStyle: DisplayStyle = style) {
        style = displayStyle
        items.clear()
        items.addAll(notes)
        // A full refresh is required because a style change alters every position's view type, not
        // just the data.
        notifyDataSetChanged()
    }

    override fun getItemViewType(position: Int): Int = style.ordinal

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // Any view type other than POLAROID's ordinal falls through to the timeline layout.
        return if (viewType == DisplayStyle.POLAROID.ordinal) {
            val view = inflater.inflate(R.layout.item_diary_polaroid, parent, false)
            PolaroidHolder(view)
        } else {
            val view = inflater.inflate(R.layout.item_diary_timeline, parent, false)
            TimelineHolder(view)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val note = items[position]
        // The when has no else branch, so a holder of any other type is left unbound.
        when (holder) {
            is TimelineHolder -> holder.bind(note)
            is PolaroidHolder -> holder.bind(note)
        }
    }

    override fun getItemCount(): Int = items.size

    inner class TimelineHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val content: TextView = itemView.findViewById(R.id.tv_note_content)
        private val time: TextView = itemView.findViewById(R.id.tv_note_time)
        private val mood: TextView = itemView.findViewById(R.id.tv_note_mood)
        private val scene: TextView = itemView.findViewById(R.id.tv_note_scene)
        private val badge: TextView = itemView.findViewById(R.id.tv_note_annotation_badge)

        fun bind(note: DiaryNote) {
            content.text = note.content
            time.text = TimeFormat.noteEventLabel(note.effectiveEventDay())
            mood.text = note.mood
            scene.text = note.effectiveScene()
            // The count is read only at bind time, so the badge updates only when the row is
            // rebound, for example after submit.
            val count = FyDiaryAnnotationStore.countForNote(note.id)
            // For example, a count of 3 gives the "💬 3 条家人批注" text, while 0 gives the prompt to
            // add an annotation.
            badge.text = if (count > 0) {
                "💬 $count 条家人批注 · 点击查看手账"
            } else {
                "点击添加贴纸批注 →"
            }
            // The listener is reassigned on every bind, so a recycled view reports the note it
            // currently shows.
            itemView.setOnClickListener { onNoteClick(note) }
        }
    }

    inner class PolaroidHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val mood: TextView = itemView.findViewById(R.id.tv_polaroid_mood)
        private val scene: TextView = itemView.findViewById(R.id.tv_polaroid_scene)
        private val content: TextView = itemView.findViewById(R.id.tv_polaroid_content)
        private val time: TextView = itemView.findViewById(R.id.tv_polaroid_time)
        private val badge: TextView = itemView.findViewById(R.id.tv_polaroid_badge)

        fun bind(note: DiaryNote) {
            mood.text = note.mood
            scene.text = note.effectiveScene()
            content.text = note.content
            time.text = TimeFormat.noteEventLabel(note.effectiveEventDay())
            val count = FyDiaryAnnotationStore.countForNote(note.id)
            // A shorter badge than the timeline's: a count of 2 shows "💬 2", and zero shows "批注".
            badge.text = if (count > 0) "💬 $count" else "批注"
            itemView.setOnClickListener { onNoteClick(note) }
        }
    }
}
