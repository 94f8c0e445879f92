/*
 * Each subclass becomes a Koin qualifier whose value is its own fully qualified runtime class
 * name, read through javaClass when the instance is created.
 */
package com.brimevia.services.di.scope

import org.koin.core.qualifier.Qualifier
import org.koin.core.qualifier.QualifierValue

/**
 * A Koin qualifier named after the subclass, so each scope object is its own key.
 */
abstract class KoinScope : Qualifier {
    override val value: QualifierValue = javaClass.name
}
