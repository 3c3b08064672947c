/*
 * Builds school cards from two lists: school rows, and the school text that users entered. Both
 * lists are fetched in parallel with one access token. Users are counted per school name, ignoring
 * case and surrounding spaces. Each school row with at least one user becomes a card, and names
 * that only users typed become cards too. The result is sorted by count and kept in `cache`. The
 * hash-based helpers give each name a stable image, colour and initials.
 */
package com.velrotra.app

import android.content.Context
import android.graphics.Color
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import org.json.JSONArray
import org.json.JSONObject

// Every school by its exact name, with the number of users who signed up with it.
object SchoolsData {
    /**
     * `id`, `city` and `country` are null for schools that only users named; `count` is always at
     * least 1.
     */
    class School(val id: String?, val name: String, val city: String?, val country: String?, val count: Int)

    private val PHOTOS = listOf(
        "photo-1562774053-701939374585",
        "photo-1541339907198-e08756dedf3f",
        "photo-1580582932707-520aed937b7b",
        "photo-1523050854058-8df90110c9f1",
        "photo-1509062522246-3755977927d7",
        "photo-1497633762265-9d179a990aa6",
        "photo-1544717305-996b815c338c",
        "photo-1606761568499-6d2451b23c66",
        "photo-1519452635265-7b1fbfd1e4e0",
        "photo-1568792923760-d70635a89fdc",
        "photo-1598618589929-b1433d05cfc6",
        "photo-1607237138185-eedd9c632b0b",
        "photo-1571260899304-425eee4c7efc",
        "photo-1427504494785-3a9ca7044f45",
        "photo-1593642632559-0c6d3fc62b89",
    )

    private val PALETTE = listOf(
        "#8c36ff", "#2e7dff", "#ff4d8d", "#ff9d2e", "#2ecc8f", "#ffd23f", "#e84855", "#3a86ff",
    )

    /**
     * Sums character codes, so anagrams such as "ab" and "ba" share a value. For "ab", 97+98=195,
     * which picks photo index 195 % 15 = 0 and colour 195 % 8 = 3.
     */
    private fun hash(name: String): Int {
        var h = 0
        for (c in name) h += c.code
        return h
    }

    // All card images come from Unsplash.
    fun image(name: String, width: Int): String =
        "https://images.unsplash.com/${PHOTOS[hash(name) % PHOTOS.size]}?w=$width&q=80"

    fun color(name: String): Int = Color.parseColor(PALETTE[hash(name) % PALETTE.size])
    /**
     * Picks by position instead of by name, cycling through the eight colours.
     */
    fun colorAt(i: Int): Int = Color.parseColor(PALETTE[i % PALETTE.size])

    fun initial(name: String): String {
        val parts = name.trim().split(Regex("\\s+"))
            .filter { it.isNotEmpty() && it[0].isLetter() && it[0].code < 128 }
        if (parts.isEmpty()) return "?"
        return if (parts.size >= 2) "${parts[0][0]}${parts[1][0]}".uppercase() else "${parts[0][0]}".uppercase()
    }

    /**
     * Null until the first load completes, and replaced by each later successful load.
     */
    var cache: List<School>? = null

    private fun JSONObject.optNonBlankString(key: String): String? {
        // A missing key, a JSON null and blank text all come back as null.
        if (isNull(key)) return null
        val value = optString(key)
        return value.takeIf { it.isNotBlank() }
    }

    // One school request, fetched in parallel with user counts.
    suspend fun loadSchools(ctx: Context): List<School> = coroutineScope {
        val token = SessionStore.freshAccessToken(ctx)
        val schools = async {
            JSONArray(SupabaseClient.rest("GET", "schools?select=id,name,country,city", token))
        }
        val users = async {
            JSONArray(SupabaseClient.rest("GET", "users?select=school&disabled=neq.true&limit=5000", token))
        }
        val schoolsJson = schools.await()
        val usersJson = users.await()

        // 1. Tally users per school (school text is the shared link key)
        val tally = HashMap<String, Int>()
        // Keeps the first spelling seen for each lowercase key, to use as the card label.
        val usersLabels = HashMap<String, String>()
        for (i in 0 until usersJson.length()) {
            val school = usersJson.getJSONObject(i).optNonBlankString("school")?.trim() ?: continue
            val key = school.lowercase()
            tally[key] = (tally[key] ?: 0) + 1
            if (!usersLabels.containsKey(key)) usersLabels[key] = school
        }

        // Holds every named school row, so step 3 never adds a second card for a name that has a
        // row.
        val scLinked = HashSet<String>()
        for (i in 0 until schoolsJson.length()) {
            val name = schoolsJson.getJSONObject(i).optNonBlankString("name") ?: continue
            scLinked.add(name.trim().lowercase())
        }

        // 2. Schools rows first — the school row controls the card
        val list = ArrayList<School>()
        val used = HashSet<String>()
        for (i in 0 until schoolsJson.length()) {
            val sc = schoolsJson.getJSONObject(i)
            val name = sc.optNonBlankString("name")?.trim() ?: continue
            val key = name.lowercase()
            if (key in used) continue            // duplicate schools rows — keep one
            // Counts come only from the user rows that the request returned.
            val count = tally[key] ?: 0
            if (count == 0) continue             // ghost — no user points at it
            used.add(key)
            list.add(School(sc.optNonBlankString("id"), name, sc.optNonBlankString("city"), sc.optNonBlankString("country"), count))
        }

        // 3. Schools named only by users. There is no school row,
        //    so city/country stay absent.
        for ((key, count) in tally) {
            // `used` stops a name from being added twice.
            if (key in used || key in scLinked) continue
            used.add(key)
            list.add(School(null, usersLabels[key] ?: key, null, null, count))
        }

        // The sort is stable, so on equal counts school rows stay ahead of user-only names.
        val sorted = list.sortedByDescending { it.count }
        cache = sorted
        sorted
    }
}
