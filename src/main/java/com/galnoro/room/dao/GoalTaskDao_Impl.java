/*
 * Implements GoalTaskDao on a RoomDatabase for the GoalTask table, mapping GoalTaskEntity to
 * eleven columns. Writes use adapters and shared statements built once in the constructor and
 * reused, and each write runs in its own transaction that commits only if no exception escapes.
 * Reads take a pooled RoomSQLiteQuery, bind a task id or status, and map cursor rows back through
 * the entity's ten-argument constructor plus setStatus. They close the cursor and release the
 * query in finally. find and pop return the first matching row or null, and both getAll methods
 * return a list that may be empty but is never null.
 */
package com.galnoro.room.dao;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import com.galnoro.room.entity.GoalTaskEntity;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public class GoalTaskDao_Impl implements GoalTaskDao {
  /**
   * Database that owns every transaction and query below; all adapters and shared statements are
   * bound to it.
   */
  private final RoomDatabase __db;

  /**
   * Supplies the INSERT OR REPLACE statement and binds one entity into it for insert.
   */
  private final EntityInsertionAdapter __insertionAdapterOfGoalTaskEntity;

  /**
   * Supplies the UPDATE keyed by id; the two update methods call its handle and handleMultiple.
   */
  private final EntityDeletionOrUpdateAdapter __updateAdapterOfGoalTaskEntity;

  /**
   * Reused statement lent out by acquire and returned by release in deleteAll.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  /**
   * Reused one-parameter statement lent out by acquire and returned by release in deleteTask.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteTask;

  public GoalTaskDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfGoalTaskEntity = new EntityInsertionAdapter<GoalTaskEntity>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE means a row that conflicts on a unique or primary key is deleted and the new
        // one is inserted, instead of the insert failing.
        return "INSERT OR REPLACE INTO `GoalTask`(`status`,`id`,`activityId`,`taskId`,`siteId`,`timestamp`,`shift`,`filePath`,`triggerBy`,`mode`,`appVersion`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, GoalTaskEntity value) {
        // Placeholders are 1-based and follow the column list: status is first, id second, and
        // appVersion eleventh, filled from getVersion. Only status is bound without a null check;
        // each other field binds NULL when absent.
        stmt.bindLong(1, value.getStatus());
        if (value.getId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindLong(2, value.getId());
        }
        if (value.getActivityId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getActivityId());
        }
        if (value.getTaskId() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getTaskId());
        }
        if (value.getSiteId() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getSiteId());
        }
        if (value.getTimestamp() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getTimestamp());
        }
        if (value.getShift() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getShift());
        }
        if (value.getFilePath() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getFilePath());
        }
        if (value.getTriggerBy() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getTriggerBy());
        }
        if (value.getMode() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getMode());
        }
        if (value.getVersion() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getVersion());
        }
      }
    };
    this.__updateAdapterOfGoalTaskEntity = new EntityDeletionOrUpdateAdapter<GoalTaskEntity>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes a constraint failure abort this statement and throw, which then rolls
        // back the enclosing transaction. The twelfth placeholder, in WHERE, gets the same id as
        // the second.
        return "UPDATE OR ABORT `GoalTask` SET `status` = ?,`id` = ?,`activityId` = ?,`taskId` = ?,`siteId` = ?,`timestamp` = ?,`shift` = ?,`filePath` = ?,`triggerBy` = ?,`mode` = ?,`appVersion` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, GoalTaskEntity value) {
        stmt.bindLong(1, value.getStatus());
        if (value.getId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindLong(2, value.getId());
        }
        if (value.getActivityId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getActivityId());
        }
        if (value.getTaskId() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getTaskId());
        }
        if (value.getSiteId() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getSiteId());
        }
        if (value.getTimestamp() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getTimestamp());
        }
        if (value.getShift() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getShift());
        }
        if (value.getFilePath() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getFilePath());
        }
        if (value.getTriggerBy() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getTriggerBy());
        }
        if (value.getMode() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getMode());
        }
        if (value.getVersion() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getVersion());
        }
        // A null id binds NULL here, and `id` = NULL is never true in SQL, so such an entity
        // updates no row.
        if (value.getId() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindLong(12, value.getId());
        }
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // SQLite matches table names case-insensitively, so goalTask is the same table as
        // `GoalTask` in the adapters.
        final String _query = "DELETE from goalTask";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteTask = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The single placeholder is bound to the task id in deleteTask.
        final String _query = "DELETE from goalTask where taskId = ?";
        return _query;
      }
    };
  }

  @Override
  public void insert(GoalTaskEntity goalTaskEntity) {
    // setTransactionSuccessful is reached only if the insert returns, so if it throws,
    // endTransaction rolls the insert back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfGoalTaskEntity.insert(goalTaskEntity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(GoalTaskEntity task) {
    __db.beginTransaction();
    try {
      // The row is matched by the entity's id, so an id absent from the table changes nothing and
      // raises no error.
      __updateAdapterOfGoalTaskEntity.handle(task);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(List<GoalTaskEntity> tasks) {
    __db.beginTransaction();
    try {
      // Every entity is updated inside one transaction, so a failure on any one of them rolls back
      // all the others.
      __updateAdapterOfGoalTaskEntity.handleMultiple(tasks);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    // Acquired before the transaction and released in finally, so the shared statement goes back
    // for reuse even if the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      // Removes every row; the count of affected rows is discarded.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public void deleteTask(String taskId) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteTask.acquire();
    __db.beginTransaction();
    try {
      // A null taskId binds NULL, and taskId = NULL matches no row, so deleteTask(null) deletes
      // nothing.
      if (taskId == null) {
        _stmt.bindNull(1);
      } else {
        _stmt.bindString(1, taskId);
      }
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteTask.release(_stmt);
    }
  }

  @Override
  public GoalTaskEntity find(String taskId) {
    final String _sql = "SELECT * from goalTask where taskId = ?";
    // Takes a pooled query sized for one argument; the release in finally returns it to the pool.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // find(null) binds NULL, which matches no row, so it returns null.
    if (taskId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, taskId);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      // Column positions are looked up by name once, before any row is read; getColumnIndexOrThrow
      // throws if the result set lacks a named column.
      final int _cursorIndexOfStatus = _cursor.getColumnIndexOrThrow("status");
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfActivityId = _cursor.getColumnIndexOrThrow("activityId");
      final int _cursorIndexOfTaskId = _cursor.getColumnIndexOrThrow("taskId");
      final int _cursorIndexOfSiteId = _cursor.getColumnIndexOrThrow("siteId");
      final int _cursorIndexOfTimestamp = _cursor.getColumnIndexOrThrow("timestamp");
      final int _cursorIndexOfShift = _cursor.getColumnIndexOrThrow("shift");
      final int _cursorIndexOfFilePath = _cursor.getColumnIndexOrThrow("filePath");
      final int _cursorIndexOfTriggerBy = _cursor.getColumnIndexOrThrow("triggerBy");
      final int _cursorIndexOfMode = _cursor.getColumnIndexOrThrow("mode");
      final int _cursorIndexOfAppVersion = _cursor.getColumnIndexOrThrow("appVersion");
      final GoalTaskEntity _result;
      // Only the first row is read; if several rows share this taskId, there is no ORDER BY, so
      // which one comes back is not defined.
      if(_cursor.moveToFirst()) {
        final Long _tmpId;
        // Checked with isNull first, so a NULL id comes back as a null Long rather than a number.
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        final String _tmpActivityId;
        _tmpActivityId = _cursor.getString(_cursorIndexOfActivityId);
        final String _tmpTaskId;
        _tmpTaskId = _cursor.getString(_cursorIndexOfTaskId);
        final String _tmpSiteId;
        _tmpSiteId = _cursor.getString(_cursorIndexOfSiteId);
        final String _tmpTimestamp;
        _tmpTimestamp = _cursor.getString(_cursorIndexOfTimestamp);
        final String _tmpShift;
        _tmpShift = _cursor.getString(_cursorIndexOfShift);
        final String _tmpFilePath;
        _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
        final String _tmpTriggerBy;
        _tmpTriggerBy = _cursor.getString(_cursorIndexOfTriggerBy);
        final String _tmpMode;
        _tmpMode = _cursor.getString(_cursorIndexOfMode);
        final String _tmpVersion;
        _tmpVersion = _cursor.getString(_cursorIndexOfAppVersion);
        // status is not a constructor parameter, so it is set after the entity is built.
        _result = new GoalTaskEntity(_tmpId,_tmpActivityId,_tmpTaskId,_tmpSiteId,_tmpTimestamp,_tmpShift,_tmpFilePath,_tmpTriggerBy,_tmpMode,_tmpVersion);
        _result.setStatus(_cursor.getInt(_cursorIndexOfStatus));
      } else {
        // No matching row gives null, not an exception.
        _result = null;
      }
      return _result;
    } finally {
      // Runs on success and on failure, so neither the cursor nor the pooled query leaks.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public GoalTaskEntity pop(int status) {
    // LIMIT 1 returns at most one row with this status, and without ORDER BY which one is not
    // specified. The row is only read: nothing here deletes it or changes its status.
    final String _sql = "SELECT * from goalTask where status = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The int status widens to a long, so for example pop(2) runs the query with status = 2.
    _statement.bindLong(_argIndex, status);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfStatus = _cursor.getColumnIndexOrThrow("status");
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfActivityId = _cursor.getColumnIndexOrThrow("activityId");
      final int _cursorIndexOfTaskId = _cursor.getColumnIndexOrThrow("taskId");
      final int _cursorIndexOfSiteId = _cursor.getColumnIndexOrThrow("siteId");
      final int _cursorIndexOfTimestamp = _cursor.getColumnIndexOrThrow("timestamp");
      final int _cursorIndexOfShift = _cursor.getColumnIndexOrThrow("shift");
      final int _cursorIndexOfFilePath = _cursor.getColumnIndexOrThrow("filePath");
      final int _cursorIndexOfTriggerBy = _cursor.getColumnIndexOrThrow("triggerBy");
      final int _cursorIndexOfMode = _cursor.getColumnIndexOrThrow("mode");
      final int _cursorIndexOfAppVersion = _cursor.getColumnIndexOrThrow("appVersion");
      final GoalTaskEntity _result;
      // Mapping matches find: the nullable id goes through isNull, and status is set after
      // construction.
      if(_cursor.moveToFirst()) {
        final Long _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        final String _tmpActivityId;
        _tmpActivityId = _cursor.getString(_cursorIndexOfActivityId);
        final String _tmpTaskId;
        _tmpTaskId = _cursor.getString(_cursorIndexOfTaskId);
        final String _tmpSiteId;
        _tmpSiteId = _cursor.getString(_cursorIndexOfSiteId);
        final String _tmpTimestamp;
        _tmpTimestamp = _cursor.getString(_cursorIndexOfTimestamp);
        final String _tmpShift;
        _tmpShift = _cursor.getString(_cursorIndexOfShift);
        final String _tmpFilePath;
        _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
        final String _tmpTriggerBy;
        _tmpTriggerBy = _cursor.getString(_cursorIndexOfTriggerBy);
        final String _tmpMode;
        _tmpMode = _cursor.getString(_cursorIndexOfMode);
        final String _tmpVersion;
        _tmpVersion = _cursor.getString(_cursorIndexOfAppVersion);
        _result = new GoalTaskEntity(_tmpId,_tmpActivityId,_tmpTaskId,_tmpSiteId,_tmpTimestamp,_tmpShift,_tmpFilePath,_tmpTriggerBy,_tmpMode,_tmpVersion);
        _result.setStatus(_cursor.getInt(_cursorIndexOfStatus));
      } else {
        // If no row has this status the result is null, which callers must check before use.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<GoalTaskEntity> getAll() {
    final String _sql = "SELECT * from goalTask";
    // Acquired with zero arguments because this query has no placeholders.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfStatus = _cursor.getColumnIndexOrThrow("status");
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfActivityId = _cursor.getColumnIndexOrThrow("activityId");
      final int _cursorIndexOfTaskId = _cursor.getColumnIndexOrThrow("taskId");
      final int _cursorIndexOfSiteId = _cursor.getColumnIndexOrThrow("siteId");
      final int _cursorIndexOfTimestamp = _cursor.getColumnIndexOrThrow("timestamp");
      final int _cursorIndexOfShift = _cursor.getColumnIndexOrThrow("shift");
      final int _cursorIndexOfFilePath = _cursor.getColumnIndexOrThrow("filePath");
      final int _cursorIndexOfTriggerBy = _cursor.getColumnIndexOrThrow("triggerBy");
      final int _cursorIndexOfMode = _cursor.getColumnIndexOrThrow("mode");
      final int _cursorIndexOfAppVersion = _cursor.getColumnIndexOrThrow("appVersion");
      // The list is presized to the row count; an empty table gives an empty list.
      final List<GoalTaskEntity> _result = new ArrayList<GoalTaskEntity>(_cursor.getCount());
      // The cursor starts before the first row, so moveToNext visits each row exactly once in the
      // order SQLite returns them.
      while(_cursor.moveToNext()) {
        final GoalTaskEntity _item;
        final Long _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        final String _tmpActivityId;
        _tmpActivityId = _cursor.getString(_cursorIndexOfActivityId);
        final String _tmpTaskId;
        _tmpTaskId = _cursor.getString(_cursorIndexOfTaskId);
        final String _tmpSiteId;
        _tmpSiteId = _cursor.getString(_cursorIndexOfSiteId);
        final String _tmpTimestamp;
        _tmpTimestamp = _cursor.getString(_cursorIndexOfTimestamp);
        final String _tmpShift;
        _tmpShift = _cursor.getString(_cursorIndexOfShift);
        final String _tmpFilePath;
        _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
        final String _tmpTriggerBy;
        _tmpTriggerBy = _cursor.getString(_cursorIndexOfTriggerBy);
        final String _tmpMode;
        _tmpMode = _cursor.getString(_cursorIndexOfMode);
        final String _tmpAppVersion;
        _tmpAppVersion = _cursor.getString(_cursorIndexOfAppVersion);
        _item = new GoalTaskEntity(_tmpId,_tmpActivityId,_tmpTaskId,_tmpSiteId,_tmpTimestamp,_tmpShift,_tmpFilePath,_tmpTriggerBy,_tmpMode,_tmpAppVersion);
        // As in find, status is set after construction because the constructor does not take it.
        _item.setStatus(_cursor.getInt(_cursorIndexOfStatus));
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<GoalTaskEntity> getAll(int status) {
    // Returns every row whose status equals the given one, in no defined order.
    final String _sql = "SELECT * from goalTask where status = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // Binds the status filter as the only argument.
    _statement.bindLong(_argIndex, status);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfStatus = _cursor.getColumnIndexOrThrow("status");
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfActivityId = _cursor.getColumnIndexOrThrow("activityId");
      final int _cursorIndexOfTaskId = _cursor.getColumnIndexOrThrow("taskId");
      final int _cursorIndexOfSiteId = _cursor.getColumnIndexOrThrow("siteId");
      final int _cursorIndexOfTimestamp = _cursor.getColumnIndexOrThrow("timestamp");
      final int _cursorIndexOfShift = _cursor.getColumnIndexOrThrow("shift");
      final int _cursorIndexOfFilePath = _cursor.getColumnIndexOrThrow("filePath");
      final int _cursorIndexOfTriggerBy = _cursor.getColumnIndexOrThrow("triggerBy");
      final int _cursorIndexOfMode = _cursor.getColumnIndexOrThrow("mode");
      final int _cursorIndexOfAppVersion = _cursor.getColumnIndexOrThrow("appVersion");
      // Presized to the number of matching rows; if no row matches, the list is empty, not null.
      final List<GoalTaskEntity> _result = new ArrayList<GoalTaskEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final GoalTaskEntity _item;
        final Long _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        final String _tmpActivityId;
        _tmpActivityId = _cursor.getString(_cursorIndexOfActivityId);
        final String _tmpTaskId;
        _tmpTaskId = _cursor.getString(_cursorIndexOfTaskId);
        final String _tmpSiteId;
        _tmpSiteId = _cursor.getString(_cursorIndexOfSiteId);
        final String _tmpTimestamp;
        _tmpTimestamp = _cursor.getString(_cursorIndexOfTimestamp);
        final String _tmpShift;
        _tmpShift = _cursor.getString(_cursorIndexOfShift);
        final String _tmpFilePath;
        _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
        final String _tmpTriggerBy;
        _tmpTriggerBy = _cursor.getString(_cursorIndexOfTriggerBy);
        final String _tmpMode;
        _tmpMode = _cursor.getString(_cursorIndexOfMode);
        final String _tmpAppVersion;
        _tmpAppVersion = _cursor.getString(_cursorIndexOfAppVersion);
        _item = new GoalTaskEntity(_tmpId,_tmpActivityId,_tmpTaskId,_tmpSiteId,_tmpTimestamp,_tmpShift,_tmpFilePath,_tmpTriggerBy,_tmpMode,_tmpAppVersion);
        // status is copied after construction, as in the other read methods.
        _item.setStatus(_cursor.getInt(_cursorIndexOfStatus));
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      // Returns the pooled query only after the cursor is closed.
      _statement.release();
    }
  }
}
