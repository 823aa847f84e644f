/*
 * Supplies the IO and Unconfined coroutine dispatchers from one object.
 */
package com.garsavan.ads.coroutines

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

class DispatcherProvider {
    val io: CoroutineDispatcher = Dispatchers.IO
    val unconfined: CoroutineDispatcher = Dispatchers.Unconfined
}
