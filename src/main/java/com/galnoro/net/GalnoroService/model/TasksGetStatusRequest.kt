/*
 * Wraps a single task id string, readable only within this module.
 */
package com.galnoro.net.GalnoroService.model

class TasksGetStatusRequest (
    internal val taskId: String
)
