package com.garsavan.ads.backend.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/** A batch of events for the ingest endpoint. */
@Serializable
data class EventsRequest(
    val events: List<Event>,
) {
    @Serializable
    data class Event(
        val name: String,
        val timestamp: Long,
        val userId: String,
        val properties: JsonObject,
    )
}
