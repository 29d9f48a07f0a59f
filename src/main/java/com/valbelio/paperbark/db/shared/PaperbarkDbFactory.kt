/*
 * Adds extension members on PaperbarkDb's class object that return the schema and build a database
 * from a driver, both backed by PaperbarkDbImpl.
 */
package com.valbelio.paperbark.db.shared

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema

import com.valbelio.paperbark.db.PaperbarkDb

import kotlin.reflect.KClass

public val KClass<PaperbarkDb>.schema: SqlSchema<QueryResult.Value<Unit>>
  get() = PaperbarkDbImpl.Schema

public fun KClass<PaperbarkDb>.newInstance(driver: SqlDriver): PaperbarkDb =
    PaperbarkDbImpl(driver)
