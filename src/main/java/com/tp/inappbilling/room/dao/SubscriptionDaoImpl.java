/*
 * Maps SubscriptionStatus objects to and from rows of the subscriptions table. The constructor
 * builds four reusable statements on the shared RoomDatabase: an insert-or-replace, an update
 * keyed on primaryKey, a delete of all rows and a delete by key. Each write method runs one of
 * them inside a database transaction, and CoroutinesRoom.execute moves the suspending writes off
 * the caller's thread. Both readers run the same query, newest activeUntilMillisec first, and
 * build each SubscriptionStatus field by field. getAllSubscriptions runs it once, while
 * observeAllSubscriptions runs it again whenever the subscriptions table changes.
 */
package com.tp.inappbilling.room.dao;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomDatabaseKt;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.tp.inappbilling.model.SubscriptionStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function1;
import kotlinx.coroutines.flow.Flow;

/**
 * Room DAO. Each suspending method takes a Continuation and returns either its result or the
 * coroutine-suspended marker. Only deleteById blocks the calling thread.
 */
public final class SubscriptionDaoImpl implements SubscriptionDao {
  /**
   * A compiled statement shared across calls. Each use must acquire it and later release it, as
   * deleteAll and deleteById do in their finally blocks.
   */
  private final SharedSQLiteStatement deleteAllAdapter;
  /**
   * Its single placeholder is bound again on each call of deleteById.
   */
  private final SharedSQLiteStatement deleteByPrimaryKeyAdapter;

  /**
   * Every statement, query and transaction in this class runs against this database.
   */
  private final RoomDatabase database;

  /**
   * Binds all fifteen columns. updateAdapter reuses this binding for its first fifteen
   * placeholders.
   */
  private final EntityInsertionAdapter<SubscriptionStatus> insertAdapter;

  /**
   * Used by updateAll to update each object by its own primaryKey.
   */
  private final EntityDeletionOrUpdateAdapter<SubscriptionStatus> updateAdapter;

