package legend

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.passportparking.mobile.motu.R
import io.parking.core.data.map.LegendPin

/** The map legend: one row per pin, its icon in the pin's colour beside its name. */
class MapLegendPinsAdapter : RecyclerView.Adapter<MapLegendPinsAdapter.PinViewHolder>() {
    class PinViewHolder(view: View) : RecyclerView.ViewHolder(view)

    private var pins: List<LegendPin> = emptyList()

    fun submitPins(pins: List<LegendPin>) {
        this.pins = pins
        notifyDataSetChanged()
    }

    override fun getItemCount() = pins.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        PinViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.view_map_legend_item, parent, false))

    override fun onBindViewHolder(holder: PinViewHolder, position: Int) {
        val pin = pins[position]
        holder.itemView.findViewById<ImageView>(R.id.legendIcon).setColorFilter(Color.parseColor(pin.color))
        holder.itemView.findViewById<TextView>(R.id.legendText).text = pin.name
    }
}
