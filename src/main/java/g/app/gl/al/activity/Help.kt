/*
 * Walks the user through help pages: up to four video pages, each playing a bundled clip above a
 * list of text, followed by an icon list built from help_pages. pageIndex drives the whole flow.
 * onCreate takes it from the "which" extra, maps it to a row to highlight and clamps it to 4, and
 * advancePage then increments it and calls showPage. showPage plays a video for pages 1–4 and
 * shows the icon list at 5. Both list adapters give each row its own view type, and the icon list
 * bounces a hint on the selected row once.
 */
package g.app.gl.al.activity

import android.graphics.drawable.Drawable
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import android.widget.VideoView
import androidx.appcompat.app.AppCompatActivity
import app.setup.IconLoader
import app.setup.MainHandlers
import app.gl.launcher.AppPrefs
import app.gl.launcher.GridSizeCalculator
import app.gl.launcher.R

class Help : AppCompatActivity() {

    /**
     * 0 before the first advance, 1–4 for video pages and 5 for the icon list. advancePage keeps
     * it at 5 or below.
     */
    private var pageIndex = 0
    private lateinit var pageTexts: Array<String>
    /**
     * The row of the icon list to scroll to and animate; -1 selects none.
     */
    private var selectedIndex = -1
    private lateinit var items: MutableList<HelpItem>
    private lateinit var listView: ListView
    /**
     * Ensures the bounce hint plays only once. It is set when the animation starts or when the
     * hint lookup throws.
     */
    private var hintShown = false

    private lateinit var videoView: VideoView

    private var videoHeight: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        hideActionBar()

        // Worked example: "which" 5 selects icon entry 4. It is then clamped to
        // 4, skips the video layout, and advancePage moves it to 5, which opens the icon list.
        pageIndex = intent.getIntExtra("which", 0)

        // Pages past the videos open the icon list scrolled to the matching entry
        selectedIndex = when (pageIndex) {
            4 -> 0
            5 -> 4
            6 -> 5
            7 -> 6
            8 -> 8
            9 -> 9
            10 -> 10
            else -> -1
        }
        hintShown = false

        // The clamp runs after selectedIndex is chosen, so the original request is kept. Example:
        // "which" 7 gives selectedIndex 6, pageIndex becomes 4, and advancePage opens the icon
        // list at page 5.
        if (pageIndex > 4) {
            pageIndex = 4
        }

        // Six tenths of the stored HEIGHT, with division first. Example: 1920/10 = 192, times 6 =
        // 1152.
        videoHeight = (AppPrefs.prefs.getInt("HEIGHT", GridSizeCalculator.getReferenceHeight()) / 10) * 6

