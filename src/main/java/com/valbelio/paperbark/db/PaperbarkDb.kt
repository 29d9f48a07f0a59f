/*
 * Declares the transactional database handle, which exposes its query object plus a schema and a
 * driver-based factory.
 */
package com.valbelio.paperbark.db

import app.cash.sqldelight.Transacter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.valbelio.paperbark.db.shared.newInstance
import com.valbelio.paperbark.db.shared.schema

interface PaperbarkDb : Transacter {
  val paperbarkQueries: PaperbarkQueries

  companion object {
    /**
     * The getter runs again on every access rather than caching.
     */
    val Schema: SqlSchema<QueryResult.Value<Unit>>
      get() = PaperbarkDb::class.schema

    /**
     * Lets callers construct the database by writing PaperbarkDb(driver).
     */
    operator fun invoke(driver: SqlDriver): PaperbarkDb = PaperbarkDb::class.newInstance(driver)
  }
}
