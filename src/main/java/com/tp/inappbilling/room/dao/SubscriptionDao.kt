/*
 * Room data-access interface for the subscriptions table. Inserts and updates replace a row whose
 * key already exists. Deletes either clear the whole table or remove one row by primaryKey. Both
 * reads return rows with the latest activeUntilMillisec first, once or as a Flow.
 */
package com.tp.inappbilling.room.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import com.tp.inappbilling.model.SubscriptionStatus
import kotlinx.coroutines.flow.Flow

@Dao
interface SubscriptionDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertSubscription(subscription: SubscriptionStatus)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(subscriptions: List<SubscriptionStatus>)

    @Query("DELETE FROM subscriptions")
    suspend fun deleteAll()

    @Query("DELETE FROM subscriptions WHERE primaryKey = :id")
    fun deleteById(id: Int)

    @Update(onConflict = OnConflictStrategy.REPLACE)
    suspend fun updateAll(subscriptions: List<SubscriptionStatus>)

    /**
     * Runs deleteAll and then insertAll in one transaction, so the rows are swapped as a single
     * step. An empty list leaves the table empty, and if insertAll throws, the delete is rolled
     * back as well.
     */
    @Transaction
    suspend fun replaceAll(subscriptions: List<SubscriptionStatus>) {
        deleteAll()
        insertAll(subscriptions)
    }

    /**
     * Latest expiry comes first, so the first row has the greatest activeUntilMillisec.
     */
    @Query("SELECT * FROM subscriptions ORDER BY activeUntilMillisec DESC")
    suspend fun getAllSubscriptions(): List<SubscriptionStatus>

    @Query("SELECT * FROM subscriptions ORDER BY activeUntilMillisec DESC")
    fun observeAllSubscriptions(): Flow<List<SubscriptionStatus>>
}
