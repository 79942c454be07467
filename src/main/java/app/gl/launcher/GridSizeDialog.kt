/*
 * Shows a dialog in which the user picks a column count and, for the home and view types, a row
 * count, with a grid of empty cells previewing the result. The type string sets the picker ranges,
 * which pickers show, the container layout and how cell sizes are computed. populateGrid writes
 * cellWidth, cellSize and needsParams, and GridCellAdapter reads them to size every cell it
 * creates. Each picker change stores the new count and rebuilds the grid with a fresh adapter.
 * When the dialog is cancelled, the current picker values are sent to the listener together with
 * the starting size.
 */
package app.gl.launcher

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.GridView
import android.widget.LinearLayout
import android.widget.RelativeLayout

import g.app.gl.al.numberpicker.HorizontalNumberPicker
import g.app.gl.al.numberpicker.NumberPicker

class GridSizeDialog(
    private val context: Context,
    private val type: String,
    private var rowCount: Int,
    private var colCount: Int,
    private val listener: OnSizeChosenListener
) {

    /**
     * Kept unchanged so the listener can be told the size the dialog opened with, next to the size
     * chosen.
     */
    private val initialRows = rowCount
    private val initialCols = colCount
    /**
     * One LayoutParams object shared by all cells of the current grid; it is rebuilt only when
     * needsParams is true.
     */
    private var gridParams: LinearLayout.LayoutParams? = null
    private var needsParams = false
    /**
     * Cell width in pixels, or MATCH_PARENT for types whose branch in populateGrid does not set
     * it.
     */
    private var cellWidth = 0
    private var cellSize = 0

    private var dialog: AlertDialog? = null
    private val grid: GridView
    private val container: LinearLayout
    private val rowPicker: NumberPicker
    private val colPicker: HorizontalNumberPicker
    /**
     * Pixel bounds from dp; at a screen density of 2, 80 dp gives 160 px and 180 dp gives 360 px.
     */
    private val minCell = dpToPx(context, 80)
    private val maxCell = dpToPx(context, 180)

    init {
        // A stored THEME of 0 selects the light dialog theme and any other value selects the dark
        // one; the cancel text colour below follows the same test.
        val theme = if (AppPrefs.prefs.getInt("THEME", 0) == 0) AlertDialog.THEME_DEVICE_DEFAULT_LIGHT else AlertDialog.THEME_DEVICE_DEFAULT_DARK
        val builder = AlertDialog.Builder(context, theme)
        val contentView = LayoutInflater.from(context).inflate(R.layout.griddialog, null, false)
        colPicker = contentView.findViewById(R.id.colPicker)
        rowPicker = contentView.findViewById(R.id.rowPicker)
        grid = contentView.findViewById(R.id.grid)
        container = contentView.findViewById(R.id.container)

        builder.setView(contentView)
        contentView.findViewById<Button>(R.id.cancel).setTextColor(if (AppPrefs.prefs.getInt("THEME", 0) == 0) Color.BLACK else Color.WHITE)
        // cancel() fires the OnCancelListener, so the cancel button also reports the chosen size.
        contentView.findViewById<View>(R.id.cancel).setOnClickListener { cancel(this@GridSizeDialog, it) }

        // These cell sizes must be set before setup(), because applyContainerParams uses cellSize
        // as the dock grid height. At density 2, viewges gets 354 / 4 = 88 px and dock gets 360 /
        // 8 = 45 px.
        if (type == "viewges") {
            cellSize = dpToPx(context, 177) / 4
        } else if (type == "dock") {
            cellSize = maxCell / 8
        }

        setup()
        populateGrid()

        dialog = builder.create()
        // The chosen size is reported when the dialog is dismissed
        dialog?.setOnCancelListener { onCancelled(this@GridSizeDialog, it) }
        dialog?.show()

        rowPicker.setOnValueChangedListener(object : NumberPicker.OnValueChangedListener {
            override fun onValueChanged(numberPicker: NumberPicker, oldVal: Int, newVal: Int) {
                // Each change stores the count and then rebuilds the whole grid, so the preview
                // always matches the picker.
                setRowCount(this@GridSizeDialog, newVal)
                relayout(this@GridSizeDialog)
            }
        })

        colPicker.setOnValueChangedListener(object : HorizontalNumberPicker.HorizontalOnValueChangedListener {
            override fun onValueChanged(numberPicker: HorizontalNumberPicker, oldVal: Int, newVal: Int) {
                setColCount(this@GridSizeDialog, newVal)
                relayout(this@GridSizeDialog)
            }
        })
    }

    private fun dpToPx(context: Context, dp: Int): Int {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), context.resources.displayMetrics).toInt()
    }

    /**
     * For viewges, folder and dock, the container fills the width and the column picker is
     * centred. The dock grid is made one cell high.
     */
    private fun applyContainerParams() {
        if (type == "viewges" || type == "folder" || type == "dock") {
            val lp = container.layoutParams as LinearLayout.LayoutParams
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT
            container.layoutParams = lp
            val headerLp = colPicker.layoutParams as RelativeLayout.LayoutParams
            headerLp.addRule(RelativeLayout.CENTER_HORIZONTAL)
            colPicker.layoutParams = headerLp
        }
        if (type == "dock") {
            val lp = grid.layoutParams as LinearLayout.LayoutParams
            lp.height = cellSize
            grid.layoutParams = lp
        }
    }

    private fun populateGrid() {
        var count: Int
        val list: ArrayList<String>
        // Resetting needsParams makes the next cell the adapter creates build new LayoutParams
        // from the sizes computed below.
        needsParams = true
        cellWidth = ViewGroup.LayoutParams.MATCH_PARENT
        when (type) {
            "home", "view" -> {
                count = colCount * rowCount
                // The cell shrinks as rows are added and is capped at minCell. With 5 rows at
                // density 2, dpToPx(175) = 350, 350 / 5 = 70, and 70 is below 160, so cellSize is
                // 70.
                val maxCellSize = dpToPx(context, 180 - rowCount) / rowCount
                cellSize = if (maxCellSize > minCell) minCell else maxCellSize
                val lp = grid.layoutParams as LinearLayout.LayoutParams
                lp.width = dpToPx(context, 160)
                grid.layoutParams = lp
            }
            "viewges" -> {
                count = colCount
                cellWidth = cellSize
                val lp = grid.layoutParams as LinearLayout.LayoutParams
                // The grid is made exactly as wide as colCount cells of the width fixed in init.
                lp.width = cellWidth * colCount
                grid.layoutParams = lp
            }
            "folder" -> {
                count = colCount
                // Folder columns start at 3 in the picker, so the divisor is at least 3; at
                // density 2 with 4 columns each cell is 90 px high.
                cellSize = maxCell / count
            }
            "dock" -> {
                count = colCount
                // Dock cells share maxCell across the columns, and the picker keeps count at least
                // 1.
                cellWidth = maxCell / count
            }
            else -> {
                count = colCount * rowCount
                cellWidth = cellSize
                val lp = grid.layoutParams as LinearLayout.LayoutParams
                lp.width = cellWidth * colCount
                grid.layoutParams = lp
            }
        }
        list = ArrayList()
        for (i in 0 until count) {
            list.add(i.toString())
        }
        // The cells carry only their index as text. A new adapter is made on every rebuild, so
        // getViewTypeCount matches the new count.
        val adapter = GridCellAdapter(list, this@GridSizeDialog, context)
        // Setting numColumns to colCount wraps colCount * rowCount cells into rowCount rows.
        grid.numColumns = colCount
        grid.adapter = adapter
    }

    private fun setup() {
        configurePickers()
    }

    private fun configurePickers() {
        when (type) {
            "home", "view" -> {
                colPicker.minValue = 3
                colPicker.maxValue = 10
                colPicker.wrapSelectorWheel = false
                rowPicker.minValue = 3
                rowPicker.maxValue = 10
                rowPicker.wrapSelectorWheel = false
                rowPicker.value = rowCount
            }
            "viewges" -> {
                rowPicker.visibility = View.GONE
                colPicker.minValue = 1
                colPicker.maxValue = 5
                colPicker.wrapSelectorWheel = false
            }
            "dock" -> {
                rowPicker.visibility = View.GONE
                colPicker.minValue = 1
                colPicker.maxValue = 8
                colPicker.wrapSelectorWheel = false
            }
            else -> {
                rowPicker.visibility = View.GONE
                colPicker.minValue = 3
                colPicker.maxValue = 10
                colPicker.wrapSelectorWheel = false
            }
        }
        // The column value is set after the range for every type; the row value is set only in the
        // home and view branch.
        colPicker.value = colCount
        applyContainerParams()
    }

    interface OnSizeChosenListener {
        /**
         * Widths are column counts and heights are row counts. Opening at 4 columns by 5 rows and
         * picking 6 columns gives (4, 5, 6, 5, type).
         */
        fun onSizeSelected(oldWidth: Int, oldHeight: Int, newWidth: Int, newHeight: Int, type: String?)
    }

    class GridCellAdapter(items: ArrayList<String>?, private val owner: GridSizeDialog, context: Context) : ArrayAdapter<String?>(context, R.layout.gridcell, items as MutableList<String?>) {

        /**
         * Each position is its own view type, so the list only hands back a recycled view for the
         * same position, and getView can return it unchanged.
         */
        override fun getItemViewType(position: Int): Int {
            return position
        }

        override fun getView(position: Int, view: View?, viewGroup: ViewGroup): View {
            val contentView: View
            val contentLayout: LinearLayout
            if (view == null) {
                contentView = (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.gridcell, null, false)
                contentLayout = contentView.findViewById(R.id.contentLayout)
                // Cell layout params are created once per grid population and shared by all cells
                if (getNeedsParams(owner)) {
                    // Cells are sized cellWidth by cellSize as populateGrid left them.
                    setGridParams(owner, LinearLayout.LayoutParams(getCellWidth(owner), getCellSize(owner)))
                    setNeedsParams(owner, false)
                }
                contentLayout.layoutParams = getGridParams(owner)
                return contentView
            }
            return view
        }

        override fun getViewTypeCount(): Int {
            return count
        }
    }

    /**
     * Helpers that read and write the dialog's private state for the listeners and the adapter.
     */
    companion object {
        private fun cancel(gridSizeDialog: GridSizeDialog, view: View?) {
            gridSizeDialog.dialog?.cancel()
        }

        private fun onCancelled(gridSizeDialog: GridSizeDialog, dialogInterface: DialogInterface) {
            // The pickers are read only here, so the last values shown are the ones reported. The
            // row picker is shown and set only for home and view; other types keep their rows.
            if (gridSizeDialog.rowPicker.visibility == View.VISIBLE) gridSizeDialog.rowCount = gridSizeDialog.rowPicker.value
            gridSizeDialog.colCount = gridSizeDialog.colPicker.value
            // The starting size goes first, then the size the pickers show now.
            gridSizeDialog.listener.onSizeSelected(gridSizeDialog.initialCols, gridSizeDialog.initialRows, gridSizeDialog.colCount, gridSizeDialog.rowCount, gridSizeDialog.type)
        }

        private fun getCellSize(gridSizeDialog: GridSizeDialog): Int {
            return gridSizeDialog.cellSize
        }

        private fun getNeedsParams(gridSizeDialog: GridSizeDialog): Boolean {
            return gridSizeDialog.needsParams
        }

        private fun getGridParams(gridSizeDialog: GridSizeDialog): LinearLayout.LayoutParams? {
            return gridSizeDialog.gridParams
        }

        private fun getCellWidth(gridSizeDialog: GridSizeDialog): Int {
            return gridSizeDialog.cellWidth
        }

        private fun relayout(gridSizeDialog: GridSizeDialog) {
            gridSizeDialog.populateGrid()
        }

        private fun setRowCount(gridSizeDialog: GridSizeDialog, rows: Int) {
            gridSizeDialog.rowCount = rows
        }

        private fun setNeedsParams(gridSizeDialog: GridSizeDialog, needsParams: Boolean) {
            gridSizeDialog.needsParams = needsParams
        }

        private fun setGridParams(gridSizeDialog: GridSizeDialog, layoutParams: LinearLayout.LayoutParams?) {
            gridSizeDialog.gridParams = layoutParams
        }

        private fun setColCount(gridSizeDialog: GridSizeDialog, columns: Int) {
            gridSizeDialog.colCount = columns
        }
    }
}
