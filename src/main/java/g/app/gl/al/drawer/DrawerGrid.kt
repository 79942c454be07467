package g.app.gl.al.drawer

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.gl.launcher.AppItem
import app.gl.launcher.LauncherStore
import app.gl.launcher.R
import g.app.gl.al.activity.HomeActivity
import g.app.gl.al.activity.SizeSettings

/** The drawer's scrolling grid of entries (COLUMNNO columns); a tap hands the entry to [onItemClick], a long press opens IconEdit on it. */
class DrawerGrid(context: Context, attrs: AttributeSet?) : RecyclerView(context, attrs) {
    var onItemClick: (AppItem) -> Unit = {}
    var onItemLongClick: (AppItem) -> Unit = {}
    private var apps: List<AppItem> = emptyList()

    init {
        layoutManager = GridLayoutManager(context, LauncherStore.prefs.getInt("COLUMNNO", 4))
        adapter = object : Adapter<ViewHolder>() {
            override fun getItemCount() = apps.size
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
                object : ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.launcherview_icon_and_text, parent, false)) {}
            override fun onBindViewHolder(holder: ViewHolder, position: Int) {
                val app = apps[position]
                (context as HomeActivity).bindAppView(app, holder.itemView)
                holder.itemView.setOnClickListener { onItemClick(app) }
                holder.itemView.setOnLongClickListener { onItemLongClick(app); true }
            }
        }
    }

    /** COLUMNNO and the card (as SizeSettings' drawer preview draws it) anew; the cells bind again with the other sizes. */
    fun loadSettings() {
        (layoutManager as GridLayoutManager).spanCount = LauncherStore.prefs.getInt("COLUMNNO", 4)
        background = SizeSettings.cardBackground(context)
        adapter!!.notifyDataSetChanged()
    }

    fun showApps(list: List<AppItem>) {
        apps = ArrayList(list)
        adapter!!.notifyDataSetChanged()
    }
}
