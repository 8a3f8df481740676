/*
 * Holds one state value typed Any, so callers must cast it to use it.
 */
package com.galnoro.net.GalnoroService.model

class TasksResponse (
    val state: Any
)
