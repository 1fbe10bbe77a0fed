package com.quaderia.pilztracker.ui.map

import android.content.Context
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

/**
 * Map tiles from memory, then from the disk cache, else downloaded in the background from the
 * standard or the topographic tile server.
 */
object OsmTileProvider {

    /** Tile URL templates; a setting may point them at a local tile server. */
    @Volatile
    var standardUrlTemplate = "https://tile.openstreetmap.org/{z}/{x}/{y}.png"
    /**
     * Read on each download, so changing a template affects tiles requested afterwards. Cached
     * tiles keep their old source.
     */
    @Volatile
    var topoUrlTemplate = "https://tile.opentopomap.org/{z}/{x}/{y}.png"

    /** Bumped on the main thread whenever a downloaded tile is ready, so the map draws again. */
    val updateTrigger = mutableIntStateOf(0)

    @Volatile
    private var cacheDir: File? = null
    /**
     * Holds at most 96 tiles. With the default size of one per entry, the least recently used tile
     * is dropped first.
     */
    private val memoryCache = LruCache<String, ImageBitmap>(96)
    /**
     * Keys of tiles currently queued or downloading. This prevents repeated draws from starting
     * duplicate requests for the same tile.
     */
    private val pending = ConcurrentHashMap.newKeySet<String>()
    /**
     * At most two downloads run at once; further tiles wait in the executor's queue.
     */
    private val downloader = Executors.newFixedThreadPool(2)
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Until this runs, cacheDir is null: getTile serves memory hits only, reads no disk and starts
     * no download.
     */
    fun init(context: Context) {
        cacheDir = File(context.cacheDir, "osm_tiles").apply { mkdirs() }
    }

    fun getTile(z: Int, x: Int, y: Int, useTopo: Boolean): ImageBitmap? {
        // The prefix separates the two tile sources in both caches. Topo tile z=12, x=2200, y=1343
        // becomes "topo_12_2200_1343".
        val key = "${if (useTopo) "topo" else "osm"}_${z}_${x}_$y"
        memoryCache.get(key)?.let { return it }
        val file = cacheDir?.let { File(it, "$key.png") }
        // A zero-length file counts as missing. A file that fails to decode falls through to a
        // fresh download.
        if (file != null && file.length() > 0) {
            BitmapFactory.decodeFile(file.absolutePath)?.asImageBitmap()?.let {
                memoryCache.put(key, it)
                return it
            }
        }
        // One request per tile at a time; the next draw after a failure asks again.
        if (file != null && pending.add(key)) {
            val template = if (useTopo) topoUrlTemplate else standardUrlTemplate
            val url = template.replace("{z}", "$z").replace("{x}", "$x").replace("{y}", "$y")
            downloader.execute { download(key, url, file) }
        }
        return null
    }

    private fun download(key: String, url: String, file: File) {
        try {
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.connectTimeout = 5000
            connection.readTimeout = 5000
            connection.setRequestProperty("User-Agent", "PilzTracker-Pro-App/1.2")
            // Any status other than 200 is dropped without caching. The finally block clears the
            // pending key, so a later draw retries.
            if (connection.responseCode != 200) return
            val bytes = connection.inputStream.use { it.readBytes() }
            val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return
            // The tile is written under a ".part" name and renamed afterwards, so it appears under
            // the final name only after the write has finished.
            val tmp = File(file.parentFile, "${file.name}.part")
            tmp.writeBytes(bytes)
            tmp.renameTo(file)
            // The memory cache is filled before the redraw is signalled, so the next draw finds
            // the tile without touching the disk.
            memoryCache.put(key, bitmap.asImageBitmap())
            // Compose state is bumped on the main thread, via the handler, rather than from the
            // download thread.
            mainHandler.post { updateTrigger.intValue++ }
        } catch (e: Exception) {
            // Offline or server error: the map keeps its dark background for this tile.
        } finally {
            pending.remove(key)
        }
    }
}
