/*
 * Provides a simple elapsed-time logger and a dialog that lists paired cast devices so the user
 * can pick one to receive a command. showSilkCastDevices inflates the dialog, sizes it to the
 * display, and attaches an adapter that reads the shared pairDeviceList directly for its count and
 * its rows. Tapping a row writes that row's uuid into the command, sends the command and closes
 * the dialog. endTimer subtracts the startTime shared with startTimer; if startTimer was never
 * called, it subtracts zero and logs the raw clock value.
 */
package com.priletra.generic.android.mobile.tv.helper

import android.app.Activity
import android.app.Dialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.priletra.android.tools.Util
import com.priletra.android.tools.base.Command
import com.priletra.android.tools.base.Pairings
import com.priletra.generic.android.mobile.tv.networking.silkcast.SilkCast
import com.priletra.ottplayer.R

import kotlin.math.roundToInt

class HelperK {
    companion object {
        // Start time in milliseconds, set by startTimer
        var startTime: Long = 0

        /**
         * A second call before endTimer overwrites startTime, so only the latest start is
         * measured.
         */
        fun startTimer() {
            startTime = System.currentTimeMillis()
        }

        fun endTimer() {
            Util.log("Time taken => ${System.currentTimeMillis() - startTime}")
        }

        /**
         * Returns silently for a null activity; any exception thrown while building or showing the
         * dialog is logged, and no dialog appears.
         */
        fun showSilkCastDevices(activity: Activity?, command: Command){
            if (activity == null) return

            try {
                val dialog = Util.create(activity,
                    false,
                    true,
                    true,
                    R.layout.silk_cast_device_list)

                // Horizontal space left free around the dialog
                val padding = Util.dpToPixel(activity, if(Util.isLandscapeMode(activity)) 368f else 50f)

                // The width is the display width minus the padding, and the height is 266dp
                // converted; for example, if the padding converts to 150 px on a 1080 px display,
                // the dialog is 930 px wide.
                dialog?.window?.setLayout(
                    (Util.getDisplayPoint(activity).x - padding).roundToInt(),
                    Util.dpToPixel(activity, 266f).roundToInt()
                )

                // If the id is not found, both safe calls skip, and the dialog still shows but
                // with no list.
                dialog?.findViewById<RecyclerView?>(com.priletra.generic.android.mobile.tv.app.R.id.recyclerView)?.layoutManager =
                    LinearLayoutManager(activity)

                // The adapter receives the dialog so that a tap on a row can close it.
                dialog?.findViewById<RecyclerView?>(com.priletra.generic.android.mobile.tv.app.R.id.recyclerView)?.adapter =
                    CastRecyclerAdapter(activity, command, dialog)

                // This count includes disconnected pairings, which appear as blank rows.
                Util.log("Showing silk cast devices: ${SilkCast.pairDeviceList.size}")

                dialog?.show()
            } catch (e: Exception) {
                Util.log("Problem in showSilkCastDevices => $e", Util.LogType.ERROR)
            }
        }

        /**
         * Holds no copy of the list; the item count and every bound row are read from
         * pairDeviceList at the moment RecyclerView asks for them.
         */
        private class CastRecyclerAdapter(
            var activity: Activity?,
            var command: Command,
            var dialog: Dialog
        ) :
            RecyclerView.Adapter<CastRecyclerAdapter.CastViewHolder>() {
            override fun getItemCount(): Int {
                return SilkCast.pairDeviceList.size
            }

            /**
             * The parent is passed only for layout parameters; false keeps RecyclerView in charge
             * of attaching the row.
             */
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CastViewHolder {
                val view: View = LayoutInflater.from(parent.context)
                    .inflate(R.layout.silk_cast_device, parent, false)
                return CastViewHolder(view)
            }

            override fun onBindViewHolder(holder: CastViewHolder, position: Int) {
                try {
                    // An entry that is not a Pairings throws here; the exception is logged, and
                    // the holder keeps whatever text and uuid it last had.
                    val pairings = SilkCast.pairDeviceList[position] as Pairings
                    // Only connected pairings set the uuid and the device name; a disconnected one
                    // clears what a recycled row held. A click on a row without a deviceUUID throws;
                    // onClick logs it and the dialog stays open.
                    if (pairings.connected) {
                        holder.deviceUUID = pairings.uuid

                        holder.itemView.findViewById<TextView>(com.priletra.generic.android.mobile.tv.app.R.id.device).text = pairings.device
                    } else {
                        holder.deviceUUID = null
                        holder.itemView.findViewById<TextView>(com.priletra.generic.android.mobile.tv.app.R.id.device).text = ""
                    }
                } catch (e: Exception) {
                    Util.log("Problem in CastRecyclerAdapter => onBindViewHolder => $e")
                }
            }

            /**
             * Declared inner so it can reach the adapter's activity, command and dialog.
             */
            inner class CastViewHolder :
                RecyclerView.ViewHolder, View.OnClickListener {
                /**
                 * Stays null until a connected pairing is bound to this holder.
                 */
                var deviceUUID: String? = null

                /**
                 * The click listener and the font are set once per holder; later binds change only
                 * the text and deviceUUID.
                 */
                constructor(itemView: View) : super(itemView) {
                    itemView.setOnClickListener(this)
                    Helper.setFont(
                        activity,
                        itemView.findViewById(com.priletra.generic.android.mobile.tv.app.R.id.device),
                        Helper.Font.ONLY_BOLD
                    )
                }

                override fun onClick(v: View) {
                    try {
                        // cmd is the same object as command, not a copy, so device_id is written
                        // into the shared command and each later click overwrites it.
                        val cmd = command
                        cmd.device_id = deviceUUID!!

                        // The command is sent before the dialog is dismissed, so if sendCommand
                        // throws, the dialog stays open and the error is logged.
                        SilkCast.sendCommand(cmd)
                        dialog.dismiss()
                    } catch (e: Exception) {
                        Util.log("Problem in CastViewHolder => onClick => $e")
                    }
                }
            }

        }
    }
}
