/*
 * Turns a container's size and a column or row count into pixel sizes for app cells in the drawer,
 * the home grid and the list, and stores sizes derived from them in AppPrefs. Each calc method
 * returns an IntArray whose slots must be read by index. The first slot is a cell width or height,
 * and the icon height capped at maxHeight is always at index 3. Spacing between cells is converted
 * from dp through HomeActivity.dpToPx. The two window-size methods use the window-metrics API on
 * Android R and later and the Display API before it.
 */
package app.gl.launcher

import android.app.Activity
import android.content.Context
import android.graphics.Point
import android.os.Build
import android.view.WindowInsets
import android.view.WindowManager
import g.app.gl.al.activity.HomeActivity

object GridSizeCalculator {

    private val REFERENCE_WIDTH = 720

    private val REFERENCE_HEIGHT = 1080

    fun getReferenceWidth() = REFERENCE_WIDTH

    fun getReferenceHeight() = REFERENCE_HEIGHT

    /**
     * Fits columns into width with 2dp per gap, and caps the cell width at maxWidth. Returns
     * width, image height, padding, capped image height, text height and the uncapped width /
     * columns. E.g. cellWidth 169 with maxHeight 100 gives image 130, padding (169 - 130) / 1.5 =
     * 26, capped image 100 and text 69.
     */
    fun calcCellSizes(width: Int, columns: Int, maxWidth: Int, maxHeight: Int): IntArray {
        val measuredWidth = width / columns
        val spacing = HomeActivity.dpToPx((columns - 1) * 2)
        var cellWidth = (width - spacing) / columns
        if (cellWidth > maxWidth) cellWidth = maxWidth

        val imgViewHeight = (cellWidth / 1.3).toInt()

        val imgPadding = ((cellWidth - imgViewHeight) / 1.5).toInt()

        var innerHeight = imgViewHeight
        if (innerHeight > maxHeight) innerHeight = maxHeight
        val txtViewHeight = cellWidth - innerHeight
        return intArrayOf(
                cellWidth,
                imgViewHeight,
                imgPadding,
                innerHeight,
                txtViewHeight,
                measuredWidth
        )
    }

    /**
     * Home cells also leave 2dp on both outer edges. The height adds the image height, the width
     * left beside it and a padding of a third of the image height: cellWidth 169 gives image 130,
     * padding 43 and height 130 + 39 + 43 = 212. The last slot is the cell width.
     */
    fun calcHomeCellSizes(width: Int, columns: Int, maxHeight: Int): IntArray {
        val measuredWidth: Int
        val spacing = HomeActivity.dpToPx((columns + 1) * 2)
        val cellWidth = (width - spacing) / columns
        val imgViewHeight = (cellWidth / 1.3).toInt()
        val imgPadding = imgViewHeight / 3
        val cellHeight = imgViewHeight + (cellWidth - imgViewHeight + imgPadding)
        var innerHeight = imgViewHeight
        measuredWidth = cellWidth
        if (innerHeight > maxHeight) innerHeight = maxHeight
        val txtViewHeight = cellHeight - innerHeight
        return intArrayOf(cellHeight, imgViewHeight, imgPadding, innerHeight, txtViewHeight, measuredWidth)
    }

    /**
     * Fits five cells across width less 8dp. Index 1 is the padding and index 2 the image height,
     * unlike the other methods. cellWidth 130 gives image 100, padding 33, text padding 50 and
     * height 130 - 100 + 50 + 100 = 180.
     */
    fun calcListCellSizes(width: Int, maxHeight: Int): IntArray {
        val cellWidth = (width - HomeActivity.dpToPx(8)) / 5
        val imgViewHeight = (cellWidth / 1.3).toInt()
        val imgPadding = imgViewHeight / 3
        val txtPadding = imgViewHeight / 2
        val cellHeight = cellWidth - imgViewHeight + txtPadding + imgViewHeight
        var innerHeight = imgViewHeight
        if (innerHeight > maxHeight) innerHeight = maxHeight
        val txtViewHeight = cellHeight - innerHeight
        return intArrayOf(cellHeight, imgPadding, imgViewHeight, innerHeight, txtViewHeight)
    }

    /**
     * Splits the area evenly without spacing and sizes the icon from the smaller side, but takes
     * the text height from the cell width. 720 x 900 with 4 columns and 5 rows gives 180 x 180
     * cells, image 138 and padding 28.
     */
    fun calcCellSizesByCount(width: Int, height: Int, columns: Int, rows: Int, maxHeight: Int): IntArray {

        val measuredWidth = width / columns
        val measuredHeight = height / rows

        var minSize = measuredWidth
        if (measuredHeight < minSize) minSize = measuredHeight

        val imgViewHeight = (minSize / 1.3).toInt()
        val imgPadding = ((minSize - imgViewHeight) / 1.5).toInt()

        var innerHeight = imgViewHeight
        if (innerHeight > maxHeight) innerHeight = maxHeight
        val txtViewHeight = measuredWidth - innerHeight

        return intArrayOf(
                measuredWidth,
                imgViewHeight,
                imgPadding,
                innerHeight,
                txtViewHeight,
                measuredHeight
        )
    }

