/*
 * Shows AppInfo rows in a RecyclerView. Each row's binding gets the shared ProxyAppsViewModel as
 * well as its own item, so the row layout can reach the model and not only the data. Rows are
 * created only through ViewHolder.from and filled in by bind.
 */
package com.jaltatec.wasel.ui.home.proxy_apps

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.jaltatec.wasel.databinding.LayoutAppsItemBinding
import com.jaltatec.wasel.pojo.app_info.AppInfo

/**
 * Items are compared with AppInfoDiffCallback, so submitList only rebinds the rows that differ.
 */
class ProxyAppsAdapter(private val viewModel: ProxyAppsViewModel) :
    ListAdapter<AppInfo, ProxyAppsAdapter.ViewHolder>(AppInfoDiffCallback()) {

    /**
     * getItem reads from the list that was last handed to submitList.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = getItem(position)
        holder.bind(viewModel, item)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder.from(parent)
    }


    /**
     * The private constructor means a holder can only be made through from, which inflates the
     * matching row binding.
     */
    class ViewHolder private constructor(private val binding: LayoutAppsItemBinding) :
        RecyclerView.ViewHolder(binding.root) {

        fun bind(viewModel: ProxyAppsViewModel, item: AppInfo) {
            binding.viewModel = viewModel
            binding.item = item
            // This applies the new values at once instead of on the next frame, so a recycled row
            // does not briefly show the previous item.
            binding.executePendingBindings()
        }

        companion object {
            fun from(parent: ViewGroup): ViewHolder {
                val layoutInflater = LayoutInflater.from(parent.context)
                // attachToParent is false because RecyclerView attaches the row itself. Passing
                // parent still gives the row the right layout params.
                val binding = LayoutAppsItemBinding.inflate(layoutInflater, parent, false)
                return ViewHolder(binding)
            }
        }
    }

}
