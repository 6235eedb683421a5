/*
 * Holds one process-wide Room database named "app" with the urls table, built lazily on the first
 * getInstance call.
 */
package dev.google.ytvplib.data.db

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

import dev.google.ytvplib.data.model.Url

@Database(entities = [Url::class], version = 1, exportSchema = false)
abstract class AppDB : RoomDatabase() {
    abstract fun urlDao(): UrlDao

    companion object {
        @Volatile
        private var INSTANCE: AppDB? = null

        fun getInstance(context: Context): AppDB =
            INSTANCE ?: synchronized(this) {
                // The second check inside the lock stops two threads that both saw null from each
                // building a database.
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    AppDB::class.java,
                    "app",
                ).build().also { INSTANCE = it }
            }
    }
}
