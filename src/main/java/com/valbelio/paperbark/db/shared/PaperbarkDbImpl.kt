/*
 * Defines the database's SQL layout and how a SqlDriver builds or upgrades it. PaperbarkDbImpl
 * wraps one driver for transactions and queries. Its nested Schema does one of two jobs. It either
 * creates all twelve tables and four indexes at version 5 in one pass, or upgrades an older file
 * step by step. migrate splits the upgrade at each AfterVersion callback, so each callback runs
 * after the steps up to its version and before the later steps.
 */
package com.valbelio.paperbark.db.shared

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema

import com.valbelio.paperbark.db.PaperbarkDb
import com.valbelio.paperbark.db.PaperbarkQueries

/**
 * Transactions come from TransacterImpl and queries from PaperbarkQueries, and both use the same
 * driver passed in here.
 */
internal class PaperbarkDbImpl(
  driver: SqlDriver,
) : TransacterImpl(driver), PaperbarkDb {
  public override val paperbarkQueries: PaperbarkQueries = PaperbarkQueries(driver)

  public object Schema : SqlSchema<QueryResult.Value<Unit>> {
    // Must match the layout create builds and the last step migrateInternal handles (the >4 step);
    // raising it without adding a step leaves upgraded files missing whatever create adds.
    public override val version: Long
      get() = 5

    // Builds the full current layout for an empty database; the null identifier skips statement
    // caching and 0 means no bound parameters. Running it on a file that already has these tables
    // fails, since none of these statements use IF NOT EXISTS.
    public override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
      driver.execute(null,
          """
          |CREATE TABLE clients (
          |  id TEXT NOT NULL PRIMARY KEY,
          |  json TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      // The composite key lets one id hold several rows, one per version.
      driver.execute(null,
          """
          |CREATE TABLE templates (
          |  id TEXT NOT NULL,
          |  version INTEGER NOT NULL,
          |  json TEXT NOT NULL,
          |  PRIMARY KEY (id, version)
          |)
          """.trimMargin(), 0)
      driver.execute(null,
          """
          |CREATE TABLE records (
          |  id TEXT NOT NULL PRIMARY KEY,
          |  clientId TEXT NOT NULL,
          |  json TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      driver.execute(null,
          """
          |CREATE TABLE snippets (
          |  id TEXT NOT NULL PRIMARY KEY,
          |  json TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      driver.execute(null,
          """
          |CREATE TABLE attachments (
          |  id TEXT NOT NULL PRIMARY KEY,
          |  clientId TEXT NOT NULL,
          |  json TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      driver.execute(null,
          """
          |CREATE TABLE intake_links (
          |  id TEXT NOT NULL PRIMARY KEY,
          |  clientId TEXT NOT NULL,
          |  json TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      driver.execute(null,
          """
          |CREATE TABLE settings (
          |  id INTEGER NOT NULL PRIMARY KEY,
          |  json TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      driver.execute(null,
          """
          |CREATE TABLE vault_item (
          |  id TEXT NOT NULL PRIMARY KEY,
          |  kind TEXT NOT NULL,
          |  iv TEXT NOT NULL,
          |  ct TEXT NOT NULL,
          |  sealedAt TEXT,
          |  updatedAt TEXT NOT NULL,
          |  deletedAt TEXT
          |)
          """.trimMargin(), 0)
      driver.execute(null,
          """
          |CREATE TABLE device (
          |  id INTEGER NOT NULL PRIMARY KEY,
          |  json TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      driver.execute(null,
          """
          |CREATE TABLE peers (
          |  id TEXT NOT NULL PRIMARY KEY,
          |  json TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      // Holds one row per (kind, id) pair; the seq index below serves queries that filter or sort
      // on seq.
      driver.execute(null,
          """
          |CREATE TABLE sync_state (
          |  kind TEXT NOT NULL,
          |  id TEXT NOT NULL,
          |  seq INTEGER NOT NULL,
          |  hlc TEXT NOT NULL,
          |  deleted INTEGER NOT NULL,
          |  PRIMARY KEY (kind, id)
          |)
          """.trimMargin(), 0)
      driver.execute(null,
          """
          |CREATE TABLE recovery_receipts (
          |  operationKey TEXT NOT NULL PRIMARY KEY,
          |  json TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      driver.execute(null, "CREATE INDEX records_clientId ON records(clientId)", 0)
      driver.execute(null, "CREATE INDEX attachments_clientId ON attachments(clientId)", 0)
      driver.execute(null, "CREATE INDEX vault_item_kind ON vault_item(kind)", 0)
      driver.execute(null, "CREATE INDEX sync_state_seq ON sync_state(seq)", 0)
      return QueryResult.Unit
    }

    // Applies each step k whose gate oldVersion <= k < newVersion holds, in ascending order; for
    // example (2, 5) runs the >2, >3 and >4 steps, while (4, 4) runs none.
    private fun migrateInternal(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
    ): QueryResult.Value<Unit> {
      if (oldVersion <= 1 && newVersion > 1) {
        driver.execute(null,
            """
            |CREATE TABLE intake_links (
            |  id TEXT NOT NULL PRIMARY KEY,
            |  clientId TEXT NOT NULL,
            |  json TEXT NOT NULL
            |)
            """.trimMargin(), 0)
      }
      // IF NOT EXISTS here and in the next step makes them no-ops for tables already present; the
      // >1 and >4 steps lack it and error if their table exists.
      if (oldVersion <= 2 && newVersion > 2) {
        driver.execute(null,
            """
            |CREATE TABLE IF NOT EXISTS vault_item (
            |  id TEXT NOT NULL PRIMARY KEY,
            |  kind TEXT NOT NULL,
            |  iv TEXT NOT NULL,
            |  ct TEXT NOT NULL,
            |  sealedAt TEXT,
            |  updatedAt TEXT NOT NULL,
            |  deletedAt TEXT
            |)
            """.trimMargin(), 0)
        driver.execute(null, "CREATE INDEX IF NOT EXISTS vault_item_kind ON vault_item(kind)", 0)
      }
      if (oldVersion <= 3 && newVersion > 3) {
        driver.execute(null,
            """
            |CREATE TABLE IF NOT EXISTS device (
            |  id INTEGER NOT NULL PRIMARY KEY,
            |  json TEXT NOT NULL
            |)
            """.trimMargin(), 0)
        driver.execute(null,
            """
            |CREATE TABLE IF NOT EXISTS peers (
            |  id TEXT NOT NULL PRIMARY KEY,
            |  json TEXT NOT NULL
            |)
            """.trimMargin(), 0)
        driver.execute(null,
            """
            |CREATE TABLE IF NOT EXISTS sync_state (
            |  kind TEXT NOT NULL,
            |  id TEXT NOT NULL,
            |  seq INTEGER NOT NULL,
            |  hlc TEXT NOT NULL,
            |  deleted INTEGER NOT NULL,
            |  PRIMARY KEY (kind, id)
            |)
            """.trimMargin(), 0)
        driver.execute(null, "CREATE INDEX IF NOT EXISTS sync_state_seq ON sync_state(seq)", 0)
      }
      if (oldVersion <= 4 && newVersion > 4) {
        driver.execute(null,
            """
            |CREATE TABLE recovery_receipts (
            |  operationKey TEXT NOT NULL PRIMARY KEY,
            |  json TEXT NOT NULL
            |)
            """.trimMargin(), 0)
      }
      return QueryResult.Unit
    }

    public override fun migrate(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
      vararg callbacks: AfterVersion,
    ): QueryResult.Value<Unit> {
      // Tracks the version the file has reached, so each migrateInternal call starts where the
      // previous one stopped.
      var lastVersion = oldVersion
      // Only callbacks with oldVersion <= afterVersion < newVersion run, in ascending order.
      // Example with old 2, new 5 and a callback at 3: migrateInternal(2, 4) runs the >2 and >3
      // steps, the callback runs, and then the call below runs migrateInternal(4, 5). A second
      // callback at the same version gets migrateInternal(4, 4), which runs no steps.
      callbacks.filter { it.afterVersion in (oldVersion..<newVersion) }.sortedBy(AfterVersion::afterVersion).forEach { callback ->
        migrateInternal(driver, lastVersion, callback.afterVersion + 1).value
        callback.block(driver)
        lastVersion = callback.afterVersion + 1
      }
      // Finishes the steps above the last callback, or the whole range when no callback matched.
      if (lastVersion < newVersion) {
        migrateInternal(driver, lastVersion, newVersion).value
      }
      return QueryResult.Unit
    }
  }
}
