/*
 * A task update made of type, site and task ids, three file names, state and access token, all
 * strings.
 */
package com.galnoro.net.GalnoroService.model

class TaskUpdateRequest (
    internal val type: String,
    internal val siteId: String,
    internal val taskId: String,
    internal val fileName1: String,
    internal val fileName2: String,
    internal val fileName3: String,
    internal val state: String,
    internal val accessToken: String
)
