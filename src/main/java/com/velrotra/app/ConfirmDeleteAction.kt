/*
 * Callback that, when invoked, hands its captured post to fragment.confirmDelete.
 */
package com.velrotra.app

internal class ConfirmDeleteAction(
    private val fragment: MyProfileFragment,
    private val post: PostsRepository.Post,
) : () -> Unit {
    override fun invoke() = fragment.confirmDelete(post)
}
