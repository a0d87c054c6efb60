/*
 * Shows every entry of the shared Devices.list as one RecyclerView row, reading the list directly
 * on each bind instead of keeping a copy. The dot color comes from whether Devices holds a live
 * connection, and the row tint and the ACTIVE tag come from the selection flag. Taps and long
 * presses hand the row's Device back to the caller's callbacks.
 */
package com.valdetra.adbcenter

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

// Tap and long-press actions are supplied by the caller.
class DeviceAdapter(
    private val onTap: (Device) -> Unit,
    private val onHold: (Device) -> Unit
) : RecyclerView.Adapter<DeviceAdapter.VH>() {

    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val row: View = v.findViewById(R.id.row)
        val dot: View = v.findViewById(R.id.dot)
        val host: TextView = v.findViewById(R.id.txtHost)
        val sub: TextView = v.findViewById(R.id.txtSub)
        val pick: TextView = v.findViewById(R.id.txtPick)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(LayoutInflater.from(parent.context).inflate(R.layout.item_device, parent, false))

    /**
     * The count reads the shared list, so rows match only after the adapter is notified of list
     * changes.
     */
    override fun getItemCount(): Int = Devices.list.size

    override fun onBindViewHolder(holder: VH, position: Int) {
        val d = Devices.list[position]
        // Liveness comes from the connection map, not the state text, so the dot and the subtitle
        // can disagree after a drop.
        val online = Devices.connection(d) != null
        holder.host.text = d.id
        // For example, model "M1" with state "connected" gives "M1  -  connected", and an empty
        // model shows only the state.
        holder.sub.text = if (d.model.isEmpty()) d.state else "${d.model}  -  ${d.state}"
        holder.dot.setBackgroundColor(Color.parseColor(if (online) "#24C482" else "#C44040"))
        holder.pick.text = if (d.selected) "ACTIVE" else ""
        holder.row.setBackgroundColor(
            Color.parseColor(if (d.selected) "#33488EF6" else "#2A2D35")
        )
        holder.row.setOnClickListener { onTap(d) }
        // Returning true consumes the long press, so the tap callback does not also fire.
        holder.row.setOnLongClickListener { onHold(d); true }
    }
}
