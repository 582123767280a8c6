/*
 * Sets Glide's disk cache; @GlideModule lets Glide find this module and call applyOptions while
 * building its instance.
 */
package com.mibelor.glide

import android.content.Context
import android.util.Log
import com.bumptech.glide.GlideBuilder
import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.load.engine.cache.DiskLruCacheFactory
import com.bumptech.glide.module.AppGlideModule
import java.io.File

@GlideModule
class GlideConfig : AppGlideModule() {

    /**
     * Only the last 1024 becomes Long, so the cache size is 262,144,000 bytes.
     */
    override fun applyOptions(context: Context, builder: GlideBuilder) {
        Log.e("Ant","applyOptions "+context+": "+builder)
        // Disk cache in the app's files directory, 250 MB
        builder.setDiskCache(
            DiskLruCacheFactory(
                context.filesDir.toString() + File.separator + "image_manager_disk_cache",
                250 * 1024 * 1024.toLong()
            )
        )
    }

    /**
     * False makes Glide skip scanning the manifest for module entries.
     */
    override fun isManifestParsingEnabled(): Boolean {
        return false
    }
}
