/*
 * Carries a site ID, three separate device IDs, a task ID and a timestamp, all as strings.
 */
package com.galnoro.net

data class OnGoalEvent(val siteId: String,
                       val deviceId_0: String,
                       val deviceId_1: String,
                       val deviceId_2: String,
                       val taskId: String,
                       val timestamp: String)
