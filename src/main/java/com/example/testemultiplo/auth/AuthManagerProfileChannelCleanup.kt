/*
 * Removes the given realtime channel from Realtime whenever invoked, ignoring both the collector
 * and the cause. Its type matches a flow onCompletion action on a List<UserProfile> flow, so when
 * used as one, the same removal runs after normal completion, failure or cancellation.
 */
package com.example.testemultiplo.auth

import io.github.jan.supabase.realtime.RealtimeChannel
import io.github.jan.supabase.realtime.Realtime
import kotlinx.coroutines.flow.FlowCollector

class AuthManagerProfileChannelCleanup(
    private val realtime: Realtime,
    private val channel: RealtimeChannel,
) : suspend (FlowCollector<List<UserProfile>>, Throwable?) -> Unit {
    // Unsubscribes the realtime channel once the profile flow completes
    override suspend fun invoke(collector: FlowCollector<List<UserProfile>>, cause: Throwable?) {
        realtime.removeChannel(channel)
    }
}
