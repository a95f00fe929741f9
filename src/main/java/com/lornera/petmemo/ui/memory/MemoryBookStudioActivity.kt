/*
 * Builds a memory book from diary material in one screen with two tabs: a studio for choosing
 * period, pets, cover theme, title, dedication and entries, and a shelf listing saved books. The
 * chosen period and pets decide which entries FyMemoryBookStore.collectMaterialPool returns into
 * materialPool, where the user ticks and reorders them. Every selector change or text edit writes
 * a draft under DRAFT_KEY, and onCreate reads it back before the views are filled. Compiling sends
 * the ticked entries through FyMockSyncClient, then saves the book, clears the draft, switches to
 * the shelf and opens the reader.
 */
package com.lornera.petmemo.ui.memory

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lornera.petmemo.R
import com.lornera.petmemo.data.FyCoverTheme
import com.lornera.petmemo.data.FyMemoryBook
import com.lornera.petmemo.data.FyMemoryDraft
import com.lornera.petmemo.data.FyMemoryEntry
import com.lornera.petmemo.data.FyMemoryPeriod
import com.lornera.petmemo.data.mock.FyMockSyncClient
import com.lornera.petmemo.util.DiaryPetStore
import com.lornera.petmemo.util.FyMemoryBookStore
import com.lornera.petmemo.util.SystemBars
import java.util.Collections
import java.util.UUID

class MemoryBookStudioActivity : AppCompatActivity() {

    private lateinit var tabStudio: TextView
    private lateinit var tabShelf: TextView
    private lateinit var studioScroll: View
    private lateinit var shelfRecycler: RecyclerView
    private lateinit var draftHint: TextView
    private lateinit var periodChips: LinearLayout
    private lateinit var petChips: LinearLayout
    private lateinit var themeChips: LinearLayout
    private lateinit var titleInput: EditText
    private lateinit var dedicationInput: EditText
    private lateinit var poolHeader: TextView
    private lateinit var poolList: LinearLayout
    private lateinit var compileBtn: TextView

    /**
     * True shows the shelf list and hides the studio; only refreshTabs applies it to the views.
     */
    private var showShelf = false
    private var selectedPeriod = FyMemoryPeriod.MONTH
    private var selectedTheme = FyCoverTheme.AZURE_PAPER
    /**
     * Starts as every pet in DiaryPetStore and may be narrowed by the draft; the pet chip handler
     * never lets it drop below one id.
     */
    private val selectedPetIds = mutableSetOf<String>()
    /**
     * Working copy of the pool for the current period and pets; ticks and order live only here, so
     * reloadPool throws them away.
     */
    private val materialPool = mutableListOf<FyMemoryEntry>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SystemBars.enableEdgeToEdge(this, lightStatusIcons = false)
        setContentView(R.layout.activity_memory_book_studio)
        SystemBars.applySystemBarInsets(findViewById(android.R.id.content), top = true, bottom = true)

        tabStudio = findViewById(R.id.tab_memory_studio)
        tabShelf = findViewById(R.id.tab_memory_shelf)
        studioScroll = findViewById(R.id.sv_memory_studio)
        shelfRecycler = findViewById(R.id.rv_memory_shelf)
        draftHint = findViewById(R.id.tv_memory_draft_hint)
        periodChips = findViewById(R.id.ll_memory_period_chips)
        petChips = findViewById(R.id.ll_memory_pet_chips)
        themeChips = findViewById(R.id.ll_memory_theme_chips)
        titleInput = findViewById(R.id.et_memory_title)
        dedicationInput = findViewById(R.id.et_memory_dedication)
        poolHeader = findViewById(R.id.tv_memory_pool_header)
        poolList = findViewById(R.id.ll_memory_pool_list)
        compileBtn = findViewById(R.id.btn_memory_compile)

        shelfRecycler.layoutManager = LinearLayoutManager(this)
        findViewById<View>(R.id.btn_memory_back).setOnClickListener { finish() }
        tabStudio.setOnClickListener { showShelf = false; refreshTabs() }
        tabShelf.setOnClickListener { showShelf = true; refreshTabs() }

        // Filled before restoreDraft so a draft with no usable pet ids still leaves all pets
        // selected.
        DiaryPetStore.getPets().forEach { selectedPetIds.add(it.id) }
        // Runs before the text watchers are attached, so restoring the title and dedication does
        // not write the draft straight back.
        restoreDraft()

