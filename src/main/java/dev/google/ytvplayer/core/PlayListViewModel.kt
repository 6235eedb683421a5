/*
 * Gives the UI the URL DAO's getAll result as a Flow, fetched once when this ViewModel is created.
 */
package dev.google.ytvplayer.core

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import dev.google.ytvplib.data.db.AppDB
import dev.google.ytvplib.data.model.Url
import kotlinx.coroutines.flow.Flow

class PlayListViewModel(app: Application) : AndroidViewModel(app) {

    private val db = AppDB.getInstance(app)
    val urls: Flow<List<Url>> = db.urlDao().getAll()
}
