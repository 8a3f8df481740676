/*
 * An immutable value holding a goal's task id, site id and timestamp, all as strings.
 */
package com.galnoro.net

data class GoalSuccess(val taskId:String,val siteId : String,val timestamp:String)
