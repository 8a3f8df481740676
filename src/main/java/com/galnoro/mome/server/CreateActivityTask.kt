/*
 * Creates an activity by posting its name and mark as a raw JSON body, authorised with a bearer
 * token.
 */
package com.galnoro.mome.server

import com.google.gson.JsonObject

import java.io.DataOutputStream

class CreateActivityTask(callback: OnPost?, private val mToken: String)
    : PostTask(callback, dataType = DataType.RAW) {
    override fun extraHeaders(): Map<String, String> {
        val headers = HashMap<String, String>()
        headers.put("Authorization", "Bearer $mToken")
        return headers
    }

    override fun upload(ws: DataOutputStream, vararg params: Any) {
        val name = params[0] as String
        val mark = params[1] as String

        val activityData = JsonObject()
        activityData.addProperty("activity_name", name)
        activityData.addProperty("mark", mark)

        uploadJson(ws, activityData)
    }

    override fun subUrl() = "activity"

    companion object {
        /**
         * Builds the task and starts it at once, passing name then mark in the order upload reads
         * them from params; the caller's OnPost is handed to the task unchanged.
         */
        fun create(callback: OnPost?, token: String, name: String, mark: String): CreateActivityTask{
            val task = CreateActivityTask(callback, token)
            task.execute(name, mark)
            return task
        }
    }
}
