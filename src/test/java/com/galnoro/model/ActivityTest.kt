/*
 * Checks that Activity.generate builds an activity from a server JSON object and gives null when
 * the object's siteIds is null rather than a list.
 */
package com.galnoro.model

import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ActivityTest {

    private fun json(text: String) = JsonParser().parse(text).asJsonObject

    @Test
    fun generateReadsTheServersActivity() {
        val activity = Activity.generate(json("""{"activity_id":"a1","activity_name":"Cup","siteIds":[],
            "type":"multicam","address":"here","mark":"m","ispartner":true,"create_time":"2020"}"""))!!
        // With an empty siteIds array, the activity's own id becomes its only site ID.
        assertEquals(arrayListOf("a1"), activity.siteIDs)
        assertEquals(Activity.Types.MULTICAM, activity.type)
        assertEquals(true, activity.isPartner)
    }

    @Test
    fun generateRefusesAnActivityWithoutSites() {
        assertNull(Activity.generate(json("""{"activity_id":"a1","activity_name":"Cup","siteIds":null}""")))
    }
}
