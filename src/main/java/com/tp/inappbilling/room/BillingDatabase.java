/*
 * Provides one shared Room database for the process, holding the subscriptions table at schema
 * version 5 and built only when first requested. The static getDatabase passes the call to
 * Companion, which checks the volatile instance field, locks, checks again and only then builds
 * the database. The build uses the application context and registers migration4To5, so a database
 * file at version 4 is upgraded in place. Callers then reach the table through subscriptionDao on
 * the returned instance.
 */
package com.tp.inappbilling.room;

import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.tp.inappbilling.model.SubscriptionStatus;
import com.tp.inappbilling.room.dao.SubscriptionDao;

/**
 * Room opens the file at this version, and the open helper's Delegate(5) must agree with it; a
 * file at version 4 reaches it through migration4To5.
 */
@Database(entities = {SubscriptionStatus.class}, version = 5)
public abstract class BillingDatabase extends RoomDatabase {
  public static final Companion Companion = new Companion();
  private static final String databaseName = "subscriptions-db";
  // Volatile, so that a database set under the lock is seen by other threads in the unlocked first
  // check in getDatabase.
  private static volatile BillingDatabase instance;
  // Adds the cancelReason column; a failure (e.g. the column already exists) is only logged.
  private static final Migration migration4To5 = new Migration(4, 5) {
    @Override
    public void migrate(SupportSQLiteDatabase database) {
      try {
        // DEFAULT '' gives every existing row a value, which the NOT NULL constraint needs when
        // the column is added to a table that already has rows.
        database.execSQL("ALTER TABLE `subscriptions` ADD COLUMN `cancelReason` TEXT NOT NULL DEFAULT '' ");
      } catch (SQLiteException e) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("Altering Subscriptions ");
        stringBuilder.append(e.getMessage());
        Log.d("BillingDatabase", stringBuilder.toString());
      }
    }
  };

  public static final String getDatabaseName() {
    return databaseName;
  }

  public static final BillingDatabase getInstance() {
    return instance;
  }

  public static final Migration getMigration4To5() {
    return migration4To5;
  }

  public static final BillingDatabase getDatabase(Context context) {
    return Companion.getDatabase(context);
  }

  // Replaces the shared instance; getDatabase builds a new database only while this field holds
  // null.
  public static final void setInstance(BillingDatabase database) {
    instance = database;
  }

  public abstract SubscriptionDao subscriptionDao();


  public static final class Companion {
    private Companion() {
    }

    private final BillingDatabase buildDatabase(Context context) {
      // The file name comes from databaseName, so each call that gets past both null checks opens
      // the same "subscriptions-db" file.
      RoomDatabase.Builder<BillingDatabase> builder = Room.databaseBuilder(context, BillingDatabase.class, BillingDatabase.getDatabaseName()).addMigrations(BillingDatabase.getMigration4To5());
      return builder.build();
    }

    public final BillingDatabase getDatabase(Context context) {
      BillingDatabase database = BillingDatabase.getInstance();
      if (database == null) {
        // The Companion object is the lock. The second read inside it stops two threads that both
        // saw null from each building a database.
        synchronized (this) {
          database = BillingDatabase.getInstance();
          if (database == null) {
            // The application context is used so that the long-lived singleton holds no
            // shorter-lived context, such as an Activity.
            Context applicationContext = context.getApplicationContext();
            database = BillingDatabase.Companion.buildDatabase(applicationContext);
            BillingDatabase.setInstance(database);
          }
        }
      }

      return database;
    }
  }
}
