package model

/** One row of the nearby suggestions list: a zone, shown by its place or else its name. */
data class Suggestion(val id: Long, val name: String?, val place: Place?)

/** Where a suggestion parks: the zone's number and name. */
data class Place(val number: String, val name: String) {
    fun format(): String = "$number - $name"
}
