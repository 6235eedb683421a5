/*
 * Shows DlnaDevice entries by name in a RecyclerView, or a no-device message in its place when the
 * list is empty. onCreate binds both views, attaches DeviceAdapter over the activity's own devices
 * list and then sets which view is visible. The adapter keeps a reference to that same list
 * object, so any change to it shows up only after the adapter is notified and updateEmptyState
 * runs again.
 */
package dev.google.ytvclib.ui.dlna

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import dev.google.ytvplayer.R

class ControlActivity : AppCompatActivity() {

    private val devices = ArrayList<DlnaDevice>()

    private lateinit var deviceList: RecyclerView
    private lateinit var noDevice: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_control)
        deviceList = findViewById(R.id.deviceList)
        noDevice = findViewById(R.id.no_device)
        deviceList.layoutManager = LinearLayoutManager(this)
        deviceList.adapter = DeviceAdapter(devices)
        updateEmptyState()
    }

    private fun updateEmptyState() {
        // Exactly one of the two views is visible: the message when there are no devices, the list
        // otherwise.
        noDevice.visibility = if (devices.isEmpty()) View.VISIBLE else View.GONE
        deviceList.visibility = if (devices.isEmpty()) View.GONE else View.VISIBLE
    }

    private class DeviceAdapter(private val items: List<DlnaDevice>) :
        RecyclerView.Adapter<DeviceAdapter.VH>() {

        class VH(view: View) : RecyclerView.ViewHolder(view) {
            val name: TextView = view.findViewById(R.id.device_name)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.list_device, parent, false)
            return VH(view)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            // Rows bind by index into the shared list.
            holder.name.text = items[position].name
        }

        override fun getItemCount(): Int = items.size
    }
}