    /**
     * Works like calcCellSizesByCount after first removing 2dp per gap and outer edge on each
     * axis. The last slot is the cell height.
     */
    fun calcCellSizesWithPadding(width: Int, height: Int, columns: Int, rows: Int, maxHeight: Int): IntArray {

        val cellWidth = (width - HomeActivity.dpToPx((columns + 1) * 2)) / columns
        val cellHeight = (height - HomeActivity.dpToPx((rows + 1) * 2)) / rows

        var cellSize = cellWidth
        if (cellHeight < cellSize) cellSize = cellHeight

        val imgViewHeight = (cellSize / 1.3).toInt()
        val imgPadding = ((cellSize - imgViewHeight) / 1.5).toInt()

        var innerHeight = imgViewHeight
        if (innerHeight > maxHeight) innerHeight = maxHeight
        val txtViewHeight = cellWidth - innerHeight

        return intArrayOf(
                cellWidth,
                imgViewHeight,
                imgPadding,
                innerHeight,
                txtViewHeight,
                cellHeight
        )
    }

    /**
     * Overwrites the stored drawer and home icon heights, text heights and text sizes with values
     * that fit the given size. An icon height or text size keeps its stored value unless the
     * computed one is smaller, so repeated calls never grow them. Reads go through
     * getPrefsInstance and see the values from before this edit.
     */
    fun saveGridLayout(width: Int, height: Int, localHeight: Int) {
        AppPrefs.getPrefsInstance().edit().apply {
            //--------- app drawer ------------------
            putInt("HEIGHTOFPAGE", width)

            val columnNo = AppPrefs.getPrefsInstance().getInt("COLUMNNO", 4)
            val rowNo = AppPrefs.getPrefsInstance().getInt("ROWNO", 5)

            val defaultIconPixSize = AppPrefs.getPrefsInstance().getInt("IMGHEIGHT", 50)
            val defaultTxtPixSize = AppPrefs.getPrefsInstance().getInt("TXTHEIGHT", 20)
            val defaultTxtSize = AppPrefs.getPrefsInstance().getInt("TXTSIZE", 10)

            val cellSizes: IntArray = calcCellSizesWithPadding(width, localHeight, rowNo, columnNo, defaultIconPixSize)
            val iconSize: Int = cellSizes[3]
            var finalIconSize = defaultIconPixSize
            if (iconSize < defaultIconPixSize) {
                finalIconSize = iconSize
            }

            // Index 0 is the cell width and index 2 the image padding. The text size becomes that
            // padding minus 2 when it is below the stored size.
            val cellHeight: Int = cellSizes[0]
            val finalTxtHeight = cellHeight - finalIconSize
            var finalTxtSize = defaultTxtSize
            val textSize = cellSizes[2] - 2
            if (textSize < defaultTxtSize) {
                finalTxtSize = textSize
            }

            putInt("IMGHEIGHT", finalIconSize)
            putInt("TXTHEIGHT", finalTxtHeight)
            putInt("TXTSIZE", finalTxtSize)

            // The HIDED keys get the same drawer values.
            putInt("HIDEDIMGHEIGHT", finalIconSize)
            putInt("HIDEDTXTHEIGHT", finalTxtHeight)
            putInt("HIDEDTXTSIZE", finalTxtSize)

            //--------- app home grid ------------------

            val homeColumnNo = AppPrefs.getPrefsInstance().getInt("HOMECOLUMNNO", 4)
            val homeRowNo = AppPrefs.getPrefsInstance().getInt("HOMEROWNO", 5)

            val defaultHomeIconPixSize = AppPrefs.getPrefsInstance().getInt("HOMEIMGHEIGHT", 50)
            val defaultHomeTxtPixSize = AppPrefs.getPrefsInstance().getInt("HOMETXTHEIGHT", 20)
            val defaultHomeTxtSize = AppPrefs.getPrefsInstance().getInt("HOMETXTSIZE", 10)

            val homeCellSizes: IntArray = calcCellSizesByCount(height, localHeight, homeRowNo, homeColumnNo, defaultHomeIconPixSize)
            val homeIconSize: Int = homeCellSizes[3]
            var finalHomeIconSize: Int = defaultHomeIconPixSize
            if (homeIconSize < defaultHomeIconPixSize) {
                finalHomeIconSize = homeIconSize
            }

            val homeTxtHeight = homeCellSizes[0] - finalHomeIconSize
            var finalHomeTxtSize = defaultHomeTxtSize
            val homeTextSize = homeCellSizes[2] - 2
            if (homeTextSize < defaultHomeTxtSize) {
                finalHomeTxtSize = homeTextSize
            }

            putInt("HOMEIMGHEIGHT", finalHomeIconSize)
            putInt("HOMETXTHEIGHT", homeTxtHeight)
            putInt("HOMETXTSIZE", finalHomeTxtSize)

            // commit writes synchronously, so the stored sizes are in place when this method
            // returns.
            commit()
        }
    }

    fun getUsableWindowSize(activity: Activity): Point {
        // From Android R on, the status and navigation bar insets are subtracted. Because
        // visibility is ignored, they count even while the bars are hidden.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val windowManager = activity.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val windowMetrics = windowManager.currentWindowMetrics
            val insets = windowMetrics.windowInsets.getInsetsIgnoringVisibility(WindowInsets.Type.navigationBars() or WindowInsets.Type.statusBars())
            val horizontalInsets = insets.left + insets.right
            val verticalInsets = insets.top + insets.bottom
            val bounds = windowMetrics.bounds
            Point(bounds.width() - horizontalInsets, bounds.height() - verticalInsets);
        } else {
            val windowManager = activity.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val display = windowManager.getDefaultDisplay()
            val size = Point()
            display.getSize(size)
            size
        }
    }

    fun getMaxWindowSize(context: Context): Point {
        // Unlike getUsableWindowSize, no insets are removed: this is the maximum window bounds on
        // R and later, and the real display size before.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val bounds = windowManager.maximumWindowMetrics.bounds
            Point(bounds.width(), bounds.height());
        } else {
            val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val display = windowManager.getDefaultDisplay()
            val size = Point()
            display.getRealSize(size)
            size
        }
    }
}
