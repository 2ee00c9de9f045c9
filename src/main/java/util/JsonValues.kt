package util

import json.encodeJson
import java.time.Instant
import java.util.Collections

/** The value as JSON text: maps become objects, lists arrays. */
fun Any?.toJsonString(): String = encodeJson(this)

/** Epoch milliseconds as an ISO-8601 UTC timestamp, e.g. 2024-05-01T08:00:00.250Z. */
fun Long.toTimestampString(): String = Instant.ofEpochMilli(this).toString()

/** A copy that cannot be changed. */
fun <T> List<T>.toReadOnlyList(): List<T> = Collections.unmodifiableList(ArrayList(this))
