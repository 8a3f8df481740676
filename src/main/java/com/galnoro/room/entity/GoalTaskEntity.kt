/*
 * One goalTask row with text identifiers, a timestamp kept as text, and an upload status. The
 * status is stored as the Int ordinal of the nested Status enum and is written through setStatus.
 * timestampLong turns the text timestamp into a number.
 */
package com.galnoro.room.entity

import android.arch.persistence.room.ColumnInfo
import android.arch.persistence.room.Entity
import android.arch.persistence.room.PrimaryKey

@Entity(tableName = "GoalTask")
data class GoalTaskEntity(

    @PrimaryKey(autoGenerate = true)
    var id: Long? = null,

    @ColumnInfo(name = "activityId")
    var activityId: String,

    @ColumnInfo(name = "taskId")
    var taskId: String,

    @ColumnInfo(name = "siteId")
    var siteId: String,

    @ColumnInfo(name = "timestamp")
    var timestamp: String,

    @ColumnInfo(name = "shift")
    var shift: String = "",

    @ColumnInfo(name = "filePath")
    var filePath: String? = null,

    @ColumnInfo(name = "triggerBy")
    var triggerBy: String,

    @ColumnInfo(name = "mode")
    var mode: String,

    @ColumnInfo(name = "appVersion")
    var version: String
) {
    /**
     * Stores the position, e.g. UPLOADING becomes 2.
     */
    fun setStatus(status: Status) {
        this.status = status.ordinal
    }

    // Stored as the ordinal of Status
    @ColumnInfo(name = "status")
    var status = Status.CREATED.ordinal


    /**
     * Empty or non-numeric text gives 0, e.g. "abc" becomes 0L and "1700" becomes 1700L.
     */
    fun timestampLong(): Long {
        return timestamp.toLongOrNull() ?: 0L
    }

    /**
     * Rows store the ordinal, so reordering or inserting constants changes what existing stored
     * numbers mean.
     */
    enum class Status {
        CREATED, READY, UPLOADING, UPLOADED, FAILED
    }
}
