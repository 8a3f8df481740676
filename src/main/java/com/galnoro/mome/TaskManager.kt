/*
 * Moves goal-task file uploads through database states, from ready to uploading to uploaded or
 * failed, and finally deletes the row. taskReady marks one task ready, reports it to the API
 * unless the current activity is MULTICAM, and starts its upload. startUpload does the same for
 * every ready task. fileUploaded deletes the local file, reports it, removes the row and then runs
 * startUpload again, so each finished upload triggers another pass over the queue. resume resets
 * tasks stuck uploading and re-runs completion handling for tasks already marked uploaded.
 */
package com.galnoro.mome

import com.galnoro.files.DBManager
import com.galnoro.model.Activity
import com.galnoro.model.ActivityManager
import com.galnoro.net.ApiManager
import com.galnoro.net.UploadService
import com.galnoro.room.entity.GoalTaskEntity
import java.io.File
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

object TaskManager {

    fun resume() {
        // startUpload runs once the reset is done, so the reset tasks are among the ready ones it
        // queries.
        DBManager.GoalTask.resetUploading {
            startUpload()
        }
        // Tasks already in the uploaded state still need their file deleted, their event sent and
        // their row removed, so each one goes back through fileUploaded.
        DBManager.GoalTask.getAllUploaded {
            for (t in it) {
                fileUploaded(t.taskId)
            }
        }
    }

    fun taskReady(entity: GoalTaskEntity) {
        DBManager.GoalTask.ready(entity.taskId) {
            GlobalScope.launch {
                val filePath = entity.filePath!!
                val fileName = File(filePath).name
                // MULTICAM activities skip the create-task event but are still uploaded.
                if (ActivityManager.currentActivity?.type != Activity.Types.MULTICAM) {
                    ApiManager.event_create_task(entity.activityId, entity.siteId, entity.taskId, 1, entity.triggerBy, entity.mode, fileName, ConfigManager.getConfigs(), entity.version)
                }
                DBManager.GoalTask.uploading(entity.taskId) {
                    // The provider and host come from the current activity at upload time, not
                    // from the entity's activityId.
                    val meta = getUploadProvider()
                    // The HTTP file server stores files under the activity id
                    val fileKey = if (meta.provider == UploadService.Provider.AliCloud) fileName else "${ActivityManager.currentActivity?.id ?: "No_Activity_Id"}/$fileName"
                    UploadService.startUploading(
                        MoMeApplication.instance,
                        meta.provider,
                        meta.host,
                        Activity.Types.MOMENT.value!!,
                        entity.taskId,
                        fileKey,
                        entity.filePath!!
                    )
                }
            }
        }
    }

    /**
     * Each ready task is moved to uploading before its upload starts. This runs after the reset in
     * resume and after every completed upload.
     */
    private fun startUpload() {
        DBManager.GoalTask.getAllReady {
            for (t in it) {
                val filePath = t.filePath!!
                val fileName = File(filePath).name
                DBManager.GoalTask.uploading(t.taskId) {
                    val meta = getUploadProvider()
                    // The HTTP file server stores files under the activity id
                    val fileKey = if (meta.provider == UploadService.Provider.AliCloud) fileName else "${ActivityManager.currentActivity?.id ?: "No_Activity_Id"}/$fileName"
                    UploadService.startUploading(
                        MoMeApplication.instance,
                        meta.provider,
                        meta.host,
                        Activity.Types.MOMENT.value!!,
                        t.taskId,
                        fileKey,
                        t.filePath!!
                    )
                }
            }
        }
    }

    fun fileUploaded(taskId: String) {
        DBManager.GoalTask.uploaded(taskId) { entity ->
            File(entity.filePath).delete()
            GlobalScope.launch {
                if (ActivityManager.currentActivity?.type != Activity.Types.MULTICAM) {
                    ApiManager.event_uploaded(entity.siteId, entity.taskId, File(entity.filePath).name, "0")
                }
                DBManager.GoalTask.delete(entity.taskId) {
                    // The next ready tasks start only after this row is gone.
                    startUpload()
                }
            }
        }
    }

    fun fileFailed(taskId: String) {
        // Only the database state is updated
        DBManager.GoalTask.failed(taskId) {

        }
    }

    // HTTP only when the activity uses the file server and gives a host, otherwise AliCloud
    private fun getUploadProvider() : UploadMeta {
        val activity = ActivityManager.currentActivity
        val host = activity?.host ?: ""
        val provider = activity?.provider ?: ""
        // A null activity yields two empty strings and so AliCloud. A file-server provider with a
        // blank host also falls back to AliCloud.
        val p = if (provider != "galnoro_file_server" || host.isBlank()) UploadService.Provider.AliCloud else UploadService.Provider.HTTP
        return UploadMeta(p, host)
    }

    /**
     * Keeps the provider and host from a single read of currentActivity together.
     */
    private class UploadMeta(
        val provider: UploadService.Provider,
        val host: String
    )
}
