// Stand-in for Mapbox's MapView (the Mapbox renderer isn't served): draws each Point feature as a
// dot scaled into the view, zones (features with an "id") in one colour and places in another,
// and reports the feature nearest a tap.
package com.mapbox.maps

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.mapbox.geojson.Feature
import com.mapbox.geojson.Point

class MapView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    var features: List<Feature> = emptyList()
        set(value) {
            field = value
            invalidate()
        }

    private var listener: ((QueriedFeature) -> Unit)? = null
    private var tapX = Float.NaN
    private var tapY = Float.NaN
    private val radius = 8 * resources.displayMetrics.density
    private val zonePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#1E88E5") }
    private val placePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#43A047") }

    fun setOnFeatureClickListener(listener: (QueriedFeature) -> Unit) {
        this.listener = listener
    }

    /** The feature whose dot is nearest to (x, y) in view coordinates, or null with no Point features. */
    fun queryNearest(x: Float, y: Float): QueriedFeature? = screenPoints()
        .minByOrNull { (_, p) -> (p.x - x) * (p.x - x) + (p.y - y) * (p.y - y) }
        ?.let { QueriedFeature(it.first) }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        screenPoints().forEach { (feature, p) ->
            canvas.drawCircle(p.x, p.y, radius, if (feature.hasProperty("id")) zonePaint else placePaint)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> return true
            MotionEvent.ACTION_UP -> {
                tapX = event.x
                tapY = event.y
                performClick()
                return true
            }
        }
        return super.onTouchEvent(event)
    }

    /** Reports the feature nearest the last tap, if there was one. */
    override fun performClick(): Boolean {
        val handled = super.performClick()
        if (tapX.isNaN()) return handled
        val found = queryNearest(tapX, tapY) ?: return handled
        listener?.invoke(found)
        return true
    }

    /** Each Point feature with its position, longitude and latitude scaled into the padded view bounds. */
    private fun screenPoints(): List<Pair<Feature, PointF>> {
        val points = features.mapNotNull { f -> (f.geometry() as? Point)?.let { f to it } }
        if (points.isEmpty()) return emptyList()
        val minLon = points.minOf { it.second.longitude() }
        val maxLon = points.maxOf { it.second.longitude() }
        val minLat = points.minOf { it.second.latitude() }
        val maxLat = points.maxOf { it.second.latitude() }
        val pad = 2 * radius
        val w = (width - 2 * pad).coerceAtLeast(0f)
        val h = (height - 2 * pad).coerceAtLeast(0f)
        return points.map { (feature, point) ->
            val fx = if (maxLon > minLon) (point.longitude() - minLon) / (maxLon - minLon) else 0.5
            val fy = if (maxLat > minLat) (maxLat - point.latitude()) / (maxLat - minLat) else 0.5
            feature to PointF(pad + (fx * w).toFloat(), pad + (fy * h).toFloat())
        }
    }
}
