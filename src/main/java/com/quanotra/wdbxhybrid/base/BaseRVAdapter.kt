/*
 * Generic RecyclerView adapter over a list of items, where subclasses create view-binding holders
 * and fill each one in convert.
 */
package com.quanotra.wdbxhybrid.base

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding

abstract class BaseRVAdapter<T, VB : ViewBinding> : RecyclerView.Adapter<BaseViewHolder<VB>>() {
    /**
     * Assigning a list redraws every row, and the list is stored as given rather than copied.
     */
    var data: List<T> = emptyList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    abstract fun viewHolder(parent: ViewGroup): BaseViewHolder<VB>

    abstract fun convert(binding: VB, item: T, position: Int)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = viewHolder(parent)

    override fun onBindViewHolder(holder: BaseViewHolder<VB>, position: Int) = convert(holder.binding, data[position], position)

    override fun getItemCount() = data.size
}
