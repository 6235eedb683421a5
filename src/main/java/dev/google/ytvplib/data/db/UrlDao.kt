/*
 * Room generates the urls table operations; writes suspend, and getAll returns a Flow that emits
 * the whole list again after the table changes.
 */
package dev.google.ytvplib.data.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

import dev.google.ytvplib.data.model.Url

import kotlinx.coroutines.flow.Flow

@Dao
interface UrlDao {
    @Insert
    suspend fun insert(url: Url)

    @Insert
    suspend fun insertAll(urls: List<Url>)

    @Delete
    suspend fun delete(url: Url)

    @Update
    suspend fun update(url: Url)

    @Query("SELECT * FROM urls")
    fun getAll(): Flow<List<Url>>
}
