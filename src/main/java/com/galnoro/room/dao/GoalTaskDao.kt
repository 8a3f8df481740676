/*
 * Room data-access interface for the goalTask table, keyed for lookups and deletes by the taskId
 * text rather than the generated id. Status queries take the Int ordinal that the entity stores
 * for its Status enum.
 */
package com.galnoro.room.dao

import android.arch.persistence.room.Dao
import android.arch.persistence.room.Insert
import android.arch.persistence.room.OnConflictStrategy
import android.arch.persistence.room.Query
import android.arch.persistence.room.Update

import com.galnoro.room.entity.GoalTaskEntity

@Dao
interface GoalTaskDao {

    /**
     * A row whose primary key id already exists is replaced, while an entity with a null id gets a
     * new generated id and is added as a new row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(goalTaskEntity: GoalTaskEntity)

    /**
     * null when no row has the id.
     */
    @Query("SELECT * from goalTask where taskId = :taskId")
    fun find(taskId: String): GoalTaskEntity?

    @Update
    fun update(task: GoalTaskEntity)

    @Update
    fun update(tasks: List<GoalTaskEntity>)

    @Query("SELECT * from goalTask")
    fun getAll(): List<GoalTaskEntity>

    /**
     * The parameter is Status.ordinal, e.g. 1 for READY.
     */
    @Query("SELECT * from goalTask where status = :status")
    fun getAll(status: Int): List<GoalTaskEntity>

    /**
     * The query has no ORDER BY, so it does not fix which row comes back when several share the
     * status.
     */
    @Query("SELECT * from goalTask where status = :status LIMIT 1")
    fun pop(status: Int): GoalTaskEntity?

    @Query("DELETE from goalTask where taskId = :taskId")
    fun deleteTask(taskId: String)

    @Query("DELETE from goalTask")
    fun deleteAll()
}
