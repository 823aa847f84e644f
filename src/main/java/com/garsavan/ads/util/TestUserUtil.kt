/*
 * Picks the player ID, letting a non-blank debug.garsavan.test_user_id system property override
 * the caller's userId, and logs at debug level which source was used.
 */
package com.garsavan.ads.util

internal object TestUserUtil {

    internal const val TAG = "TEST_USER_UTIL"

    internal const val TEST_USER_ID_PROP = "debug.garsavan.test_user_id"

    fun resolvePlayerId(userId: String): String {
        val testUserId = AndroidHandler.getAndroidSystemProperty(TEST_USER_ID_PROP)
        // Whitespace-only values count as absent, so "  " falls back to userId.
        return if (!testUserId.isNullOrBlank()) {
            GarsavanLogger.debug(TAG, "Using test user ID from system property: $testUserId")
            testUserId
        } else {
            GarsavanLogger.debug(TAG, "System property '$TEST_USER_ID_PROP' not found or empty via reflection. Using provided userId: $userId")
            userId
        }
    }
}
