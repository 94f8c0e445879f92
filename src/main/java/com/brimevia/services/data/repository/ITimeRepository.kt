/*
 * Exposes the current time as a Long through a single method.
 */
package com.brimevia.services.data.repository

interface ITimeRepository {

    fun getCurrentTime(): Long
}
