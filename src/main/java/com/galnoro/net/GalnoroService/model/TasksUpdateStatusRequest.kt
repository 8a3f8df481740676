/*
 * A task status update for a task id, role, position, shift and message, all strings.
 */
package com.galnoro.net.GalnoroService.model

class TasksUpdateStatusRequest(
    internal val taskId: String,
    internal val role: String,
    internal val position: String,
    internal val shift: String,
    internal val msg: String

)
