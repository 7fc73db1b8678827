/*
 * Shows each ApkFile of the given list as an item_file row, with the file name in one text view
 * and the type and app name in the other. Taps, long presses and presses on the detail view go to
 * the two listener interfaces along with the row's position. The list is read on every bind and
 * count, so changes to it appear only after the adapter is notified.
 */
package apk.installer.apkinstaller.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import apk.installer.apkinstaller.R
import apk.installer.apkinstaller.d.ApkFile

/** One row a file: a tap, a long press and the detail control go to the listeners. */
class FileAdapter(
        private val list: List<ApkFile>,
        private val itemListener: ItemListener,
        private val detailListener: DetailListener
) : RecyclerView.Adapter<FileAdapter.ViewHolder>() {

    interface ItemListener {
        fun onItemClicked(holder: ViewHolder, position: Int)
        fun onItemLongClicked(holder: ViewHolder, position: Int)
    }

    interface DetailListener {
        fun onDetailClicked(position: Int)
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val fileName: TextView = view.findViewById(R.id.fileName)
        val fileInfo: TextView = view.findViewById(R.id.fileInfo)
        val detail: View = view.findViewById(R.id.detail)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_file, parent, false))

    override fun getItemCount() = list.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val file = list[position]
        holder.fileName.text = file.fileName
        holder.fileInfo.text = "${file.type}: ${file.appName}"
        // adapterPosition is read at click time rather than the bound position, so a row moved
        // since binding reports where it is now; it is -1 (NO_POSITION) for a row being removed.
        holder.itemView.setOnClickListener { itemListener.onItemClicked(holder, holder.adapterPosition) }
        holder.itemView.setOnLongClickListener {
            itemListener.onItemLongClicked(holder, holder.adapterPosition)
            true
        }
        holder.detail.setOnClickListener { detailListener.onDetailClicked(holder.adapterPosition) }
    }
}
