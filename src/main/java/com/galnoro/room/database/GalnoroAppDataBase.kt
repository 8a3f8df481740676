/*
 * Keeps a single Room database on the file "mome.db" at schema version 6, holding the
 * GoalTaskEntity table. getInstance builds it on first call and caches it. Five chained migrations
 * each add the columns the entity gained at that step, so an older on-disk file reaches version 6
 * without losing rows. destroyInstance drops the cached reference, so the next getInstance builds
 * a fresh instance.
 */
package com.galnoro.room.database

import android.arch.persistence.db.SupportSQLiteDatabase
import android.arch.persistence.room.Database
import android.arch.persistence.room.Room
import android.arch.persistence.room.RoomDatabase
import android.arch.persistence.room.migration.Migration
import android.content.Context

import com.galnoro.room.dao.GoalTaskDao
import com.galnoro.room.entity.GoalTaskEntity

/**
 * The version must equal the end of the last migration; raising it needs a matching Migration
 * added to the builder below.
 */
@Database(entities = [GoalTaskEntity::class], version = 6)
abstract class GalnoroAppDataBase : RoomDatabase() {

    /**
     * Room generates the implementation and returns the DAO bound to this database.
     */
    abstract fun goalTaskDao(): GoalTaskDao

    companion object {
        /**
         * Shared cache filled by getInstance and cleared by destroyInstance.
         */
        private var INSTANCE: GalnoroAppDataBase? = null

        /**
         * NOT NULL with an empty-text default matches the entity's non-null shift field and fills
         * rows that already exist.
         */
        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE 'goalTask'  ADD COLUMN 'shift' TEXT DEFAULT '' NOT NULL")
            }
        }

        private val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // No default and no NOT NULL, because the entity's filePath is a nullable String,
                // so existing rows hold null.
                database.execSQL("ALTER TABLE 'goalTask'  ADD COLUMN 'filePath' TEXT")
            }
        }

        private val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // The columns the entity declares (appVersion holds version), non-null like its
                // fields; existing rows get empty texts and the entity's default status, CREATED.
                database.execSQL("ALTER TABLE 'goalTask'  ADD COLUMN 'triggerBy' TEXT DEFAULT '' NOT NULL")
                database.execSQL("ALTER TABLE 'goalTask'  ADD COLUMN 'appVersion' TEXT DEFAULT '' NOT NULL")
                database.execSQL("ALTER TABLE 'goalTask'  ADD COLUMN 'status' INTEGER DEFAULT 0 NOT NULL")
            }
        }

        private val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Matches the non-null mode field, and existing rows get empty text.
                database.execSQL("ALTER TABLE 'goalTask'  ADD COLUMN 'mode' TEXT DEFAULT '' NOT NULL")
            }
        }

        private val MIGRATION_5_6 = object : Migration(5, 6) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE 'goalTask'  ADD COLUMN 'activityId' TEXT DEFAULT '' NOT NULL")
            }
        }

        fun getInstance(context: Context): GalnoroAppDataBase? {
            if (INSTANCE == null) {
                synchronized(GalnoroAppDataBase::class) {
                    // On open, Room runs every migration from the file's version upward in order.
                    // For example, a version 3 file runs 3_4, then 4_5, then 5_6.
                    INSTANCE = Room.databaseBuilder(
                        context,
                        GalnoroAppDataBase::class.java, "mome.db"
                    )
                        .addMigrations(MIGRATION_1_2)
                        .addMigrations(MIGRATION_2_3)
                        .addMigrations(MIGRATION_3_4)
                        .addMigrations(MIGRATION_4_5)
                        .addMigrations(MIGRATION_5_6)
                        .build()
                }
            }
            return INSTANCE
        }

        /**
         * The next getInstance call builds a new database object.
         */
        fun destroyInstance() {
            INSTANCE = null
        }
    }
}
