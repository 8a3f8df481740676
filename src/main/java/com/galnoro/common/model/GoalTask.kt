/*
 * Pairs a task id, site id and timestamp with that site's SiteDevices.
 */
package com.galnoro.common.model

data class GoalTask(val taskId: String,
                    val siteId: String,
                    val timestamp: String,
                    val devices: SiteDevices)
