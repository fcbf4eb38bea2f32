/*
 * Turns the list of key and value entries that JavaScript sends into an ordered map.
 */
package com.melberex

import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableType

object CloudXExtraParameters {
  /**
   * JavaScript sends extra parameters as an array of entries, each a map with a string "key" and
   * its "value". Entries without a string key are skipped; null gives an empty map.
   */
  fun entryArrayToMap(entries: ReadableArray?): Map<String, Any?> {
    if (entries == null) return emptyMap()
    // A LinkedHashMap keeps keys in the order the array listed them.
    val map = LinkedHashMap<String, Any?>()
    for (index in 0 until entries.size()) {
      // Entries that are not maps, such as a bare string, are skipped as well.
      if (entries.getType(index) != ReadableType.Map) continue
      val entry = entries.getMap(index) ?: continue
      if (!entry.hasKey("key") || entry.getType("key") != ReadableType.String) continue
      // A repeated key keeps the last value, and an entry without a value maps its key to null.
      map[entry.getString("key")!!] = entry.toHashMap()["value"]
    }
    return map
  }
}
