package com.velrotra.app

/**
 * Sealed, so adding a subtype breaks every exhaustive when over ERow until it is handled.
 */
internal sealed class ERow {
    object Hero : ERow()
    data class Skeleton(val n: Int) : ERow()

    /** Header above the incoming requests, carrying their count. */
    data class ReqHeader(val count: Int) : ERow()
    data class Req(val inc: EveryoneRepository.Incoming) : ERow()

    /** User card with its status, tag and `isNew` flag. */
    data class UserCard(val p: EveryoneRepository.Person, val status: Int, val tag: ETag, val isNew: Boolean) : ERow()

    object Empty : ERow()
}
