/*
 * Orders JSON rows newest first by their created_at strings, compared as text; rows without
 * created_at sort last.
 */
package com.velrotra.app

import org.json.JSONObject

class CreatedAtDescendingComparator : Comparator<JSONObject> {
  override fun compare(o: JSONObject, o1: JSONObject): Int {
    return compareValues(o1.optString("created_at"), o.optString("created_at"))
  }
}
