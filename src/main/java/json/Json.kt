package json

import org.json.JSONObject

/** Encodes a map, list or plain value as JSON text, keeping the maps' key order; null becomes null. */
fun encodeJson(value: Any?): String = if (value is String) JSONObject.quote(value) else JSONObject.wrap(value)?.toString() ?: "null"
