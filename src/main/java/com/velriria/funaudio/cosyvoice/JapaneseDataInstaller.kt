/*
 * Copies the Japanese dictionary resources from the app assets into a destination directory once,
 * guarded by a version marker. install checks the marker, then takes an in-process monitor and a
 * file lock in the parent directory, checking the marker again under each. Each resource is
 * streamed into a staging subdirectory while its size and SHA-256 are checked against its
 * AssetInfo. Verified files are then renamed into the destination, and the marker is written last
 * with the version line and a stamp for each file. isInstalled compares that marker with the
 * expected version and the installed files' current stamps.
 */
package com.velriria.funaudio.cosyvoice

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.RandomAccessFile
import java.security.MessageDigest
import java.util.UUID

abstract class JapaneseDataInstaller {
    companion object {
        /**
         * Core dictionary files; allResourceFiles adds the attribution, provenance and notice
         * files to these, and the set form drops duplicates.
         */
        @JvmField
        val baseResourceFiles: List<String> = listOf(
            "japanese.dawg",
            "japanese_pos.bin",
            "japanese_context.bin",
        )
        @JvmField
        val allResourceFiles: Set<String> = (
            baseResourceFiles + listOf(
                "japanese_context.attribution.txt",
                "japanese_context.provenance.json",
                "NOTICE-japanese.md",
            )
            ).toSet()
        /**
         * Serializes installs within one process; the file lock below covers other processes.
         */
        @JvmField
        val installLock = Any()

        /**
         * The version string depends on the ordered resource list, so reordering or changing any
         * resource forces a reinstall.
         */
        @JvmStatic
        fun install(
            destination: File,
            resources: ArrayList<AssetInfo>,
            assetOpener: DispatchingCallback,
            stamp: CallbackDispatcher,
        ) {
            @Suppress("UNCHECKED_CAST")
            val version = "jpos2-jctx1:" +
                resources.joinToString(":") { CallbackDispatcher(5).apply(it) as CharSequence }
            val marker = File(destination, ".japanese_data_version")
            // Fast path with no locking; the same check repeats under the monitor and again under
            // the file lock, because another thread or process may have finished the install
            // meanwhile.
            if (isInstalled(marker, resources, version, stamp, destination)) return
            synchronized(installLock) {
                if (isInstalled(marker, resources, version, stamp, destination)) return
                if (!destination.exists() && !destination.mkdirs()) throw IOException("Japanese destination unavailable")
                // The lock file sits beside the destination, not inside it, so it does not appear
                // among the installed resources.
                val lockFile = File(destination.parentFile, ".japanese_data.lock")
                RandomAccessFile(lockFile, "rw").use { raf ->
                    val lock = raf.channel.lock()
                    try {
                        if (isInstalled(marker, resources, version, stamp, destination)) return
                        // Copy into a staging directory, verify size and SHA-256, then move into place.
                        val staged = File(destination, ".japanese-stage-${UUID.randomUUID()}")
                        // The random name keeps parallel attempts apart, and staging inside
                        // destination keeps the later renames within one directory tree.
                        if (!staged.mkdir()) throw IOException("Japanese staging directory unavailable")
                        try {
                            val buffer = ByteArray(64 * 1024)
                            resources.forEach { resource ->
                                val target = File(staged, resource.assetName)
                                // A fresh digest for each resource, fed with the same bytes that
                                // are written to disk.
                                val digest = MessageDigest.getInstance("SHA-256")
                                var size = 0L
                                (assetOpener(resource.assetName) as InputStream).use { input ->
                                    FileOutputStream(target).use { output ->
                                        while (true) {
                                            val n = input.read(buffer)
                                            if (n < 0) break
                                            output.write(buffer, 0, n)
                                            digest.update(buffer, 0, n)
                                            size += n
                                        }
                                        // Syncs each copy to disk before it is checked and
                                        // published.
                                        output.fd.sync()
                                    }
                                }
                                @Suppress("UNCHECKED_CAST")
                                val actual = digest.digest()
                                    .joinToString("") { CallbackDispatcher(6).apply(it) as CharSequence }
                                // Both the byte count and the hash must match; one mismatch aborts
                                // the whole install before any file is moved into place.
                                if (size != resource.assetBytes || actual != resource.sha256) {
                                    throw IOException("Japanese resource checksum mismatch: ${resource.assetName}")
                                }
                            }
                            // Publishing starts only after every resource has passed its check.
                            resources.forEach { resource ->
                                if (!File(staged, resource.assetName).renameTo(File(destination, resource.assetName))) {
                                    throw IOException("Japanese resource publish failed: ${resource.assetName}")
                                }
                            }
                            // Stamps are taken from the published files in destination, the same
                            // paths isInstalled stamps later, so the two lines compare equal.
                            val markerText = version + "\n" + resources.joinToString("\n") { resource ->
                                "${resource.assetName}\t${stamp.apply(File(destination, resource.assetName))}"
                            } + "\n"
                            val stagedMarker = File(staged, marker.name)
                            FileOutputStream(stagedMarker).use { output ->
                                output.write(markerText.toByteArray(Charsets.UTF_8))
                                output.fd.sync()
                            }
                            // The marker is published last, so a matching marker exists only after
                            // every file was renamed; if a rename fails, the next call sees no
                            // match and installs again.
                            if (!stagedMarker.renameTo(marker)) throw IOException("Japanese marker publish failed")
                        } finally {
                            // The staging directory is removed on success and on failure alike.
                            staged.deleteRecursively()
                        }
                    } finally {
                        // Releases the cross-process lock; use then closes the file.
                        lock.release()
                    }
                }
            }
        }

        // The marker holds the version line followed by one "name\tstamp" line per resource.
        @JvmStatic
        fun isInstalled(
            marker: File,
            resources: ArrayList<AssetInfo>,
            version: String,
            stamp: CallbackDispatcher,
            destination: File,
        ): Boolean = try {
            // Any failure, including a missing marker file, counts as not installed.
            val lines = marker.readLines()
            // With three resources, the marker must have exactly four lines: the version, then one
            // line per resource in list order; the trailing newline adds no extra line.
            lines.size == resources.size + 1 &&
                lines[0] == version &&
                resources.indices.all { i ->
                    lines[i + 1] == "${resources[i].assetName}\t${stamp.apply(File(destination, resources[i].assetName))}"
                }
        } catch (ignored: Exception) { false }
    }
}