  /**
   * Builds the statement holders only. Room compiles each SQL string when the statement is first
   * acquired.
   */
  public SubscriptionDaoImpl(RoomDatabase database) {
    this.database = database;
    // A local of the anonymous type, so that the update adapter below can call its bind too.
    var insertAdapter = new EntityInsertionAdapter<SubscriptionStatus>(database) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns a primaryKey of 0 into NULL, so SQLite assigns a new key. For
        // example, an object with key 0 becomes a new row with the next free key, say 8, while an
        // object with key 3 replaces row 3 through OR REPLACE.
        return "INSERT OR REPLACE INTO `subscriptions` (`primaryKey`,`subscriptionStatusJson`,`isLocalPurchase`,`email`,`sku`,`purchaseToken`,`isEntitlementActive`,`willRenew`,`activeUntilMillisec`,`isFreeTrial`,`isGracePeriod`,`isAccountHold`,`isPaused`,`autoResumeTimeMillis`,`cancelReason`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, SubscriptionStatus subscription) {
        // Positions 1 to 15 follow the column list in createQuery. Booleans are stored as 1 or 0.
        statement.bindLong(1, subscription.getPrimaryKey());
        if (subscription.getSubscriptionStatusJson() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, subscription.getSubscriptionStatusJson());
        }
        statement.bindLong(3, subscription.isLocalPurchase() ? 1L : 0L);
        if (subscription.getEmail() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, subscription.getEmail());
        }
        // The table declares sku and purchaseToken NOT NULL with no default in createAllTables, so
        // on such a table a null bound here makes the insert fail.
        if (subscription.getSku() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, subscription.getSku());
        }
        if (subscription.getPurchaseToken() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, subscription.getPurchaseToken());
        }
        statement.bindLong(7, subscription.isEntitlementActive() ? 1L : 0L);
        statement.bindLong(8, subscription.getWillRenew() ? 1L : 0L);
        statement.bindLong(9, subscription.getActiveUntilMillisec());
        statement.bindLong(10, subscription.isFreeTrial() ? 1L : 0L);
        statement.bindLong(11, subscription.isGracePeriod() ? 1L : 0L);
        statement.bindLong(12, subscription.isAccountHold() ? 1L : 0L);
        statement.bindLong(13, subscription.isPaused() ? 1L : 0L);
        statement.bindLong(14, subscription.getAutoResumeTimeMillis());
        if (subscription.getCancelReason() == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, subscription.getCancelReason());
        }
      }
    };
    this.insertAdapter = insertAdapter;
    // Same columns and binding as the insert, then the row's own key for the WHERE clause.
    this.updateAdapter = new EntityDeletionOrUpdateAdapter<SubscriptionStatus>(database) {
      @Override
      public String createQuery() {
        // Sixteen placeholders: the fifteen SET values in insert order, then the key in the WHERE
        // clause.
        return "UPDATE OR REPLACE `subscriptions` SET `primaryKey` = ?,`subscriptionStatusJson` = ?,`isLocalPurchase` = ?,`email` = ?,`sku` = ?,`purchaseToken` = ?,`isEntitlementActive` = ?,`willRenew` = ?,`activeUntilMillisec` = ?,`isFreeTrial` = ?,`isGracePeriod` = ?,`isAccountHold` = ?,`isPaused` = ?,`autoResumeTimeMillis` = ?,`cancelReason` = ? WHERE `primaryKey` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, SubscriptionStatus subscription) {
        insertAdapter.bind(statement, subscription);
        // Binds the same key at position 16, so SET primaryKey leaves it unchanged. An object
        // whose key matches no row updates nothing.
        statement.bindLong(16, subscription.getPrimaryKey());
      }
    };
    this.deleteAllAdapter = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        // Takes no arguments, so the shared statement is reused as it is.
        return "DELETE FROM subscriptions";
      }
    };
    this.deleteByPrimaryKeyAdapter = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        return "DELETE FROM subscriptions WHERE primaryKey = ?";
      }
    };
  }

  /**
   * No type converters are needed by this DAO.
   */
  public static List<Class<?>> getDependencies() {
    return Collections.emptyList();
  }

  @Override
  public Object getAllSubscriptions(Continuation<? super List<SubscriptionStatus>> continuation) {
    // RoomSQLiteQuery objects come from a pool; this one is returned in the finally block below,
    // after the cursor is closed.
    final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT * FROM subscriptions ORDER BY activeUntilMillisec DESC", 0);
    // Lets cancelling the calling coroutine cancel a query that is still running.
    CancellationSignal cancellationSignal = DBUtil.createCancellationSignal();
    // false: the read runs outside a transaction.
    return CoroutinesRoom.execute(this.database, false, cancellationSignal, new Callable<List<SubscriptionStatus>>() {
          @Override
          public List<SubscriptionStatus> call() throws Exception {
            Cursor cursor = DBUtil.query(SubscriptionDaoImpl.this.database, statement, false, null);
            try {
              // Each lookup throws if the column is missing, so a changed schema fails here
              // instead of reading the wrong column.
              int primaryKeyIndex = CursorUtil.getColumnIndexOrThrow(cursor, "primaryKey");
              int subscriptionStatusJsonIndex = CursorUtil.getColumnIndexOrThrow(cursor, "subscriptionStatusJson");
              int isLocalPurchaseIndex = CursorUtil.getColumnIndexOrThrow(cursor, "isLocalPurchase");
              int emailIndex = CursorUtil.getColumnIndexOrThrow(cursor, "email");
              int skuIndex = CursorUtil.getColumnIndexOrThrow(cursor, "sku");
              int purchaseTokenIndex = CursorUtil.getColumnIndexOrThrow(cursor, "purchaseToken");
              int isEntitlementActiveIndex = CursorUtil.getColumnIndexOrThrow(cursor, "isEntitlementActive");
              int willRenewIndex = CursorUtil.getColumnIndexOrThrow(cursor, "willRenew");
              int activeUntilMillisecIndex = CursorUtil.getColumnIndexOrThrow(cursor, "activeUntilMillisec");
              int isFreeTrialIndex = CursorUtil.getColumnIndexOrThrow(cursor, "isFreeTrial");
              int isGracePeriodIndex = CursorUtil.getColumnIndexOrThrow(cursor, "isGracePeriod");
              int isAccountHoldIndex = CursorUtil.getColumnIndexOrThrow(cursor, "isAccountHold");
              int isPausedIndex = CursorUtil.getColumnIndexOrThrow(cursor, "isPaused");
              int autoResumeTimeMillisIndex = CursorUtil.getColumnIndexOrThrow(cursor, "autoResumeTimeMillis");
              int cancelReasonIndex = CursorUtil.getColumnIndexOrThrow(cursor, "cancelReason");
              // Sized from the row count; an empty table gives an empty list, never null.
              ArrayList<SubscriptionStatus> subscriptions = new ArrayList<>(cursor.getCount());
              while (cursor.moveToNext()) {
                boolean isLocalPurchase;
                boolean isEntitlementActive;
                boolean willRenew;
                boolean isFreeTrial;
                boolean isGracePeriod;
                boolean isAccountHold;
                boolean isPaused;
                // primaryKey is read as an int, so keys above Integer.MAX_VALUE would not fit.
                int primaryKey = cursor.getInt(primaryKeyIndex);
                // getString returns null for a NULL value; subscriptionStatusJson and email are
                // the nullable columns.
                String subscriptionStatusJson = cursor.getString(subscriptionStatusJsonIndex);
                // Any non-zero stored value counts as true, not only 1.
                if (cursor.getInt(isLocalPurchaseIndex) != 0) {
                  isLocalPurchase = true;
                } else {
                  isLocalPurchase = false;
                }
                String email = cursor.getString(emailIndex);
                String sku = cursor.getString(skuIndex);
                String purchaseToken = cursor.getString(purchaseTokenIndex);
                if (cursor.getInt(isEntitlementActiveIndex) != 0) {
                  isEntitlementActive = true;
                } else {
                  isEntitlementActive = false;
                }
                if (cursor.getInt(willRenewIndex) != 0) {
                  willRenew = true;
                } else {
                  willRenew = false;
                }
                // Millisecond values are read as long to match how they were bound.
                long activeUntilMillisec = cursor.getLong(activeUntilMillisecIndex);
                if (cursor.getInt(isFreeTrialIndex) != 0) {
                  isFreeTrial = true;
                } else {
                  isFreeTrial = false;
                }
                if (cursor.getInt(isGracePeriodIndex) != 0) {
                  isGracePeriod = true;
                } else {
                  isGracePeriod = false;
                }
                if (cursor.getInt(isAccountHoldIndex) != 0) {
                  isAccountHold = true;
                } else {
                  isAccountHold = false;
                }
                if (cursor.getInt(isPausedIndex) != 0) {
                  isPaused = true;
                } else {
                  isPaused = false;
                }
                long autoResumeTimeMillis = cursor.getLong(autoResumeTimeMillisIndex);
                // cancelReason is read inline as the last constructor argument.
                SubscriptionStatus subscriptionStatus = new SubscriptionStatus(primaryKey, subscriptionStatusJson, isLocalPurchase, email, sku, purchaseToken, isEntitlementActive, willRenew, activeUntilMillisec, isFreeTrial, isGracePeriod, isAccountHold, isPaused, autoResumeTimeMillis, cursor.getString(cancelReasonIndex));
                subscriptions.add(subscriptionStatus);
              }
              return subscriptions;
            } finally {
              // Closes the cursor first, then returns the query to the pool; nothing uses either
              // after this call.
              cursor.close();
              statement.release();
            }
          }
        }, continuation);
  }

  @Override
  public Object insertSubscription(final SubscriptionStatus subscription, Continuation<? super Unit> continuation) {
    // true: Room runs the callable on its transaction executor.
    return CoroutinesRoom.execute(this.database, true, new Callable<Unit>() {
          @Override
          public Unit call() throws Exception {
            SubscriptionDaoImpl.this.database.beginTransaction();
            try {
              // One object, one statement. With OR REPLACE, a clash on primaryKey overwrites the
              // old row instead of failing.
              SubscriptionDaoImpl.this.insertAdapter.insert(subscription);
              SubscriptionDaoImpl.this.database.setTransactionSuccessful();
              return Unit.INSTANCE;
            } finally {
              SubscriptionDaoImpl.this.database.endTransaction();
            }
          }
        }, continuation);
  }

  @Override
  public Flow<List<SubscriptionStatus>> observeAllSubscriptions() {
    // Acquired once per returned Flow, not once per emission. Every run of the callable reuses it,
    // and it is released only in finalize.
    final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT * FROM subscriptions ORDER BY activeUntilMillisec DESC", 0);
    // Naming the subscriptions table makes the Flow run the query again after each committed
    // change to it, emitting a new list each time.
    return CoroutinesRoom.createFlow(this.database, false, new String[] { "subscriptions" }, new Callable<List<SubscriptionStatus>>() {
          @Override
          protected void finalize() {
            statement.release();
          }
          @Override
          public List<SubscriptionStatus> call() throws Exception {
            Cursor cursor = DBUtil.query(SubscriptionDaoImpl.this.database, statement, false, null);
            try {
              int primaryKeyIndex = CursorUtil.getColumnIndexOrThrow(cursor, "primaryKey");
              int subscriptionStatusJsonIndex = CursorUtil.getColumnIndexOrThrow(cursor, "subscriptionStatusJson");
              int isLocalPurchaseIndex = CursorUtil.getColumnIndexOrThrow(cursor, "isLocalPurchase");
              int emailIndex = CursorUtil.getColumnIndexOrThrow(cursor, "email");
              int skuIndex = CursorUtil.getColumnIndexOrThrow(cursor, "sku");
              int purchaseTokenIndex = CursorUtil.getColumnIndexOrThrow(cursor, "purchaseToken");
              int isEntitlementActiveIndex = CursorUtil.getColumnIndexOrThrow(cursor, "isEntitlementActive");
              int willRenewIndex = CursorUtil.getColumnIndexOrThrow(cursor, "willRenew");
              int activeUntilMillisecIndex = CursorUtil.getColumnIndexOrThrow(cursor, "activeUntilMillisec");
              int isFreeTrialIndex = CursorUtil.getColumnIndexOrThrow(cursor, "isFreeTrial");
              int isGracePeriodIndex = CursorUtil.getColumnIndexOrThrow(cursor, "isGracePeriod");
              int isAccountHoldIndex = CursorUtil.getColumnIndexOrThrow(cursor, "isAccountHold");
              int isPausedIndex = CursorUtil.getColumnIndexOrThrow(cursor, "isPaused");
              int autoResumeTimeMillisIndex = CursorUtil.getColumnIndexOrThrow(cursor, "autoResumeTimeMillis");
              int cancelReasonIndex = CursorUtil.getColumnIndexOrThrow(cursor, "cancelReason");
              ArrayList<SubscriptionStatus> subscriptions = new ArrayList<>(cursor.getCount());
              while (cursor.moveToNext()) {
                boolean isLocalPurchase;
                boolean isEntitlementActive;
                boolean willRenew;
                boolean isFreeTrial;
                boolean isGracePeriod;
                boolean isAccountHold;
                boolean isPaused;
                int primaryKey = cursor.getInt(primaryKeyIndex);
                String subscriptionStatusJson = cursor.getString(subscriptionStatusJsonIndex);
                if (cursor.getInt(isLocalPurchaseIndex) != 0) {
                  isLocalPurchase = true;
                } else {
                  isLocalPurchase = false;
                }
                String email = cursor.getString(emailIndex);
                String sku = cursor.getString(skuIndex);
                String purchaseToken = cursor.getString(purchaseTokenIndex);
                if (cursor.getInt(isEntitlementActiveIndex) != 0) {
                  isEntitlementActive = true;
                } else {
                  isEntitlementActive = false;
                }
                if (cursor.getInt(willRenewIndex) != 0) {
                  willRenew = true;
                } else {
                  willRenew = false;
                }
                long activeUntilMillisec = cursor.getLong(activeUntilMillisecIndex);
                if (cursor.getInt(isFreeTrialIndex) != 0) {
                  isFreeTrial = true;
                } else {
                  isFreeTrial = false;
                }
                if (cursor.getInt(isGracePeriodIndex) != 0) {
                  isGracePeriod = true;
                } else {
                  isGracePeriod = false;
                }
                if (cursor.getInt(isAccountHoldIndex) != 0) {
                  isAccountHold = true;
                } else {
                  isAccountHold = false;
                }
                if (cursor.getInt(isPausedIndex) != 0) {
                  isPaused = true;
                } else {
                  isPaused = false;
                }
                long autoResumeTimeMillis = cursor.getLong(autoResumeTimeMillisIndex);
                SubscriptionStatus subscriptionStatus = new SubscriptionStatus(primaryKey, subscriptionStatusJson, isLocalPurchase, email, sku, purchaseToken, isEntitlementActive, willRenew, activeUntilMillisec, isFreeTrial, isGracePeriod, isAccountHold, isPaused, autoResumeTimeMillis, cursor.getString(cancelReasonIndex));
                subscriptions.add(subscriptionStatus);
              }
              return subscriptions;
            } finally {
              // Only the cursor is closed here; the query stays live for the next emission.
              cursor.close();
            }
          }
        });
  }

  @Override
  public Object insertAll(final List<SubscriptionStatus> subscriptions, Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(this.database, true, new Callable<Unit>() {
          @Override
          public Unit call() throws Exception {
            SubscriptionDaoImpl.this.database.beginTransaction();
            try {
              // Inserts the objects in list order with one statement. If any insert throws,
              // setTransactionSuccessful is skipped and endTransaction rolls back the whole batch.
              SubscriptionDaoImpl.this.insertAdapter.insert(subscriptions);
              SubscriptionDaoImpl.this.database.setTransactionSuccessful();
              return Unit.INSTANCE;
            } finally {
              SubscriptionDaoImpl.this.database.endTransaction();
            }
          }
        }, continuation);
  }

  @Override
  public Object deleteAll(Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(this.database, true, new Callable<Unit>() {
          @Override
          public Unit call() throws Exception {
            // Acquired before the transaction starts and released only after it ends, so no other
            // caller can use the statement in between.
            SupportSQLiteStatement statement = SubscriptionDaoImpl.this.deleteAllAdapter.acquire();
            SubscriptionDaoImpl.this.database.beginTransaction();
            try {
              // Deletes every row; the trackers then treat the table as changed, which makes
              // observeAllSubscriptions emit an empty list.
              statement.executeUpdateDelete();
              SubscriptionDaoImpl.this.database.setTransactionSuccessful();
              return Unit.INSTANCE;
            } finally {
              SubscriptionDaoImpl.this.database.endTransaction();
              SubscriptionDaoImpl.this.deleteAllAdapter.release(statement);
            }
          }
        }, continuation);
  }

  @Override
  public void deleteById(int subscriptionPrimaryKey) {
    // Unlike the other writes, this method runs on the calling thread. Room's check here guards
    // against calling it from a suspending-transaction context.
    this.database.assertNotSuspendingTransaction();
    SupportSQLiteStatement statement = this.deleteByPrimaryKeyAdapter.acquire();
    // Rebound on every call because the statement is shared. A key with no row deletes nothing and
    // does not throw.
    statement.bindLong(1, subscriptionPrimaryKey);
    this.database.beginTransaction();
    try {
      statement.executeUpdateDelete();
      this.database.setTransactionSuccessful();
      return;
    } finally {
      this.database.endTransaction();
      this.deleteByPrimaryKeyAdapter.release(statement);
    }
  }

  @Override
  public Object updateAll(final List<SubscriptionStatus> subscriptions, Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(this.database, true, new Callable<Unit>() {
          @Override
          public Unit call() throws Exception {
            SubscriptionDaoImpl.this.database.beginTransaction();
            try {
              // Runs the update once for each object, keyed on its own primaryKey. Objects whose
              // key matches no row are skipped without error.
              SubscriptionDaoImpl.this.updateAdapter.handleMultiple(subscriptions);
              SubscriptionDaoImpl.this.database.setTransactionSuccessful();
              return Unit.INSTANCE;
            } finally {
              SubscriptionDaoImpl.this.database.endTransaction();
            }
          }
        }, continuation);
  }

  // Runs the interface's default replaceAll inside a single transaction.
  @Override
  public Object replaceAll(final List<SubscriptionStatus> subscriptions, Continuation<? super Unit> continuation) {
    return RoomDatabaseKt.withTransaction(this.database, new Function1<Continuation<? super Unit>, Object>() {
          @Override
          public Object invoke(Continuation<? super Unit> transactionContinuation) {
            // The transaction's own continuation is passed, not the caller's, so the delegated
            // work resumes inside the transaction that withTransaction opened.
            return SubscriptionDao.DefaultImpls.replaceAll(SubscriptionDaoImpl.this, subscriptions, transactionContinuation);
          }
        }, continuation);
  }
}