        val draftWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) = saveDraft()
        }
        titleInput.addTextChangedListener(draftWatcher)
        dedicationInput.addTextChangedListener(draftWatcher)

        compileBtn.setOnClickListener { compileAndSave() }

        // These three calls come after restoreDraft so the chips, the pool and the tab state
        // reflect the restored period, theme and pets.
        renderSelectors()
        reloadPool()
        refreshTabs()
    }

    private fun refreshTabs() {
        tabStudio.isSelected = !showShelf
        tabShelf.isSelected = showShelf
        studioScroll.visibility = if (showShelf) View.GONE else View.VISIBLE
        shelfRecycler.visibility = if (showShelf) View.VISIBLE else View.GONE
        // A new adapter is built on each switch to the shelf, so books saved since the last visit
        // appear.
        if (showShelf) shelfRecycler.adapter = ShelfAdapter(FyMemoryBookStore.books())
    }

    /**
     * Clears and rebuilds all three chip rows from the current state, so a click handler just
     * changes state and calls this again. Period and pet changes also reload the pool; a theme
     * change does not, since the pool does not depend on it.
     */
    private fun renderSelectors() {
        val periods = listOf(
            FyMemoryPeriod.MONTH,
            FyMemoryPeriod.QUARTER,
            FyMemoryPeriod.ANNIVERSARY
        )
        periodChips.removeAllViews()
        periods.forEach { code ->
            val tv = layoutInflater.inflate(R.layout.item_category_chip, periodChips, false) as TextView
            tv.text = FyMemoryPeriod.label(code)
            tv.isSelected = code == selectedPeriod
            tv.setOnClickListener {
                selectedPeriod = code
                saveDraft()
                renderSelectors()
                reloadPool()
            }
            periodChips.addView(tv)
        }
        val pets = DiaryPetStore.getPets()
        petChips.removeAllViews()
        pets.forEach { pet ->
            val tv = layoutInflater.inflate(R.layout.item_category_chip, petChips, false) as TextView
            tv.text = pet.name
            tv.isSelected = selectedPetIds.contains(pet.id)
            tv.setOnClickListener {
                // At least one pet always stays selected
                if (selectedPetIds.contains(pet.id)) {
                    if (selectedPetIds.size > 1) selectedPetIds.remove(pet.id)
                } else {
                    selectedPetIds.add(pet.id)
                }
                saveDraft()
                renderSelectors()
                reloadPool()
            }
            petChips.addView(tv)
        }
        val themes = listOf(
            FyCoverTheme.AZURE_PAPER,
            FyCoverTheme.WARM_CREAM,
            FyCoverTheme.MINT_MORNING
        )
        themeChips.removeAllViews()
        themes.forEach { code ->
            val tv = layoutInflater.inflate(R.layout.item_category_chip, themeChips, false) as TextView
            tv.text = FyCoverTheme.label(code)
            tv.isSelected = code == selectedTheme
            tv.setOnClickListener {
                selectedTheme = code
                saveDraft()
                renderSelectors()
            }
            themeChips.addView(tv)
        }
    }

    /**
     * Replaces the pool with fresh material for the selected period and pets, which resets any
     * ticks and reordering the user made.
     */
    private fun reloadPool() {
        materialPool.clear()
        materialPool.addAll(FyMemoryBookStore.collectMaterialPool(selectedPeriod, selectedPetIds))
        renderPoolList()
    }

    /**
     * Rebuilds every row from materialPool. Each row's listeners capture its index, so any change
     * in order must redraw the whole list to keep indices matching positions.
     */
    private fun renderPoolList() {
        poolList.removeAllViews()
        val selectedCount = materialPool.count { it.selected }
        poolHeader.text = "3. 勾选入册素材并调整顺序（已选 $selectedCount / ${materialPool.size} 条）"
        if (materialPool.isEmpty()) {
            val empty = TextView(this).apply {
                text = "当前时段暂无日记、照片或已点亮里程碑，先去记几条日记吧～"
                setTextColor(resources.getColor(R.color.fy_ink_soft, null))
                textSize = 13f
            }
            poolList.addView(empty)
            return
        }
        // The header reads "selected / total"; for example with 5 entries and 3 ticked it shows 3
        // / 5.
        materialPool.forEachIndexed { index, entry ->
            val row = layoutInflater.inflate(R.layout.item_memory_pool_entry, poolList, false)
            val checkbox = row.findViewById<CheckBox>(R.id.cb_pool_select)
            val titleTv = row.findViewById<TextView>(R.id.tv_pool_title)
            val subtitleTv = row.findViewById<TextView>(R.id.tv_pool_subtitle)
            val upBtn = row.findViewById<View>(R.id.btn_pool_up)
            val downBtn = row.findViewById<View>(R.id.btn_pool_down)
            checkbox.isChecked = entry.selected
            titleTv.text = entry.title
            subtitleTv.text = entry.subtitle
            // Only the entry at this index and the header are updated; the list is not redrawn, so
            // the checkbox keeps its own state on screen.
            checkbox.setOnCheckedChangeListener { _, checked ->
                materialPool[index] = materialPool[index].copy(selected = checked)
                val count = materialPool.count { it.selected }
                poolHeader.text = "3. 勾选入册素材并调整顺序（已选 $count / ${materialPool.size} 条）"
            }
            upBtn.setOnClickListener { moveUp(index) }
            downBtn.setOnClickListener { moveDown(index) }
            poolList.addView(row)
        }
    }

    /**
     * Swaps the entry with the one above it; the first entry (index 0) cannot move up, so the call
     * is a no-op there.
     */
    private fun moveUp(index: Int) {
        if (index <= 0) return
        Collections.swap(materialPool, index, index - 1)
        renderPoolList()
    }

    /**
     * Swaps with the entry below; for 3 entries, moveDown(1) swaps positions 1 and 2, and
     * moveDown(2) does nothing because 2 is lastIndex.
     */
    private fun moveDown(index: Int) {
        if (index >= materialPool.lastIndex) return
        Collections.swap(materialPool, index, index + 1)
        renderPoolList()
    }

    /**
     * Uses the ticked entries in their current on-screen order and refuses to compile when none
     * are ticked.
     */
    private fun compileAndSave() {
        val selectedEntries = materialPool.filter { it.selected }
        if (selectedEntries.isEmpty()) {
            Toast.makeText(this, "请至少勾选一条入册素材", Toast.LENGTH_SHORT).show()
            return
        }
        // The fallback name list is used only when none of the selected ids matches a current pet.
        val petNames = DiaryPetStore.getPets()
            .filter { selectedPetIds.contains(it.id) }
            .map { it.name }
            .ifEmpty { listOf("毛孩子") }
        val periodLabel = FyMemoryPeriod.label(selectedPeriod)
        // A blank title becomes the pet names joined with " & " plus the period label, e.g. pets A
        // and B give "A & B · " followed by the period label.
        val title = titleInput.text?.toString()?.trim().orEmpty()
            .ifBlank { "${petNames.joinToString(" & ")} · $periodLabel" }
        val dedication = dedicationInput.text?.toString()?.trim().orEmpty()
            .ifBlank { "把一起晒太阳、散步和长大的日子，装订成我们家的纸感纪念册。" }
        // The button stays disabled until the callback below runs, which blocks a second compile
        // of the same selection.
        compileBtn.isEnabled = false
        compileBtn.text = "正在编排装订中..."
        // The same id is passed to the sync call and stored as the book id, so the receipt and the
        // saved book refer to one book.
        val bookId = UUID.randomUUID().toString()
        FyMockSyncClient.compileMemoryBook(bookId, selectedEntries.size) { receipt ->
            val book = FyMemoryBook(
                id = bookId,
                title = title,
                period = selectedPeriod,
                periodLabel = periodLabel,
                petIds = selectedPetIds.toList(),
                petNames = petNames,
                coverTheme = selectedTheme,
                dedication = dedication,
                entries = selectedEntries,
                syncId = receipt.syncId
            )
            // Saving comes before refreshTabs so the rebuilt shelf adapter already contains the
            // new book.
            FyMemoryBookStore.saveBook(book)
            // Clearing the draft means the next visit starts from the defaults, not from the book
            // just compiled.
            FyMockSyncClient.clearDraft(DRAFT_KEY)
            compileBtn.isEnabled = true
            compileBtn.text = getString(R.string.fy_memory_compile_btn)
            Toast.makeText(this, getString(R.string.fy_memory_compiled_fmt, receipt.syncId), Toast.LENGTH_SHORT).show()
            showShelf = true
            refreshTabs()
            MemoryBookReaderActivity.start(this, book.id)
        }
    }

    /**
     * Stores the raw title and dedication text, untrimmed, together with the current period, theme
     * and pet ids under DRAFT_KEY.
     */
    private fun saveDraft() {
        FyMockSyncClient.saveDraft(
            DRAFT_KEY,
            FyMemoryDraft(
                title = titleInput.text?.toString().orEmpty(),
                period = selectedPeriod,
                coverTheme = selectedTheme,
                dedication = dedicationInput.text?.toString().orEmpty(),
                selectedPetIds = selectedPetIds.toList()
            )
        )
    }

    private fun restoreDraft() {
        // Returns early when no draft is stored, leaving the defaults and the hidden draft hint
        // untouched.
        val draft = FyMockSyncClient.loadDraft(DRAFT_KEY, FyMemoryDraft::class.java)?.first ?: return
        selectedPeriod = draft.period
        selectedTheme = draft.coverTheme
        // An empty id list, or one whose pets are all gone, keeps the all-pets default. Otherwise
        // only ids still present in DiaryPetStore are kept.
        val validPets = DiaryPetStore.getPets().map { it.id }.toSet()
        if (draft.selectedPetIds.any { it in validPets }) {
            // Keep only ids of pets that still exist
            selectedPetIds.clear()
            selectedPetIds.addAll(draft.selectedPetIds.filter { it in validPets })
        }
        // A blank stored title or dedication is not written back, so the field keeps whatever the
        // layout gives it.
        if (draft.title.isNotBlank()) titleInput.setText(draft.title)
        if (draft.dedication.isNotBlank()) dedicationInput.setText(draft.dedication)
        // The hint is shown whenever a draft was found, even if none of its values differed from
        // the defaults.
        draftHint.visibility = View.VISIBLE
    }

    /**
     * Shows a fixed list of books passed in at construction; it is not updated in place, and
     * refreshTabs swaps in a new adapter instead.
     */
    private inner class ShelfAdapter(
        private val items: List<FyMemoryBook>
    ) : RecyclerView.Adapter<ShelfAdapter.Holder>() {

        inner class Holder(v: View) : RecyclerView.ViewHolder(v) {
            val themeTv: TextView = v.findViewById(R.id.tv_shelf_theme)
            val countTv: TextView = v.findViewById(R.id.tv_shelf_count)
            val titleTv: TextView = v.findViewById(R.id.tv_shelf_title)
            val metaTv: TextView = v.findViewById(R.id.tv_shelf_meta)
            val openBtn: View = v.findViewById(R.id.btn_shelf_open)

            /**
             * Fills one shelf card; the meta line joins the period label, the pet names separated
             * by "、", and the sync id.
             */
            fun bind(book: FyMemoryBook) {
                themeTv.text = FyCoverTheme.label(book.coverTheme)
                countTv.text = "${book.entries.size} 页瞬间"
                titleTv.text = book.title
                metaTv.text = "${book.periodLabel} · ${book.petNames.joinToString("、")} · ${book.syncId}"
                // Opens the reader by book id, the same way compileAndSave does right after
                // saving.
                openBtn.setOnClickListener { MemoryBookReaderActivity.start(this@MemoryBookStudioActivity, book.id) }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
            Holder(layoutInflater.inflate(R.layout.item_memory_shelf_book, parent, false))

        override fun onBindViewHolder(holder: Holder, position: Int) = holder.bind(items[position])

        override fun getItemCount(): Int = items.size
    }

    companion object {
        /**
         * A single key is shared by saveDraft, restoreDraft and the clearDraft call in
         * compileAndSave, so there is only one draft at a time.
         */
        private const val DRAFT_KEY = "memory_book_studio"

        /**
         * Starts the studio with a plain intent that carries no extras; all starting state comes
         * from the stores and the saved draft.
         */
        fun start(context: Context) {
            context.startActivity(Intent(context, MemoryBookStudioActivity::class.java))
        }
    }
}
