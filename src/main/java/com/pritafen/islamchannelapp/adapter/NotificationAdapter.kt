/*
 * Binds notification records to list rows, each showing the message body, how long ago it was
 * created and whether it is unread. Unread rows get a highlighted background and black text, while
 * read rows use a plain background and grey text. The value passed to setPos decides which row is
 * drawn expanded to eight lines on the next bind. Tapping a row expands it and restyles it as read
 * at once, and tells clickHandler its position only if it was unread.
 */
package com.pritafen.islamchannelapp.adapter

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.pritafen.islamchannelapp.R
import com.pritafen.islamchannelapp.model.NotificationData

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

class NotificationAdapter(var data: ArrayList<NotificationData>, private val clickHandler: RecyclerViewOnClick) : RecyclerView.Adapter<NotificationAdapter.ViewHolder>() {
    /**
     * Position of the expanded row, where -1 means no row, since adapter positions start at 0.
     */
    private var selectedPos = -1
    fun setPos(pos: Int) {
        selectedPos = pos
    }

    override fun getItemCount(): Int {
        return data.size
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.notification_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val context = holder.itemView.context
        // Every row other than the selected one is reset to one line, because recycled holders
        // keep the line limit of the row they last showed.
        if (position == selectedPos)
            holder.txtDetail.maxLines = 8
        else
            holder.txtDetail.maxLines = 1
        holder.txtDetail.text = data[position].attributes.data.body
        // created_at is read as day-month-year with 24-hour time, in the GMT+1 zone.
        val formatter = SimpleDateFormat("dd-MM-yyyy HH:mm:ss")
        formatter.timeZone = TimeZone.getTimeZone("GMT+1")
        var date: Date? = null
        try {
            date = formatter.parse(data[position].attributes.created_at!!)
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        val cal = Calendar.getInstance()
        // Milliseconds from the creation time to now.
        val diff = cal.time.time - date!!.time
        // One day is 86,400,000 ms, and dividing down gives 3,600,000 for an hour, 60,000 for a
        // minute and 1,000 for a second.
        val daysInMilli = 1000 * 60 * 60 * 24
        val hoursInMilli = daysInMilli / 24
        val minutesInMilli = hoursInMilli / 60
        val secondsInMilli = minutesInMilli / 60
        // Each count is the whole gap truncated to its own unit, so 90 minutes gives days 0, hours
        // 1 and minutes 90, and the chain below picks the largest nonzero unit to show "1 hour
        // ago".
        val days = (diff / (daysInMilli)).toInt()
        val hours = (diff / (hoursInMilli)).toInt()
        val minutes = (diff / (minutesInMilli)).toInt()
        val seconds = (diff / (secondsInMilli)).toInt()
        if (days > 0)
            if (days == 1)
                holder.txtTime.text = "$days day ago"
            else
                holder.txtTime.text = "$days days ago"
        else if (hours > 0)
            if (hours == 1)
                holder.txtTime.text = "$hours hour ago"
            else
                holder.txtTime.text = "$hours hours ago"
        else if (minutes > 0)
            if (minutes == 1)
                holder.txtTime.text = "$minutes minute ago"
            else
                holder.txtTime.text = "$minutes minutes ago"
        else
        if (seconds > 0)
            if (seconds == 1)
                holder.txtTime.text = "$seconds second ago"
            else
                holder.txtTime.text = "$seconds seconds ago"
        else
            holder.txtTime.text = "0 seconds ago"
        // A null read_at marks the notification as unread.
        if (data[position].attributes.read_at == null) {
            holder.rl.setBackgroundResource(R.drawable.notification_selected)
            holder.txtTime.setTextColor(Color.BLACK)
            holder.txtDetail.setTextColor(Color.BLACK)
        } else {
            holder.rl.setBackgroundResource(R.drawable.notification_item_background)
            holder.txtTime.setTextColor(ContextCompat.getColor(context, R.color.black_50))
            holder.txtDetail.setTextColor(ContextCompat.getColor(context, R.color.black_50))
        }
        // The row is restyled as read without waiting for the data to change, and a tap on an
        // already read item only expands it.
        holder.itemView.setOnClickListener { view ->
            holder.txtDetail.maxLines = 8
            holder.rl.setBackgroundResource(R.drawable.notification_item_background)
            holder.txtTime.setTextColor(ContextCompat.getColor(context, R.color.black_50))
            holder.txtDetail.setTextColor(ContextCompat.getColor(context, R.color.black_50))
            if (data[position].attributes.read_at == null)
                clickHandler.onItemClick(position)
        }
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val txtDetail: TextView = view.findViewById(R.id.txtDetail)
        val rl: RelativeLayout = view.findViewById(R.id.rlNotification)
        val txtTime: TextView = view.findViewById(R.id.txtTime)
    }
}
