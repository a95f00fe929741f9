/*
 * Shows one diary note with its family annotations and lets the user add or delete them. onCreate
 * reads the note id from the launch intent, picks the first family member as author, builds the
 * member and sticker chip rows, binds the note, then lists its annotations. Note and annotation
 * data are re-read from DiaryPetStore and FyDiaryAnnotationStore on every bind or render, so each
 * re-render reflects the stores' current contents. The selected member and sticker live in
 * activity fields that chip clicks update and submitAnnotation reads.
 */
package com.lornera.petmemo.ui.diary

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.lornera.petmemo.R
import com.lornera.petmemo.data.DiaryNote
import com.lornera.petmemo.data.FamilyMember
import com.lornera.petmemo.data.mock.FyMockSyncClient
import com.lornera.petmemo.ui.common.TimeFormat
import com.lornera.petmemo.util.DiaryPetStore
import com.lornera.petmemo.util.FamilyStore
import com.lornera.petmemo.util.FyDiaryAnnotationStore
import com.lornera.petmemo.util.SystemBars

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 手账详情页；含家庭点评/贴纸。 */
class DiaryDetailActivity : AppCompatActivity() {

    /**
     * Set once in onCreate and used as the lookup key for the note and its annotations.
     */
    private lateinit var noteId: String
    private var activeMember: FamilyMember? = null
    private lateinit var petTv: TextView
    private lateinit var sceneTv: TextView
    private lateinit var moodTv: TextView
    private lateinit var dateTv: TextView
    private lateinit var contentTv: TextView
    private lateinit var memberChips: LinearLayout
    private lateinit var stickerChips: LinearLayout
    private lateinit var commentInput: EditText
    private lateinit var sendBtn: TextView
    private lateinit var emptyAnn: TextView
    private lateinit var annList: LinearLayout

    /**
     * Starts on the first sticker so a selection exists before any chip is tapped.
     */
    private var selectedSticker: String = FyDiaryAnnotationStore.STICKERS.first()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SystemBars.enableEdgeToEdge(this, lightStatusIcons = false)
        setContentView(R.layout.activity_diary_detail)
        SystemBars.applySystemBarInsets(findViewById(android.R.id.content), top = true, bottom = true, horizontal = false)

        // A missing extra becomes a non-null id, so the lateinit field is always set; if no note
        // matches it, bindNote shows a toast and closes the page.
        noteId = intent.getStringExtra(EXTRA_NOTE_ID).orEmpty()
        FamilyStore.ensureDefaultMember()
        val members = FamilyStore.members()
        // Null only if the member list is empty; submitAnnotation then asks FamilyStore for a
        // default member.
        activeMember = members.firstOrNull()

        petTv = findViewById(R.id.tv_detail_pet)
        sceneTv = findViewById(R.id.tv_detail_scene)
        moodTv = findViewById(R.id.tv_detail_mood)
        dateTv = findViewById(R.id.tv_detail_date)
        contentTv = findViewById(R.id.tv_detail_content)
        memberChips = findViewById(R.id.ll_detail_member_chips)
        stickerChips = findViewById(R.id.ll_detail_sticker_chips)
        commentInput = findViewById(R.id.et_detail_comment)
        sendBtn = findViewById(R.id.btn_detail_send_annotation)
        emptyAnn = findViewById(R.id.tv_detail_annotation_empty)
        annList = findViewById(R.id.ll_detail_annotations)

        findViewById<View>(R.id.btn_detail_back).setOnClickListener { finish() }
        findViewById<View>(R.id.btn_detail_manage).setOnClickListener {
            // Runs only while the note still exists.
            val note = currentNote() ?: return@setOnClickListener
            NoteActionSheet.show(supportFragmentManager, note) {
                // After the sheet acts, the note is looked up again: if it is gone the page
                // closes, otherwise the fields are rebound to show any edit.
                if (currentNote() == null) finish() else bindNote()
            }
        }
        sendBtn.setOnClickListener { submitAnnotation() }

