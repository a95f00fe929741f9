/*
 * Opens one memory book, chosen by an id passed as an intent extra, and shows it as swipeable
 * pages. The book is fetched from FyMemoryBookStore in onCreate, and the activity finishes with a
 * toast if the lookup returns null. buildPages turns the book into a flat list of pages: a cover
 * first, then one page per entry. PageAdapter shows that list in a ViewPager2, and a callback
 * keeps the indicator text in step with the selected page. The export button copies the store's
 * summary text of the book to the clipboard.
 */
package com.lornera.petmemo.ui.memory

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.lornera.petmemo.R
import com.lornera.petmemo.data.FyCoverTheme
import com.lornera.petmemo.data.FyMemoryBook
import com.lornera.petmemo.util.FyMemoryBookStore
import com.lornera.petmemo.util.SystemBars
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class MemoryBookReaderActivity : AppCompatActivity() {
    /** 阅读器中的一页：角标、标题、日期、正文、页脚。*/
    private data class ReaderPage(
        val badge: String,
        val title: String,
        val dateText: String,
        val body: String,
        val footer: String
    )

    companion object {
        private const val EXTRA_BOOK_ID = "book_id"

        /**
         * Callers should open the reader through this method so the id extra is always set under
         * the key onCreate reads.
         */
        fun start(context: Context, bookId: String) {
            val intent = Intent(context, MemoryBookReaderActivity::class.java)
            intent.putExtra(EXTRA_BOOK_ID, bookId)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SystemBars.enableEdgeToEdge(this, lightStatusIcons = false)
        setContentView(R.layout.activity_memory_book_reader)
        SystemBars.applySystemBarInsets(findViewById(android.R.id.content), true, true, false)

        // A missing extra becomes an empty string, so getBook always receives a non-null id; only
        // a null book result stops the screen.
        val bookId = intent.getStringExtra(EXTRA_BOOK_ID).orEmpty()
        val book = FyMemoryBookStore.getBook(bookId)
        if (book == null) {
            Toast.makeText(this, "未找到该纪念册", Toast.LENGTH_SHORT).show()
            finish()
            // finish() does not end onCreate, so this return keeps the rest of the setup from
            // running with a null book.
            return
        }

        findViewById<View>(R.id.btn_reader_back).setOnClickListener { finish() }
        findViewById<TextView>(R.id.tv_reader_header).text = book.title
        // The listener captures the book loaded above, so the copied text reflects that snapshot
        // rather than a fresh lookup.
        findViewById<View>(R.id.btn_reader_export).setOnClickListener {
            val text = FyMemoryBookStore.formatBookSummaryText(book)
            val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText("fy_memory_book", text))
            Toast.makeText(this, R.string.fy_memory_copied, Toast.LENGTH_SHORT).show()
        }

        val pages = buildPages(book)
        val pager = findViewById<ViewPager2>(R.id.vp_memory_pages)
        val indicator = findViewById<TextView>(R.id.tv_reader_indicator)
        pager.adapter = PageAdapter(pages, book.coverTheme)
        // The text is set before any page-change callback runs. Because buildPages always adds a
        // cover, the count is at least 1; a book with 3 entries reads "第 1 / 4 页".
        indicator.text = "第 1 / ${pages.size} 页（左右滑动翻页）"
        pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                indicator.text = "第 ${position + 1} / ${pages.size} 页（左右滑动翻页）"
            }
        })
    }

    /** 封面页 + 每条收录一页（标题 / 日期 / 正文 / 页码脚注）。*/
    private fun buildPages(book: FyMemoryBook): List<ReaderPage> {
        // The pattern gives a four-digit year with two-digit month and day, separated by dots, and
        // is used only for entry pages.
        val fmt = SimpleDateFormat("yyyy.MM.dd", Locale.CHINA)
        val result = mutableListOf<ReaderPage>()
        val coverSub = book.petNames.joinToString("、")
        result.add(
            ReaderPage(
                badge = "封面 · ${FyCoverTheme.label(book.coverTheme)}",
                title = book.title,
                dateText = "${book.periodLabel} · $coverSub",
                body = book.dedication,
                footer = "共收录 ${book.entries.size} 个珍贵瞬间 · ${book.syncId}"
            )
        )
        // Entry index i is shown as "Page i+2" because the cover occupies page 1, so the first
        // entry says "Page 2". Any sourceType other than PHOTO or MILESTONE is labelled as a diary
        // entry.
        book.entries.forEachIndexed { index, e ->
            val kindLabel = when (e.sourceType) {
                "PHOTO" -> "共享瞬间"
                "MILESTONE" -> "成长印章"
                else -> "手账日记"
            }
            // A blank subtitle is replaced by a fixed sentence so no page body is ever empty.
            result.add(
                ReaderPage(
                    badge = "$kindLabel · ${e.petName}",
                    title = e.title,
                    dateText = fmt.format(Date(e.dateMillis)),
                    body = e.subtitle.ifBlank { "这一天也好好地在一起生活。" },
                    footer = "Page ${index + 2}"
                )
            )
        }
        return result
    }

    /** 书页适配器，第 0 页使用封面主题色作为纸面。*/
    private inner class PageAdapter(
        private val pages: List<ReaderPage>,
        private val coverTheme: String
    ) : RecyclerView.Adapter<PageAdapter.Holder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            val v = layoutInflater.inflate(R.layout.item_memory_reader_page, parent, false)
            return Holder(v)
        }

        override fun onBindViewHolder(holder: Holder, position: Int) {
            // Position 0 is always the cover because buildPages adds it before any entry.
            holder.bind(pages[position], isCover = position == 0)
        }

        override fun getItemCount(): Int = pages.size

        inner class Holder(v: View) : RecyclerView.ViewHolder(v) {
            private val card: View = v.findViewById(R.id.ll_reader_page_card)
            private val badge: TextView = v.findViewById(R.id.tv_page_badge)
            private val title: TextView = v.findViewById(R.id.tv_page_title)
            private val date: TextView = v.findViewById(R.id.tv_page_date)
            private val body: TextView = v.findViewById(R.id.tv_page_body)
            private val footer: TextView = v.findViewById(R.id.tv_page_footer)

            fun bind(page: ReaderPage, isCover: Boolean) {
                // Both branches set the background, so a recycled holder never keeps the cover
                // color or the frame drawable from its previous page.
                if (isCover) {
                    card.setBackgroundColor(
                        when (coverTheme) {
                            // Any theme other than these two constants, including unknown values,
                            // falls through to the third color.
                            FyCoverTheme.MINT_MORNING -> Color.parseColor("#ECF9F3")
                            FyCoverTheme.WARM_CREAM -> Color.parseColor("#FFF8EB")
                            else -> Color.parseColor("#EDF9FC")
                        }
                    )
                } else {
                    card.setBackgroundResource(R.drawable.fy_bg_polaroid_frame)
                }
                badge.text = page.badge
                title.text = page.title
                date.text = page.dateText
                body.text = page.body
                footer.text = page.footer
            }
        }
    }
}
