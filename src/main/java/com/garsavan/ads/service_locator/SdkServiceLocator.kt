package com.garsavan.ads.service_locator

import com.garsavan.ads.repository.EventsRepository
import com.garsavan.ads.service.RequestIdGenerator
import java.util.UUID

/** Hands out what GarsavanAds.initialize made to the parts that don't get it passed in. */
internal object SdkServiceLocator {

    private lateinit var eventsRepository: EventsRepository

    fun getRequestIdGenerator(): RequestIdGenerator = { UUID.randomUUID().toString() }

    fun getEventsRepository(): EventsRepository = eventsRepository

    fun setEventsRepository(repository: EventsRepository) {
        eventsRepository = repository
    }
}
