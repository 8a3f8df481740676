/*
 * Describes an activity parsed from a JSON object, with its site ids and a kind of MOMENT or
 * MULTICAM. generate checks the required keys, normalizes the site list and the type, and builds
 * the data object, returning null when a required key is missing or null.
 */
package com.galnoro.model

import com.google.gson.JsonObject

data class Activity constructor(var id: String,
                                var name: String,
                                var siteIDs: ArrayList<String>? = ArrayList<String>(),
                                var address: String? = null,
                                var mark: String? = null,
                                var isPartner: Boolean = false,
                                var type: Types = Types.MOMENT,
                                var time: String? = null) {
    /**
     * Declared in the class body, so host and provider are not part of equals, hashCode, copy or
     * the component functions.
     */
    var host: String? = null
    var provider: String? = null

    /**
     * value is the lowercase text used in JSON and preferences; parsing uppercases it to match the
     * constant name.
     */
    enum class Types constructor(val value: String?) {
        MOMENT("moment"),
        MULTICAM("multicam")
    }

    override fun toString(): String {
        return name
    }

    companion object {
        fun generate(jObj: JsonObject): Activity? {
            val actId = if (jObj.has("activity_id")) jObj.get("activity_id").asString else null
            if (actId == null) return null
            val actName = if (jObj.has("activity_name")) jObj.get("activity_name").asString else null
            if (actName == null) return null
            if (!jObj.has("siteIds")) {
                return null
            }

            if (jObj.get("siteIds").isJsonNull) return null

            val siteIds = jObj.get("siteIds").asJsonArray
            // An empty array falls back to the activity's own id, so [] with id "42" becomes
            // ["42"]; this also changes the array inside jObj.
            if (siteIds.size() == 0) {
                siteIds.add(actId)
            }
            val listSiteIds: ArrayList<String> = ArrayList()
            for (siteId in siteIds) {
                listSiteIds.add(siteId.asString)
            }

            val typeStr = jObj.get("type")?.asString
            var typeVal = jObj.get("type")?.asString
            // A missing or blank type becomes "moment"; unknown text such as "live" makes valueOf
            // throw and also falls back to MOMENT, while "multicam" gives MULTICAM.
            if (typeStr.isNullOrBlank()) typeVal = Activity.Types.MOMENT.value
            var type: Activity.Types
            try {
                type = Activity.Types.valueOf(typeVal!!.toUpperCase())
            } catch (e: Exception) {
                type = Activity.Types.MOMENT
            }

            val address = jObj.get("address").asString
            val mark = jObj.get("mark").asString
            // Defaults to false when the key is absent.
            val ispartner = if (jObj.has("ispartner")) jObj.get("ispartner").asBoolean else false
            val time = jObj.get("create_time").asString


            return Activity(actId, actName, listSiteIds, address, mark, ispartner, type, time)
        }
    }
}