        // videoView is only assigned here, and only a start below 4 can reach the video pages 1–4.
        if (pageIndex < 4) {
            showVideoLayout()
        }
        advancePage()
    }

    override fun onStart() {
        super.onStart()
    }

    private fun showVideoLayout() {
        setContentView(R.layout.help_video)
        videoView = findViewById(R.id.videoview)
        listView = findViewById(R.id.list)

        // The list's top padding equals the video height, so its content starts below the video
        // area.
        listView.setPadding(0, videoHeight, 0, 0)
        val params = videoView.layoutParams
        params.height = videoHeight
        videoView.layoutParams = params

        // The next button is shown only with videos; showIconList hides it again.
        findViewById<View>(R.id.next).visibility = View.VISIBLE
    }

    private fun showIconList() {
        setContentView(R.layout.help_list)
        findViewById<View>(R.id.next).visibility = View.GONE
        loadPages()
    }

    private fun loadPages() {
        pageTexts = resources.getStringArray(R.array.help_pages)
        buildIconItems()
        setupIconAdapter()
    }

    /**
     * Picks the text array for the video now playing. For any other page it returns and leaves the
     * current list untouched.
     */
    private fun loadPageTexts() {
        pageTexts = when (pageIndex) {
            1 -> resources.getStringArray(R.array.apps_help)
            2 -> resources.getStringArray(R.array.folders_help)
            3 -> resources.getStringArray(R.array.more)
            4 -> resources.getStringArray(R.array.help_screens)
            else -> return
        }
        buildTextItems()
        setupTextAdapter()
    }

    /**
     * help_pages must have no more entries than iconIds (11), or the lookup throws.
     */
    private fun buildIconItems() {
        items = ArrayList()

        val iconIds = intArrayOf(
            R.mipmap.icon_star, R.mipmap.ic_launcher, R.mipmap.ic_launcher,
            R.mipmap.ic_launcher, R.mipmap.icon_rename, R.mipmap.icon_color,
            R.mipmap.icon_create_folder, R.mipmap.icon_folder,
            R.mipmap.icon_barcode, R.mipmap.icon_add_app, R.mipmap.icon_add_app
        )

        // One row per help_pages entry. Each icon comes from iconIds at the same index.
        val count = pageTexts.size
        val loader = IconLoader(this)
        for (i in 0 until count) {
            val item = HelpItem()
            item.text = pageTexts[i]
            item.icon = loader.getIcon(iconIds[i])
            items.add(item)
        }
    }

    private fun setupIconAdapter() {
        listView = findViewById(R.id.list)

        listView.adapter = object : ArrayAdapter<HelpItem>(this, R.layout.help_item, items) {
            private var textView: TextView? = null
            private var iconView: ImageView? = null

            // With one view type per position, a recycled view is only reused for the same row.
            // This keeps the welcome views shown on row 0 from appearing in other rows.
            override fun getViewTypeCount(): Int {
                return count
            }

            override fun getItemViewType(position: Int): Int {
                return position
            }

            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                var view = convertView

                if (view == null) {
                    view = LayoutInflater.from(this@Help)
                        .inflate(R.layout.help_item, null, false)
                }

                // Rows 1, 2, 3 and 9 keep the icon from the help_item layout. Their iconIds
                // entries are loaded but not shown.
                if (position != 1 && position != 2 && position != 3 && position != 9) {
                    // If the lookup or drawable fails, a fallback icon is shown instead.
                    try {
                        iconView = view!!.findViewById(R.id.icon)
                        iconView!!.setImageDrawable(items[position].icon)
                    } catch (e: Exception) {
                        iconView!!.setImageResource(R.drawable.icon)
                    }
                }

                try {
                    textView = view!!.findViewById(R.id.text)
                    textView!!.text = items[position].text
                } catch (e: Exception) {
                    textView!!.setText(R.string.app_name)
                }

                // Row 0 also reveals the welcome icon and title, which stay hidden in the other
                // rows.
                if (position == 0) {
                    try {
                        iconView = view!!.findViewById(R.id.welcome_icon)
                        iconView!!.visibility = View.VISIBLE
                        iconView!!.setImageResource(R.mipmap.ic_launcher)
                    } catch (e: Exception) {
                        iconView!!.setImageResource(R.drawable.icon)
                    }

                    try {
                        textView = view!!.findViewById(R.id.welcome_text)
                        textView!!.visibility = View.VISIBLE
                        textView!!.setText(R.string.welcome_title)
                    } catch (e: Exception) {
                        textView!!.setText(R.string.app_name)
                    }
                }

                // The animation is posted 200 ms later on the MainHandlers handler. hintShown only
                // becomes true when it runs, so a getView call for this row during the delay posts
                // it again.
                if (position == selectedIndex) {
                    try {
                        if (!hintShown) {
                            val dragHint = view!!.findViewById<View>(R.id.gesture_hint)
                            MainHandlers.getHandler().postDelayed(
                                { startHintAnimation(dragHint, this@Help) }, 200
                            )
                        }
                    } catch (e: Exception) {
                        hintShown = true
                    }
                }

                return view!!
            }

            private fun startHintAnimation(hintView: View, help: Help) {
                hintView.startAnimation(AnimationUtils.loadAnimation(help, R.anim.push_down_bounce_low))
                help.hintShown = true
            }
        }

        // Scrolls the list so that the requested entry is visible.
        listView.setSelection(selectedIndex)
    }

    /**
     * Text rows carry no icon; only the text adapter below reads them.
     */
    private fun buildTextItems() {
        items = ArrayList()
        for (text in pageTexts) {
            val item = HelpItem()
            item.text = text
            items.add(item)
        }
    }

    private fun setupTextAdapter() {
        listView.adapter = object : ArrayAdapter<HelpItem>(this, R.layout.help_text_item, items) {
            private var textView: TextView? = null

            // Same one-type-per-row scheme as the icon adapter.
            override fun getViewTypeCount(): Int {
                return count
            }

            override fun getItemViewType(position: Int): Int {
                return position
            }

            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                var view = convertView

                if (view == null) {
                    view = LayoutInflater.from(this@Help)
                        .inflate(R.layout.help_text_item, null, false)
                }

                try {
                    textView = view!!.findViewById(R.id.text)
                    textView!!.text = items[position].text
                } catch (e: Exception) {
                    textView!!.setText(R.string.help_unavailable)
                }

                return view!!
            }
        }
    }

    /**
     * One list row: its text and, for the icon list, its drawable.
     */
    private class HelpItem {
        var text: String? = null
        var icon: Drawable? = null
    }

    fun showNext(view: View) {
        advancePage()
    }

    /**
     * At page 5 nothing happens, so further calls on the icon list have no effect.
     */
    private fun advancePage() {
        if (pageIndex <= 4) {
            pageIndex++
            showPage()
        }
    }

    private fun showPage() {
        if (pageIndex == 0) {
            return
        }
        // Pages 1–4 are video pages; only page 5 reaches showIconList.
        if (pageIndex <= 4) {
            playPageVideo()
            return
        }
        showIconList()
    }

    /**
     * Builds an android.resource URI from the package name and the raw id. After the clip starts,
     * loadPageTexts fills the list with the text for the same page.
     */
    private fun playPageVideo() {
        when (pageIndex) {
            1 -> {
                val uri = "android.resource://" + packageName + "/" + R.raw.help_apps
                playVideoUri(uri)
            }
            2 -> {
                val uri = "android.resource://" + packageName + "/" + R.raw.help_folders
                playVideoUri(uri)
            }
            3 -> {
                val uri = "android.resource://" + packageName + "/" + R.raw.help_title
                playVideoUri(uri)
            }
            4 -> {
                val uri = "android.resource://" + packageName + "/" + R.raw.help_screen
                playVideoUri(uri)
            }
            else -> return
        }
        loadPageTexts()
    }

    /**
     * The completion listener restarts the same MediaPlayer, so the clip loops until the page
     * changes.
     */
    private fun playVideoUri(uri: String) {
        videoView.setVideoURI(Uri.parse(uri))
        videoView.requestFocus()
        videoView.start()
        videoView.setOnCompletionListener { startPlayback(it) }
        videoView.setOnErrorListener { mp, what, extra -> onVideoError(this@Help, mp, what, extra) }
    }

    private fun startPlayback(mp: MediaPlayer) {
        mp.start()
    }

    /**
     * Both branches return true, marking the error as handled. VideoView then does not call the
     * completion listener, so a failing clip is not restarted.
     */
    private fun onVideoError(help: Help, mp: MediaPlayer, what: Int, extra: Int): Boolean {
        Toast.makeText(help, R.string.video_error, Toast.LENGTH_SHORT).show()
        try {
            mp.stop()
            return true
        } catch (e: Exception) {
            return true
        }
    }

    fun startHome(view: View) {
        // Closes the help screen and returns to whatever started it.
        finish()
    }

    private fun hideActionBar() {
        supportActionBar?.hide()
    }
}
