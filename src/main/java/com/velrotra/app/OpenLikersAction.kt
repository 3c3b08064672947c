/*
 * Callback that opens PostLikersActivity for its captured post, passing the post id as the
 * "postId" extra.
 */
package com.velrotra.app

import android.content.Intent

internal class OpenLikersAction(
    private val fragment: MyProfileFragment,
    private val post: PostsRepository.Post,
) : () -> Unit {
    override fun invoke() =
        fragment.startActivity(Intent(fragment.act, PostLikersActivity::class.java).putExtra("postId", post.id))
}