        // Chips are built after activeMember and selectedSticker are set, because each chip reads
        // them to mark itself selected.
        renderMemberChips(members)
        renderStickerChips()
        bindNote()
        renderAnnotations()
    }

    /**
     * Scans the whole note list on each call instead of caching the note, so deletes and edits
     * elsewhere are seen.
     */
    private fun currentNote(): DiaryNote? = DiaryPetStore.getNotes().firstOrNull { it.id == noteId }

    private fun bindNote() {
        val n = currentNote()
        if (n == null) {
            Toast.makeText(this, "日记不存在或已删除", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        // Uses a fixed fallback name when the note's pet is not found.
        val petName = DiaryPetStore.getPet(n.petId)?.name ?: "小宠"
        petTv.text = petName
        sceneTv.text = n.effectiveScene()
        moodTv.text = n.mood
        dateTv.text = TimeFormat.noteEventLabel(n.effectiveEventDay())
        contentTv.text = n.content
    }

    private fun renderMemberChips(members: List<FamilyMember>) {
        // Each click rebuilds every chip so exactly one shows as selected; the list is the one
        // captured in onCreate, so members added later appear only after the page is recreated.
        memberChips.removeAllViews()
        members.forEach { m ->
            val tv = layoutInflater.inflate(R.layout.item_category_chip, memberChips, false) as TextView
            tv.text = m.name
            tv.isSelected = m.id == activeMember?.id
            tv.setOnClickListener {
                activeMember = m
                renderMemberChips(members)
            }
            memberChips.addView(tv)
        }
    }

    private fun renderStickerChips() {
        // Rebuilt on each tap, like the member chips, to move the selected state.
        stickerChips.removeAllViews()
        FyDiaryAnnotationStore.STICKERS.forEach { s ->
            val tv = layoutInflater.inflate(R.layout.item_category_chip, stickerChips, false) as TextView
            tv.text = s
            tv.isSelected = s == selectedSticker
            tv.setOnClickListener {
                selectedSticker = s
                renderStickerChips()
            }
            stickerChips.addView(tv)
        }
    }

    /** 点评提交走 mock sync。 */
    private fun submitAnnotation() {
        // Falls back to the default member when none is active.
        val member = activeMember ?: FamilyStore.ensureDefaultMember()
        // Member and text are captured before the sync call; selectedSticker is read inside the
        // callback, so its value when the callback runs is what gets stored.
        val text = commentInput.text?.toString().orEmpty().trim()
        // Disabled until the sync callback runs, so repeated taps cannot start overlapping
        // submissions.
        sendBtn.isEnabled = false
        FyMockSyncClient.syncDiaryAnnotation(noteId) { receipt ->
            FyDiaryAnnotationStore.addAnnotation(
                noteId = noteId,
                memberId = member.id,
                memberName = member.name,
                memberColor = member.avatarColor,
                sticker = selectedSticker,
                comment = text.ifBlank { "给这条手账点了 $selectedSticker" },
            )
            // The input is cleared and the button re-enabled only after the annotation is stored.
            commentInput.setText("")
            sendBtn.isEnabled = true
            Toast.makeText(this, getString(R.string.fy_diary_annotation_synced, receipt.syncId), Toast.LENGTH_SHORT).show()
            renderAnnotations()
        }
    }

    private fun renderAnnotations() {
        val list = FyDiaryAnnotationStore.forNote(noteId)
        // The empty hint and the list are exclusive: the hint shows only when the note has no
        // annotations.
        emptyAnn.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
        annList.removeAllViews()
        // Renders timestamps as zero-padded month-day and 24-hour time, such as 03-07 09:05.
        val fmt = SimpleDateFormat("MM-dd HH:mm", Locale.CHINA)
        list.forEach { ann ->
            val row = layoutInflater.inflate(R.layout.item_diary_annotation, annList, false)
            row.findViewById<TextView>(R.id.tv_ann_sticker).text = ann.sticker
            row.findViewById<TextView>(R.id.tv_ann_member).text = ann.memberName
            row.findViewById<TextView>(R.id.tv_ann_comment).text = ann.comment
            row.findViewById<TextView>(R.id.tv_ann_time).text = fmt.format(Date(ann.createdAt))
            // A long press deletes the annotation at once, with no confirmation, and re-renders;
            // returning true consumes the event.
            row.setOnLongClickListener {
                FyDiaryAnnotationStore.deleteAnnotation(ann.id)
                renderAnnotations()
                true
            }
            annList.addView(row)
        }
    }

    companion object {
        private const val EXTRA_NOTE_ID = "note_id"

        /**
         * This is the way to open the page, since onCreate reads the id only from EXTRA_NOTE_ID.
         */
        fun start(context: Context, noteId: String) {
            context.startActivity(Intent(context, DiaryDetailActivity::class.java).putExtra(EXTRA_NOTE_ID, noteId))
        }
    }
}
