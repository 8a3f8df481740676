/*
 * Holds a task state, three camera statuses and a worker, and every field defaults to an empty
 * string.
 */
package com.galnoro.net.GalnoroService.model

class TasksGetStatusResponse(
      val state: String = "",
      val videoCam_0_status: String = "",
      val videoCam_1_status: String = "",
      val videoCam_2_status: String = "",
      val worker: String = ""
)
