/*
 * Shows the current month's album photos from FamilyStore in a three-column grid. Upload adds a
 * fixed sample AlbumPhoto credited to the first family member. Tapping a tile toggles its like.
 * After any change, refresh() queries FamilyStore again and hands the whole list to the adapter,
 * so the grid always shows the store's state.
 */
package com.lornera.petmemo.ui.family

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lornera.petmemo.R
import com.lornera.petmemo.data.AlbumPhoto
import com.lornera.petmemo.ui.memory.MemoryBookStudioActivity
import com.lornera.petmemo.util.FamilyStore
import java.util.UUID

class PhotoAlbumFragment : Fragment() {

    /**
     * Set in onViewCreated before the first refresh(), which casts its adapter.
     */
    private lateinit var grid: RecyclerView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_photo_album, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        grid = view.findViewById(R.id.rv_grid)
        // GridLayoutManager with span count 3 puts three tiles in each row.
        grid.layoutManager = GridLayoutManager(requireContext(), 3)
        grid.adapter = AlbumAdapter()

        view.findViewById<View>(R.id.btn_album_memory_book).setOnClickListener {
            MemoryBookStudioActivity.start(requireContext())
        }
        view.findViewById<View>(R.id.btn_upload).setOnClickListener {
            // With no family members, the upload tap does nothing.
            val member = FamilyStore.members().firstOrNull() ?: return@setOnClickListener
            // The arguments are positional; the photo gets a new UUID, the first member's id, the
            // current month and the current time in milliseconds.
            FamilyStore.addPhoto(
                AlbumPhoto(
                    UUID.randomUUID().toString(),
                    member.id,
                    null,
                    FamilyStore.currentMonth(),
                    "",
                    "本地上传示例",
                    false,
                    System.currentTimeMillis(),
                ),
            )
            // Refreshes before the toast so the new tile is already in the grid.
            refresh()
            Toast.makeText(requireContext(), R.string.diary_note_saved, Toast.LENGTH_SHORT).show()
        }
        // First load of the grid when the view is created.
        refresh()
    }

    private fun refresh() {
        (grid.adapter as AlbumAdapter).submit(FamilyStore.albumPhotos(FamilyStore.currentMonth()))
    }

    private inner class AlbumAdapter : RecyclerView.Adapter<AlbumAdapter.Holder>() {
        private var items = listOf<AlbumPhoto>()

        /**
         * Replaces the whole list and redraws every row, with no item-level diffing.
         */
        fun submit(list: List<AlbumPhoto>) {
            items = list
            notifyDataSetChanged()
        }

        inner class Holder(v: View) : RecyclerView.ViewHolder(v) {
            fun bind(photo: AlbumPhoto) {
                // Looks up the member on every bind; if the member is gone, the name falls back to
                // an empty string.
                val member = FamilyStore.members().find { it.id == photo.memberId }
                itemView.findViewById<TextView>(R.id.tv_photo_caption).text =
                    (if (photo.liked) "♥ " else "") + photo.caption.ifBlank { member?.name.orEmpty() }
                itemView.setOnClickListener {
                    // The toggle is written to FamilyStore and then the list is fetched again, so
                    // the heart prefix changes on the next bind.
                    FamilyStore.toggleLike(photo.id)
                    refresh()
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
            Holder(layoutInflater.inflate(R.layout.item_album_photo, parent, false))

        override fun onBindViewHolder(holder: Holder, position: Int) = holder.bind(items[position])

        override fun getItemCount(): Int = items.size
    }
}
