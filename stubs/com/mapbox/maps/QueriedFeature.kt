// Stand-in for Mapbox's QueriedFeature: a feature found by a map query.
package com.mapbox.maps

import com.mapbox.geojson.Feature

class QueriedFeature(val feature: Feature)
