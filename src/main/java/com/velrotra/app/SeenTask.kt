package com.velrotra.app

/** Records a view of the post. */
internal class SeenTask(
    private val activity: ViewProfileActivity,
    private val post: PostsRepository.Post,
) {
    /**
     * Nothing is caught here, so any failure reaches the caller.
     */
    suspend fun run() {
        PostsRepository.recordView(activity, post.id)
    }
}
