/*
 * Builds the long-press popup menu for a widget or a home item: a full-size overlay in the host
 * with a bubble and a pointer triangle placed beside the pressed view's rectangle. showForWidget()
 * and showForItem() each inflate a layout chosen by theme and pick which options show. They place
 * the bubble to the left or right of the view's centre and above or below it. They store the
 * matching hide animation in the overlay's tag, then mark the menu as opened and disable drawer
 * drops in HomeActivity. animateHide() plays that stored animation and then calls dismiss().
 * dismiss() clears the HomeActivity flags and removes the overlay.
 */
package app.gl.launcher

import android.appwidget.AppWidgetProviderInfo
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import app.dock.ItemInfo
import g.app.gl.al.activity.HomeActivity
import g.app.gl.al.drag.WidgetHost

class WidgetOverlay(
        private val context: Context,
        private val host: RelativeLayout,
        private val homeActivity: HomeActivity,
        private val hostWidth: Int,
        private val hostHeight: Int) {

    /**
     * The most recently inflated overlay, or null after dismiss(). A new show replaces the
     * reference.
     */
    private var overlayView: ViewGroup? = null
    /**
     * Re-read from preferences on each show. When it is false, no tag is set, so animateHide()
     * must go straight to dismiss().
     */
    private var animate = true

    fun animateHide() {
        if (!animate) {
            dismiss()
            return
        }
        try {
            val v = overlayView
            // When any of these conditions fails, no animation runs and the overlay is dismissed
            // at once.
            if (!homeActivity.isWidgetsVisible && homeActivity.isDockShown && v != null) {
                // Marks the menu as closing and disables the overlay while the hide animation
                // runs. dismiss() clears the flag when the animation ends.
                homeActivity.setMenuClosing(true)
                v.isEnabled = false
                val anim = AnimationUtils.loadAnimation(
                        homeActivity,
                        v.tag as Int)
                val l = object : Animation.AnimationListener {
                    override fun onAnimationEnd(animation: Animation) {
                        dismiss()
                    }

                    override fun onAnimationRepeat(animation: Animation) {}
                    override fun onAnimationStart(animation: Animation) {}
                }
                anim.setAnimationListener(l)
                v.findViewById<View>(R.id.menu).startAnimation(anim)
            } else dismiss()
        } catch (e: Exception) {
            ErrorLogger.logError(e)
            // On failure only the activity flags are reset, so the menu no longer counts as
            // closing.
            homeActivity.setMenuClosing(false)
            homeActivity.drawerDropDisabled(false)
        }

    }



    /**
     * The flags are reset before removal. Calling this again only resets them again; any exception
     * from removeView is ignored.
     */
    fun dismiss() {
        homeActivity.setMenuClosing(false)
        homeActivity.drawerDropDisabled(false)
        try {
            host.removeView(overlayView)
        } catch (ignored: Exception) {}
        overlayView = null
    }

    fun showForWidget(which: String, viewPosition: Rect, dragImg: AppItem) {
        val v: ViewGroup
        val pref = AppPrefs.prefs

        val theme = pref.getInt("THEME", 0)
        // THEME 0 selects the MD layout; any other value selects the _fl variant.
        val isMDTheme = theme == 0
        animate = AppPrefs.animationEnabled
        val layRes = if (isMDTheme) R.layout.widget_menu else R.layout.widget_menu_fl
        v = LayoutInflater.from(context).inflate(layRes, null, false) as ViewGroup
        overlayView = v

        val lp = RelativeLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
        host.addView(v, lp)
        var lastAvailable = false
        val isSubFolder = dragImg.summary == AppPrefs.folderPackage
        // dragLayout hides settings. There, a non-folder item gets the remove row and a folder
        // hides info. The folder sources offer remove when the open folder id is not a folder id,
        // and otherwise act like dragLayout. Any other value hides nothing and shows no remove
        // row.
        when (which) {
            "dragLayout" -> {
                v.findViewById<View>(R.id.wgSetting).visibility = View.GONE
                if (!isSubFolder)
                    lastAvailable = true
                else
                    v.findViewById<View>(R.id.wgInfo).visibility = View.GONE
            }
            "drawerfolder", "homefolder" -> if (!HomeActivity.isFolderId(AppPrefs.openFolderId!!)) lastAvailable = true else {
                v.findViewById<View>(R.id.wgSetting).visibility = View.GONE
                if (!isSubFolder)
                    lastAvailable = true
                else
                    v.findViewById<View>(R.id.wgInfo).visibility = View.GONE
            }
        }
        if (lastAvailable)
            v.findViewById<View>(R.id.widgetsRemove).visibility = View.VISIBLE
        // Summaries with the add prefix never show the info option.
        if (dragImg.summary!!.startsWith(AppPrefs.addPrefix))
            v.findViewById<View>(R.id.wgInfo).visibility = View.GONE

        // Menu height in dp: the remove row and the badge row add to it when shown
        var infoPadding = if (lastAvailable) 89 else 47
        // The badge row needs a non-folder item with unread badges enabled and a count above 0.
        // With the remove row as well, the height is 89 + 42 = 131 dp.
        val hasUnreadBadge = !isSubFolder
                && BadgeStore.isUnreadEnabled(dragImg.key)
                && BadgeStore.getCount(dragImg.key) > 0
        if (hasUnreadBadge) {
            v.findViewById<View>(R.id.manage_badge_opt).visibility = View.VISIBLE
            infoPadding += 42
        }

        val bubble = v.findViewById<LinearLayout>(R.id.menu_bubble)
        val bubbleParams = bubble.layoutParams as RelativeLayout.LayoutParams
        val midX = viewPosition.centerX()

        val above: Boolean

        val height = HomeActivity.dpToPx(infoPadding)
        val width200 = HomeActivity.dpToPx(200)
        val halfWidth200 = HomeActivity.dpToPx(100)
        val midY = viewPosition.top + viewPosition.height() / 2
        val tenDp = HomeActivity.dpToPx(10)
        // True when the menu would not fit between the status bar and the view's vertical centre.
        // Example at density 1: status 63 px, height 131 px, midY 150 gives 194 > 150, so true.
        above = HomeActivity.getStatusHeightPref() + height > midY

        val left: Int
        val margin: Int
        val edgeMargin = HomeActivity.dpToPx(24)
        // In the left half the 200 dp bubble starts 24 dp left of the centre, clamped at 0. The
        // triangle margin is the centre's offset less 6 dp: midX 100 px at density 1 gives left 76
        // and margin 18. In the right half the bubble ends 24 dp past the centre, clamped to the
        // host's right edge. An exact centre gets a margin of 94 dp.
        if (midX < hostWidth / 2) {
            val xpos = midX - edgeMargin
            left = if (xpos < 0) 0 else xpos
            margin = midX - left - HomeActivity.dpToPx(6)
        } else if (midX == hostWidth / 2) {
            left = midX - halfWidth200
            margin = halfWidth200 - HomeActivity.dpToPx(6)
        } else {
            val xpos = midX + edgeMargin - width200
            left = if (xpos > hostWidth - width200) hostWidth - width200 else xpos
            margin = midX - left - HomeActivity.dpToPx(6)
        }

        // When true, the bubble top sits 10 dp above the view's bottom, capped so the menu ends
        // above the navigation bar. Otherwise the bubble ends 10 dp below the view's top, never
        // above the status bar.
        if (above) {
            val yPos = viewPosition.bottom - tenDp
            val yPos2 = hostHeight - height - HomeActivity.getNavHeightPref()
            bubbleParams.setMargins(left, if (yPos < yPos2) yPos else yPos2, 0, 0)
        } else {
            val yPos = viewPosition.top - height + tenDp
            val yPos2 = HomeActivity.getStatusHeightPref()
            bubbleParams.setMargins(left, if (yPos <= yPos2) yPos2 else yPos, 0, 0)
        }
        bubble.layoutParams = bubbleParams

        // Only the triangle for the chosen side is shown. Its left margin lines it up with midX
        // inside the bubble.
        val triangle = v.findViewById<View>(if (above) R.id.menu_triangle_bottom else R.id.menu_triangle_top)
        triangle.visibility = View.VISIBLE
        val triangleParams = (triangle.layoutParams as LinearLayout.LayoutParams)
        triangleParams.leftMargin = margin
        triangle.layoutParams = triangleParams

        if (animate) {
            // The tag holds the hide animation used by animateHide()
            v.tag = if (above) R.anim.menu_hide_top else R.anim.menu_hide_bottom
            val animation = AnimationUtils.loadAnimation(context, if (above) R.anim.menu_show_top else R.anim.menu_show_bottom)
            v.findViewById<View>(R.id.menu).startAnimation(animation)
        }
        // Set last; dismiss() clears both flags.
        homeActivity.drawerDropDisabled(true)
        homeActivity.setMenuOpened(true)
    }

    fun showForItem(viewPosition: Rect, itemInfo: ItemInfo) {
        val v: ViewGroup
        val pref = AppPrefs.prefs

        val theme = pref.getInt("THEME", 0)
        val isMDTheme = theme == 0
        animate = AppPrefs.animationEnabled
        val layRes = if (isMDTheme) R.layout.item_menu else R.layout.item_menu_fl
        v = LayoutInflater.from(context).inflate(layRes, null, false) as ViewGroup
        overlayView = v

        val lp = RelativeLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
        host.addView(v, lp)

        val pinBtn = v.findViewById<Button>(R.id.pinBtn)
        val removeBtn = v.findViewById<Button>(R.id.removeBtn)
        val resizeBtn = v.findViewById<Button>(R.id.resizeBtn)
        val infoBtn = v.findViewById<Button>(R.id.infoBtn)
        val uninstallBtn = v.findViewById<Button>(R.id.uninstallBtn)

        // For an item from this app's own package, the remove option is hidden and the menu is 48
        // dp shorter (149 instead of 197).
        val itemIsTrebuchet = itemInfo.packageName == context.packageName

        if (itemIsTrebuchet)
            removeBtn.visibility = View.GONE
        else
            removeBtn.setOnClickListener {
                // The overlay is removed before the removal is queued.
                dismiss()
                homeActivity.queueItemRemoval(itemInfo)
            }

        val view = itemInfo.view

        var hasConfigure = false
        // widgetFeatures exists only from API 28. The option is shown only when the host's first
        // child is a LauncherWidgetHostView whose features include the reconfigurable flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && view is WidgetHost) {
            val widget = view.getChildAt(0)
            if (widget is LauncherWidgetHostView) {
                val widgetInfo = widget.appWidgetInfo
                if (widgetInfo != null) {
                    if (widgetInfo.widgetFeatures and AppWidgetProviderInfo.WIDGET_FEATURE_RECONFIGURABLE != 0) {
                        pinBtn.visibility = View.VISIBLE
                        pinBtn.setOnClickListener {
                            // Opens the widget menu without dismissing this overlay.
                            homeActivity.showWidgetMenu(itemInfo, widget)
                        }
                        hasConfigure = true
                    }
                }
            }
        }
        resizeBtn.setOnClickListener { dismiss(); homeActivity.showItemEditor(itemInfo) }
        // Items with widgetId -1 get the edit label on the resize button.
        if (itemInfo.widgetId == -1) resizeBtn.setText(R.string.menu_edit)
        // One package URI, from the parsed user key, serves both the info action and the uninstall
        // action.
        val packageUri = Uri.fromParts("package", AppPrefs.parseUserKey(itemInfo.packageName!!).packageName, null)
        infoBtn.setOnClickListener { dismiss(); context.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri)) }

        uninstallBtn.setOnClickListener { dismiss(); context.startActivity(Intent(Intent.ACTION_DELETE, packageUri)) }

        // A configurable widget from another package gives 197 + 48 = 245 dp. Without configure it
        // is 197 + 2 = 199 dp.
        var height = (if (itemIsTrebuchet) 149 else 197) + if (hasConfigure) 48 else 2
        height = HomeActivity.dpToPx(height)
        val midX = viewPosition.centerX()

        // 57 dp is used as the bubble's half width when the view sits exactly at the host's
        // centre.
        val width = HomeActivity.dpToPx(57)
        val width115 = HomeActivity.dpToPx(115)
        val midY = viewPosition.top + viewPosition.height() / 2
        val tenDp = HomeActivity.dpToPx(10)

        val bubble = v.findViewById<LinearLayout>(R.id.item_bubble)
        val bubbleParams = bubble.layoutParams as RelativeLayout.LayoutParams

        val above: Boolean

        above = HomeActivity.getStatusHeightPref() + height > midY

        val left: Int
        val margin: Int
        val sixDp = HomeActivity.dpToPx(6)
        val edgeMargin = HomeActivity.dpToPx(24)
        // The same placement as showForWidget(), with a 115 dp bubble. Host 1080 px, midX 1070 at
        // density 1 gives xpos 979, clamped to left 965 and margin 99.
        if (midX < hostWidth / 2) {
            val xpos = midX - edgeMargin
            left = if (xpos < 0) 0 else xpos
            margin = (midX - left) - sixDp
        } else if (midX == hostWidth / 2) {
            left = midX - width
            margin = width - sixDp
        } else {
            val xpos = midX + edgeMargin - width115
            left = if (xpos > hostWidth - width115) hostWidth - width115 else xpos
            margin = midX - left - sixDp
        }

        // The vertical clamping matches showForWidget(), using this menu's height.
        if (above) {
            val yPos = viewPosition.bottom - tenDp
            val yPos2 = hostHeight - height - HomeActivity.getNavHeightPref()
            bubbleParams.setMargins(left, if (yPos < yPos2) yPos else yPos2, 0, 0)
        } else {
            val yPos = viewPosition.top - height + tenDp
            val yPos2 = HomeActivity.getStatusHeightPref()
            bubbleParams.setMargins(left, if (yPos <= yPos2) yPos2 else yPos, 0, 0)
        }
        bubble.layoutParams = bubbleParams

        val triangle = v.findViewById<View>(if (above) R.id.item_triangle_bottom else R.id.item_triangle_top)
        triangle.visibility = View.VISIBLE
        val triangleParams = triangle.layoutParams as LinearLayout.LayoutParams
        triangleParams.leftMargin = margin
        triangle.layoutParams = triangleParams

        if (animate) {
            // animateHide() plays the hide animation stored here on the same inner menu view.
            v.tag = if (above) R.anim.menu_hide_top else R.anim.menu_hide_bottom
            val animation = AnimationUtils.loadAnimation(homeActivity, if (above) R.anim.menu_show_top else R.anim.menu_show_bottom)
            v.findViewById<View>(R.id.menu).startAnimation(animation)
        }
        homeActivity.drawerDropDisabled(true)
        homeActivity.setMenuOpened(true)
    }
}
