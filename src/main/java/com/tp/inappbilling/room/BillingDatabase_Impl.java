/*
 * Concrete Room database for the one subscriptions table: it supplies the open helper, the
 * invalidation tracker and a lazily created SubscriptionDaoImpl. Room asks for the open helper
 * when the database is first used. The Delegate then creates the tables on a fresh file, checks
 * the on-disk layout against the expected columns after a create or a migration, and on every open
 * stores the connection and starts the tracker. Callbacks registered on the builder are passed
 * each create, open and destructive-migration event in list order. clearAllTables empties the
 * table but leaves the schema in place.
 */
package com.tp.inappbilling.room;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.tp.inappbilling.room.dao.SubscriptionDao;
import com.tp.inappbilling.room.dao.SubscriptionDaoImpl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class BillingDatabase_Impl extends BillingDatabase {
  /**
   * Volatile and set under the lock in subscriptionDao, so each database instance creates at most
   * one DAO.
   */
  private volatile SubscriptionDao subscriptionDaoImpl;

  @Override
  public SubscriptionDao subscriptionDao() {
    // Fast path once the DAO exists, with no locking.
    if (this.subscriptionDaoImpl != null)
      return this.subscriptionDaoImpl;
    synchronized (this) {
      if (this.subscriptionDaoImpl == null)
        this.subscriptionDaoImpl = new SubscriptionDaoImpl(this);
      return this.subscriptionDaoImpl;
    }
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    HashMap<String, String> shadowTablesMap = new HashMap<>(0);
    HashMap<String, Set<String>> viewTables = new HashMap<>(0);
    // Only "subscriptions" is tracked. Writes to that table are what make observeAllSubscriptions run its query
    // again.
    return new InvalidationTracker(this, shadowTablesMap, viewTables, "subscriptions");
  }

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Version 5 here must match the @Database version on BillingDatabase.
    RoomOpenHelper openHelper = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(5) {
      @Override
      public void createAllTables(SupportSQLiteDatabase db) {
        // A fresh install gets all fifteen columns from this statement, including cancelReason. A
        // file at version 4 gains that column from migration4To5 instead.
        db.execSQL("CREATE TABLE IF NOT EXISTS `subscriptions` (`primaryKey` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `subscriptionStatusJson` TEXT, `isLocalPurchase` INTEGER NOT NULL, `email` TEXT, `sku` TEXT NOT NULL, `purchaseToken` TEXT NOT NULL, `isEntitlementActive` INTEGER NOT NULL, `willRenew` INTEGER NOT NULL, `activeUntilMillisec` INTEGER NOT NULL, `isFreeTrial` INTEGER NOT NULL, `isGracePeriod` INTEGER NOT NULL, `isAccountHold` INTEGER NOT NULL, `isPaused` INTEGER NOT NULL, `autoResumeTimeMillis` INTEGER NOT NULL, `cancelReason` TEXT NOT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Stores the identity hash, the first of the two hashes passed to RoomOpenHelper below. On
        // later opens Room compares the stored value with that argument.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'f42dea7dfd6a054010c7c6d345bbae1d')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase db) {
        // Runs only when Room is allowed to rebuild the schema destructively; every row is lost
        // before the callbacks are told.
        db.execSQL("DROP TABLE IF EXISTS `subscriptions`");
        if (BillingDatabase_Impl.this.mCallbacks != null) {
          int size = BillingDatabase_Impl.this.mCallbacks.size();
          for (int i = 0; i < size; i++)
            BillingDatabase_Impl.this.mCallbacks.get(i).onDestructiveMigration(db);
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase db) {
        if (BillingDatabase_Impl.this.mCallbacks != null) {
          int size = BillingDatabase_Impl.this.mCallbacks.size();
          for (int i = 0; i < size; i++)
            BillingDatabase_Impl.this.mCallbacks.get(i).onCreate(db);
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase db) {
        // The connection is stored before the tracker starts, because the tracker works through
        // this connection.
        BillingDatabase_Impl.this.mDatabase = db;
        BillingDatabase_Impl.this.internalInitInvalidationTracker(db);
        if (BillingDatabase_Impl.this.mCallbacks != null) {
          int size = BillingDatabase_Impl.this.mCallbacks.size();
          for (int i = 0; i < size; i++)
            BillingDatabase_Impl.this.mCallbacks.get(i).onOpen(db);
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase db) {}

      @Override
      public void onPostMigrate(SupportSQLiteDatabase db) {
        // Drops any leftover full-text-search sync triggers after a migration; no such tables are
        // declared here.
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
        // Each Column gives name, type affinity, NOT NULL flag and primary-key position. Only
        // primaryKey has position 1, and none has a default value.
        HashMap<String, TableInfo.Column> columns = new HashMap<>(15);
        columns.put("primaryKey", new TableInfo.Column("primaryKey", "INTEGER", true, 1, null, 1));
        columns.put("subscriptionStatusJson", new TableInfo.Column("subscriptionStatusJson", "TEXT", false, 0, null, 1));
        columns.put("isLocalPurchase", new TableInfo.Column("isLocalPurchase", "INTEGER", true, 0, null, 1));
        columns.put("email", new TableInfo.Column("email", "TEXT", false, 0, null, 1));
        columns.put("sku", new TableInfo.Column("sku", "TEXT", true, 0, null, 1));
        columns.put("purchaseToken", new TableInfo.Column("purchaseToken", "TEXT", true, 0, null, 1));
        columns.put("isEntitlementActive", new TableInfo.Column("isEntitlementActive", "INTEGER", true, 0, null, 1));
        columns.put("willRenew", new TableInfo.Column("willRenew", "INTEGER", true, 0, null, 1));
        columns.put("activeUntilMillisec", new TableInfo.Column("activeUntilMillisec", "INTEGER", true, 0, null, 1));
        columns.put("isFreeTrial", new TableInfo.Column("isFreeTrial", "INTEGER", true, 0, null, 1));
        columns.put("isGracePeriod", new TableInfo.Column("isGracePeriod", "INTEGER", true, 0, null, 1));
        columns.put("isAccountHold", new TableInfo.Column("isAccountHold", "INTEGER", true, 0, null, 1));
        columns.put("isPaused", new TableInfo.Column("isPaused", "INTEGER", true, 0, null, 1));
        columns.put("autoResumeTimeMillis", new TableInfo.Column("autoResumeTimeMillis", "INTEGER", true, 0, null, 1));
        columns.put("cancelReason", new TableInfo.Column("cancelReason", "TEXT", true, 0, null, 1));
        HashSet<TableInfo.ForeignKey> foreignKeys = new HashSet<>(0);
        HashSet<TableInfo.Index> indices = new HashSet<>(0);
        TableInfo expected = new TableInfo("subscriptions", columns, foreignKeys, indices);
        // Reads the table as it exists on disk. Any difference in columns, types, nullability or
        // key makes validation fail, and the message lists both layouts.
        TableInfo existing = TableInfo.read(db, "subscriptions");
        if (!expected.equals(existing))
          return new RoomOpenHelper.ValidationResult(false, "subscriptions(com.tp.inappbilling.model.SubscriptionStatus).\n Expected:\n" + expected + "\n" + " Found:\n" + existing);
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    },
        "f42dea7dfd6a054010c7c6d345bbae1d", "4d0c02e2ac9fcc776d0a338e859bc67e");
    // The RoomOpenHelper is the callback of the platform-level helper, so the create, upgrade and
    // open events from the SQLite layer reach the Delegate above.
    SupportSQLiteOpenHelper.Configuration sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(openHelper).build();
    return configuration.sqliteOpenHelperFactory.create(sqliteConfig);
  }

  @Override
  public void clearAllTables() {
    // A blocking delete, rejected on the main thread.
    super.assertNotMainThread();
    SupportSQLiteDatabase db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      // Removes rows only; the table, its schema and room_master_table are kept.
      db.execSQL("DELETE FROM `subscriptions`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    HashMap<Class<?>, List<Class<?>>> hashMap = new HashMap<>();
    // The DAO needs no type converters, so its dependency list is empty.
    hashMap.put(SubscriptionDao.class, SubscriptionDaoImpl.getDependencies());
    return hashMap;
  }
}
