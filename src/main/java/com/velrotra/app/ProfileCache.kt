package com.velrotra.app

/** Session snapshots of other users' profiles, so a reopened profile paints at once. */
object ProfileCache {
    class Snap(
        val profile: ProfileRepository.Profile,
        val friends: Int?,
        val postsTotal: Int?,
        val posts: List<PostsRepository.Post>?,
        val rel: ProfileRepository.Rel?,
        val videos: Int,
    )

    private val snaps = HashMap<String, Snap>()

    fun get(userId: String): Snap? = synchronized(snaps) { snaps[userId] }

    fun put(userId: String, snap: Snap) = synchronized(snaps) { snaps[userId] = snap }

    fun clear() = synchronized(snaps) { snaps.clear() }
}
