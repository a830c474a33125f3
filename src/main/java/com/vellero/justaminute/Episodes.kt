/*
 * Lazily parses a tab-separated asset into a subject-to-episode map on first lookup, then answers
 * from memory.
 */
package com.vellero.justaminute

import android.content.Context

// Subject → episode lookup (assets/subjects_episodes.tsv), loaded once.
object Episodes {
    private var map: Map<String, String>? = null
    fun of(ctx: Context, subject: String): String? {
        if (map == null) {
            // Lines without a tab, or starting with one, are skipped, and the first tab splits
            // each line; a duplicate subject keeps its last episode.
            map = ctx.assets.open("subjects_episodes.tsv").bufferedReader().useLines { lines ->
                lines.mapNotNull { ln ->
                    val i = ln.indexOf('\t'); if (i > 0) ln.substring(0, i) to ln.substring(i + 1) else null
                }.toMap()
            }
        }
        return map!![subject]
    }
}
