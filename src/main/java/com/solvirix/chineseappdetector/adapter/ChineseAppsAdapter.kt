/*
 * Shows each CustomPackageInfo of the list it is given as a row of icon, name, size and uninstall
 * button, and reports a button press to UninstallListener only as an adapter position. The adapter
 * only reads the list, so that position is an index into the caller's own list.
 */
package com.solvirix.chineseappdetector.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.solvirix.chineseappdetector.R
import com.solvirix.chineseappdetector.listener.UninstallListener
import com.solvirix.chineseappdetector.modal.CustomPackageInfo

class ChineseAppsAdapter(
    private val list: List<CustomPackageInfo>,
    private val listener: UninstallListener
) : RecyclerView.Adapter<ChineseAppsAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val appIcon: ImageView = view.findViewById(R.id.appIcon)
        val appName: TextView = view.findViewById(R.id.appName)
        val appSize: TextView = view.findViewById(R.id.appSize)
        val uninstall: Button = view.findViewById(R.id.uninstall)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.item_chinese_app, parent, false)
    )

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val info = list[position]
        holder.appIcon.setImageDrawable(info.appIcon)
        holder.appName.text = info.appName
        holder.appSize.text = info.appSize
        // adapterPosition is read when the click happens, not captured at bind time, so it follows
        // rows that moved since binding; it is NO_POSITION (-1) once the holder is no longer
        // bound.
        holder.uninstall.setOnClickListener { listener.uninstall(holder.adapterPosition) }
    }

    override fun getItemCount() = list.size
}
