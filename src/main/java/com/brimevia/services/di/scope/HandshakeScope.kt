/*
 * Declares HandshakeScope as a singleton object adding nothing to KoinScope.
 */
package com.brimevia.services.di.scope

object HandshakeScope : KoinScope()
