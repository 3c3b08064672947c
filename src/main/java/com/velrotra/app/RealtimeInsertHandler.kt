/*
 * Turns realtime INSERT events into a new-post check on the posts fragment and ignores every other
 * event type.
 */
package com.velrotra.app

class RealtimeInsertHandler(private val fragment: PostsFragment) : (SupabaseRealtime.RealtimeEvent) -> Unit {
                override fun invoke(event: SupabaseRealtime.RealtimeEvent) {
                    if (event.type != "INSERT") return
                    
                    // Runs the check on the UI thread and skips it while the fragment is hidden.
                    fragment.act.runOnUiThread {
                        if (!fragment.isHidden) {
                            fragment.checkNew()
                        }
                    }
                }
            }
