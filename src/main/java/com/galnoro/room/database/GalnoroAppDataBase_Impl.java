/*
 * Room's concrete database for GalnoroAppDataBase. createOpenHelper gives a RoomOpenHelper a
 * delegate that creates, drops and validates the GoalTask table at schema version 6, then passes
 * the configuration to the configured SQLite helper factory. The invalidation tracker watches only
 * GoalTask. clearAllTables empties that table, and goalTaskDao builds one shared DAO the first
 * time it is needed.
 */
package com.galnoro.room.database;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import com.galnoro.room.dao.GoalTaskDao;
import com.galnoro.room.dao.GoalTaskDao_Impl;

import java.util.HashMap;
import java.util.HashSet;

/**
 * The database Room builds for GalnoroAppDataBase (Room looks this class up by name). Version 6
 * has the one GoalTask table whose eleven columns GoalTaskDao_Impl binds and reads.
 */
@SuppressWarnings("unchecked")
public class GalnoroAppDataBase_Impl extends GalnoroAppDataBase {
  /**
   * volatile, so the unlocked read in goalTaskDao sees a DAO that another thread has fully built.
   */
  private volatile GoalTaskDao _goalTaskDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(6) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // The columns and nullability here must match the TableInfo built in validateMigration.
        // Apart from the autoincrementing id, filePath is the only nullable column.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `GoalTask` (`status` INTEGER NOT NULL, `id` INTEGER PRIMARY KEY AUTOINCREMENT, `activityId` TEXT NOT NULL, `taskId` TEXT NOT NULL, `siteId` TEXT NOT NULL, `timestamp` TEXT NOT NULL, `shift` TEXT NOT NULL, `filePath` TEXT, `triggerBy` TEXT NOT NULL, `mode` TEXT NOT NULL, `appVersion` TEXT NOT NULL)");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `GoalTask`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // Passes creation on to each callback registered with the builder, in order.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // Stores the open database and sets up the invalidation tracker before any onOpen callback
        // runs.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // The expected schema, with the type, not-null flag and primary-key position of each of
        // the eleven columns; id is the only key column, at position 1.
        final HashMap<String, TableInfo.Column> _columnsGoalTask = new HashMap<String, TableInfo.Column>(11);
        _columnsGoalTask.put("status", new TableInfo.Column("status", "INTEGER", true, 0));
        _columnsGoalTask.put("id", new TableInfo.Column("id", "INTEGER", false, 1));
        _columnsGoalTask.put("activityId", new TableInfo.Column("activityId", "TEXT", true, 0));
        _columnsGoalTask.put("taskId", new TableInfo.Column("taskId", "TEXT", true, 0));
        _columnsGoalTask.put("siteId", new TableInfo.Column("siteId", "TEXT", true, 0));
        _columnsGoalTask.put("timestamp", new TableInfo.Column("timestamp", "TEXT", true, 0));
        _columnsGoalTask.put("shift", new TableInfo.Column("shift", "TEXT", true, 0));
        _columnsGoalTask.put("filePath", new TableInfo.Column("filePath", "TEXT", false, 0));
        _columnsGoalTask.put("triggerBy", new TableInfo.Column("triggerBy", "TEXT", true, 0));
        _columnsGoalTask.put("mode", new TableInfo.Column("mode", "TEXT", true, 0));
        _columnsGoalTask.put("appVersion", new TableInfo.Column("appVersion", "TEXT", true, 0));
        final TableInfo _infoGoalTask = new TableInfo("GoalTask", _columnsGoalTask, new HashSet<TableInfo.ForeignKey>(0), new HashSet<TableInfo.Index>(0));
        // Reads the table's actual columns. Any difference, such as a missing column or a change
        // in nullability, fails the open with both descriptions.
        final TableInfo _existingGoalTask = TableInfo.read(_db, "GoalTask");
        if (! _infoGoalTask.equals(_existingGoalTask)) {
          throw new IllegalStateException("Migration didn't properly handle GoalTask(com.galnoro.room.entity.GoalTaskEntity).\n"
                  + " Expected:\n" + _infoGoalTask + "\n"
                  + " Found:\n" + _existingGoalTask);
        }
      }
    }, "7c3e5b2a9d41f08e6a1b3c5d7e9f0a12", "2f0e4d6c8b1a3957e4c2d0b8a6f41e3c");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Only GoalTask is watched, so observers hear about changes to that table alone.
    return new InvalidationTracker(this, "GoalTask");
  }

  @Override
  public void clearAllTables() {
    // Throws on the main thread unless the builder allowed main-thread queries.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `GoalTask`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Once the transaction has ended, a full WAL checkpoint moves pending pages into the main
      // file. VACUUM, which SQLite rejects inside a transaction, then runs only when no outer
      // transaction is still open.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public GoalTaskDao goalTaskDao() {
    // Double-checked locking: the fast path skips the lock once the DAO exists, and the second
    // check keeps two threads from each building one.
    if (_goalTaskDao != null) {
      return _goalTaskDao;
    } else {
      synchronized(this) {
        if(_goalTaskDao == null) {
          _goalTaskDao = new GoalTaskDao_Impl(this);
        }
        return _goalTaskDao;
      }
    }
  }
}
