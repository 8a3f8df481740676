/*
 * Stores goal tasks through a Room DAO and moves them between statuses. Each operation runs on a
 * new thread and reports back through a callback on that same thread, never on the caller's
 * thread. init must run before any GoalTask call, because mGoalDao is lateinit and reading it
 * earlier throws. Status queries pass the enum's ordinal, so reordering GoalTaskEntity.Status
 * changes which stored rows match. Separate calls are not ordered against each other: two updates
 * to the same task can finish in either order.
 */
package com.galnoro.files

import android.content.Context
import com.galnoro.common.MyApplication
import com.galnoro.room.dao.GoalTaskDao
import com.galnoro.room.database.GalnoroAppDataBase
import com.galnoro.room.entity.GoalTaskEntity

object DBManager {
    private lateinit var mGoalDao: GoalTaskDao

    fun init(context: Context) {
        // The !! makes init throw if getInstance returns null.
        mGoalDao = GalnoroAppDataBase.getInstance(context)!!.goalTaskDao()
    }

    object GoalTask {
        fun create(
            path: String,
            activityId: String,
            siteId: String,
            taskId: String,
            timestamp: Long,
            triggerBy: String,
            mode: String,
            callback: (GoalTaskEntity) -> Unit
        ) {
            // The timestamp is stored as its decimal string, so 42L becomes "42", and the current
            // app version is recorded alongside it.
            val entity = GoalTaskEntity(
                null,
                activityId,
                taskId,
                siteId,
                timestamp.toString(),
                "",
                path,
                triggerBy,
                mode,
                MyApplication.versionName
            )
            Thread {
                mGoalDao.insert(entity)
                // The callback runs only after the insert returns, so the caller knows the row has
                // been written.
                return@Thread callback(entity)
            }.start()
        }

        fun ready(taskId: String, callback: () -> Unit) {
            Thread {
                mGoalDao.find(taskId)?.apply {
                    setStatus(GoalTaskEntity.Status.READY)
                    mGoalDao.update(this)
                }
                // The callback runs even when no task has this id, so it does not confirm that a
                // change was made.
                return@Thread callback()
            }.start()
        }

        fun uploading(taskId: String, callback: () -> Unit) {
            Thread {
                mGoalDao.find(taskId)?.apply {
                    setStatus(GoalTaskEntity.Status.UPLOADING)
                    mGoalDao.update(this)
                }
                return@Thread callback()
            }.start()
        }

        fun uploaded(taskId: String, callback: (GoalTaskEntity) -> Unit) {
            Thread {
                mGoalDao.find(taskId)?.apply {
                    setStatus(GoalTaskEntity.Status.UPLOADED)
                    mGoalDao.update(this)
                    // The callback is inside apply, so an unknown taskId leaves it uncalled, and a
                    // caller waiting on it never hears back.
                    return@Thread callback(this)
                }
            }.start()
        }

        fun resetUploading(callback: () -> Unit) {
            Thread {
                // Every UPLOADING row goes back to READY. The update and the callback still run
                // when the list is empty.
                mGoalDao.getAll(GoalTaskEntity.Status.UPLOADING.ordinal).onEach {
                    it.setStatus(GoalTaskEntity.Status.READY)
                }.apply {
                    // All UPLOADING tasks go back to READY in a single update.
                    mGoalDao.update(this)
                }
                return@Thread callback()
            }.start()
        }

        fun getAllReady(callback: (List<GoalTaskEntity>) -> Unit) {
            Thread {
                return@Thread callback(mGoalDao.getAll(GoalTaskEntity.Status.READY.ordinal))
            }.start()
        }

        fun popReady(callback: (GoalTaskEntity?) -> Unit) {
            Thread {
                // The callback receives whatever the DAO's pop returns for READY, which can be
                // null.
                return@Thread callback(mGoalDao.pop(GoalTaskEntity.Status.READY.ordinal))
            }.start()
        }

        fun getAllUploaded(callback: (List<GoalTaskEntity>) -> Unit) {
            Thread {
                return@Thread callback(mGoalDao.getAll(GoalTaskEntity.Status.UPLOADED.ordinal))
            }.start()
        }

        fun popUploaded(callback: (GoalTaskEntity?) -> Unit) {
            Thread {
                return@Thread callback(mGoalDao.pop(GoalTaskEntity.Status.UPLOADED.ordinal))
            }.start()
        }

        fun failed(taskId: String, callback: (GoalTaskEntity) -> Unit) {
            Thread {
                mGoalDao.find(taskId)?.apply {
                    setStatus(GoalTaskEntity.Status.FAILED)
                    mGoalDao.update(this)
                    // As with uploaded, an unknown taskId means the callback is never called.
                    return@Thread callback(this)
                }
            }.start()
        }

        fun delete(taskId: String, callback: () -> Unit) {
            Thread {
                mGoalDao.deleteTask(taskId)
                // The callback runs after deleteTask whether or not any row matched.
                return@Thread callback()
            }.start()
        }
    }
}
