/*
 * Sorts videos highest score first, scoring b before a, both at one fixed time.
 */
package com.velrotra.app

class RankComparator(private val now: Long) : Comparator<VideosRepository.Video> {
    override fun compare(a: VideosRepository.Video, b: VideosRepository.Video): Int =
        compareValues(VideosRepository.score(now, b), VideosRepository.score(now, a))
}
