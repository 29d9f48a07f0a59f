/*
 * Wraps a SqlDriver with one typed read or write per SQL statement. Most of its tables hold an id
 * plus a JSON string, while vault_item and sync_state keep separate columns. Reads return Query
 * objects whose mapper turns each cursor row into a String or a row class, and each query listens
 * on its table so it can be re-run when that table changes. Writes run one statement through
 * driver.execute, then call notifyQueries with the table name so those listeners hear of the
 * change, and finally return the driver's result. The inherited TransacterImpl lets callers group
 * several writes into one transaction.
 */
package com.valbelio.paperbark.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * The driver passed in is held by TransacterImpl and reached as driver by every query and
 * statement below, so all reads and writes go through that one driver.
 */
public class PaperbarkQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Returns each row's json column as-is. The !! makes the mapper throw if a row holds NULL there,
   * and the query listens on clients, so upsertClient and deleteClient trigger a re-run.
   */
  public fun allClients(): Query<String> = Query(-280909344, arrayOf("clients"), driver,
      "Paperbark.sq", "allClients", "SELECT json FROM clients") { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Only the json column is read; the version column written by upsertTemplate is not returned
   * here.
   */
  public fun allTemplates(): Query<String> = Query(219894033, arrayOf("templates"), driver,
      "Paperbark.sq", "allTemplates", "SELECT json FROM templates") { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Returns the JSON of every record with no filter on clientId, since only the json column is
   * selected.
   */
  public fun allRecords(): Query<String> = Query(-58899942, arrayOf("records"), driver,
      "Paperbark.sq", "allRecords", "SELECT json FROM records") { cursor ->
    cursor.getString(0)!!
  }

  public fun allSnippets(): Query<String> = Query(-512849378, arrayOf("snippets"), driver,
      "Paperbark.sq", "allSnippets", "SELECT json FROM snippets") { cursor ->
    cursor.getString(0)!!
  }

  public fun allAttachments(): Query<String> = Query(-1643887736, arrayOf("attachments"), driver,
      "Paperbark.sq", "allAttachments", "SELECT json FROM attachments") { cursor ->
    cursor.getString(0)!!
  }

  public fun allIntakeLinks(): Query<String> = Query(733301701, arrayOf("intake_links"), driver,
      "Paperbark.sq", "allIntakeLinks", "SELECT json FROM intake_links") { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Reads the settings row under the fixed id 1 that upsertSettings writes; it yields no rows
   * until upsertSettings has run.
   */
  public fun settings(): Query<String> = Query(-807107812, arrayOf("settings"), driver,
      "Paperbark.sq", "settings", "SELECT json FROM settings WHERE id = 1") { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Selects all seven vault_item columns for rows whose deletedAt is NULL, in the order the mapper
   * expects. sealedAt and deletedAt are read without !! so they may be null, while the other five
   * throw on NULL.
   */
  public fun <T : Any> allVaultItems(mapper: (
    id: String,
    kind: String,
    iv: String,
    ct: String,
    sealedAt: String?,
    updatedAt: String,
    deletedAt: String?,
  ) -> T): Query<T> = Query(-1516961322, arrayOf("vault_item"), driver, "Paperbark.sq",
      "allVaultItems",
      "SELECT vault_item.id, vault_item.kind, vault_item.iv, vault_item.ct, vault_item.sealedAt, vault_item.updatedAt, vault_item.deletedAt FROM vault_item WHERE deletedAt IS NULL") {
      cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getString(5)!!,
      cursor.getString(6)
    )
  }

  /**
   * This default overload builds a Vault_item from each row by handing the generic version a
   * lambda shaped like the constructor.
   */
  public fun allVaultItems(): Query<Vault_item> = allVaultItems { id, kind, iv, ct, sealedAt,
      updatedAt, deletedAt ->
    Vault_item(id, kind, iv, ct, sealedAt, updatedAt, deletedAt)
  }

  /**
   * Uses the same columns and live-row filter as allVaultItems, narrowed to one kind. The bound
   * value is kept in VaultItemsOfKindQuery so it can be rebound each time the query re-executes.
   */
  public fun <T : Any> vaultItemsOfKind(kind: String, mapper: (
    id: String,
    kind: String,
    iv: String,
    ct: String,
    sealedAt: String?,
    updatedAt: String,
    deletedAt: String?,
  ) -> T): Query<T> = VaultItemsOfKindQuery(kind) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getString(5)!!,
      cursor.getString(6)
    )
  }

  /**
   * The lambda names its second argument kind_ because kind already names the function parameter,
   * so the row's own kind column is what reaches Vault_item.
   */
  public fun vaultItemsOfKind(kind: String): Query<Vault_item> = vaultItemsOfKind(kind) { id,
      kind_, iv, ct, sealedAt, updatedAt, deletedAt ->
    Vault_item(id, kind_, iv, ct, sealedAt, updatedAt, deletedAt)
  }

  /**
   * Looks up one row by id without checking deletedAt. Unlike allVaultItems, it therefore also
   * returns a tombstoned row, whose iv and ct were cleared by tombstoneVaultItem.
   */
  public fun <T : Any> vaultItem(id: String, mapper: (
    id: String,
    kind: String,
    iv: String,
    ct: String,
    sealedAt: String?,
    updatedAt: String,
    deletedAt: String?,
  ) -> T): Query<T> = VaultItemQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getString(5)!!,
      cursor.getString(6)
    )
  }

  /**
   * id_ avoids shadowing the id parameter, so the Vault_item gets the id read back from the row.
   */
  public fun vaultItem(id: String): Query<Vault_item> = vaultItem(id) { id_, kind, iv, ct, sealedAt,
      updatedAt, deletedAt ->
    Vault_item(id_, kind, iv, ct, sealedAt, updatedAt, deletedAt)
  }

  /**
   * Returns only rows whose deletedAt is set. deletedAt is therefore read with !!, and the
   * mapper's deletedAt parameter is non-null, unlike in the live-row queries.
   */
  public fun <T : Any> vaultTombstones(mapper: (
    id: String,
    kind: String,
    iv: String,
    ct: String,
    sealedAt: String?,
    updatedAt: String,
    deletedAt: String,
  ) -> T): Query<T> = Query(-378185545, arrayOf("vault_item"), driver, "Paperbark.sq",
      "vaultTombstones",
      "SELECT vault_item.id, vault_item.kind, vault_item.iv, vault_item.ct, vault_item.sealedAt, vault_item.updatedAt, vault_item.deletedAt FROM vault_item WHERE deletedAt IS NOT NULL") {
      cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getString(5)!!,
      cursor.getString(6)!!
    )
  }

  /**
   * Maps each row into VaultTombstones, passing the non-null deletedAt read above.
   */
  public fun vaultTombstones(): Query<VaultTombstones> = vaultTombstones { id, kind, iv, ct,
      sealedAt, updatedAt, deletedAt ->
    VaultTombstones(id, kind, iv, ct, sealedAt, updatedAt, deletedAt)
  }

  /**
   * Like settings, device keeps its JSON under the fixed id 1 written by upsertDevice.
   */
  public fun device(): Query<String> = Query(-2141958257, arrayOf("device"), driver,
      "Paperbark.sq", "device", "SELECT json FROM device WHERE id = 1") { cursor ->
    cursor.getString(0)!!
  }

  public fun allPeers(): Query<String> = Query(-457771735, arrayOf("peers"), driver,
      "Paperbark.sq", "allPeers", "SELECT json FROM peers") { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Reads every sync_state row, with seq and deleted as Long. All five columns use !!, so a NULL
   * in any of them throws while mapping.
   */
  public fun <T : Any> allSyncState(mapper: (
    kind: String,
    id: String,
    seq: Long,
    hlc: String,
    deleted: Long,
  ) -> T): Query<T> = Query(-1278365554, arrayOf("sync_state"), driver, "Paperbark.sq",
      "allSyncState",
      "SELECT sync_state.kind, sync_state.id, sync_state.seq, sync_state.hlc, sync_state.deleted FROM sync_state") {
      cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4)!!
    )
  }

  public fun allSyncState(): Query<Sync_state> = allSyncState { kind, id, seq, hlc, deleted ->
    Sync_state(kind, id, seq, hlc, deleted)
  }

  /**
   * Returns the stored JSON for one operationKey, or no rows if none was recorded;
   * insertRecoveryReceipt does not replace an existing row.
   */
  public fun recoveryReceipt(operationKey: String): Query<String> = RecoveryReceiptQuery(operationKey) {
      cursor ->
    cursor.getString(0)!!
  }

  /**
   * INSERT OR REPLACE makes this both insert and update: when the id clashes with an existing key,
   * SQLite removes the old row and writes the new one. The returned QueryResult carries the
   * driver's count of affected rows.
   */
  public fun upsertClient(id: String, json: String): QueryResult<Long> {
    val result = driver.execute(-317670317, """INSERT OR REPLACE INTO clients(id, json) VALUES (?, ?)""", 2) {
          bindString(0, id)
          bindString(1, json)
        }
    // Runs only after the write succeeds, so listeners on clients re-query and see the new row; if
    // execute throws, no notification is sent.
    notifyQueries(-317670317) { emit ->
      emit("clients")
    }
    return result
  }

  /**
   * Deleting an id that is not present changes zero rows but still notifies clients listeners.
   */
  public fun deleteClient(id: String): QueryResult<Long> {
    val result = driver.execute(213113807, """DELETE FROM clients WHERE id = ?""", 1) {
          bindString(0, id)
        }
    notifyQueries(213113807) { emit ->
      emit("clients")
    }
    return result
  }

  /**
   * version is stored in its own column next to the JSON, but allTemplates reads only json back.
   */
  public fun upsertTemplate(
    id: String,
    version: Long,
    json: String,
  ): QueryResult<Long> {
    val result = driver.execute(1726518018, """INSERT OR REPLACE INTO templates(id, version, json) VALUES (?, ?, ?)""", 3) {
          bindString(0, id)
          bindLong(1, version)
          bindString(2, json)
        }
    notifyQueries(1726518018) { emit ->
      emit("templates")
    }
    return result
  }

  /**
   * clientId is kept as a column so deleteRecordsForClient can remove a client's records by it.
   */
  public fun upsertRecord(
    id: String,
    clientId: String,
    json: String,
  ): QueryResult<Long> {
    val result = driver.execute(105133273, """INSERT OR REPLACE INTO records(id, clientId, json) VALUES (?, ?, ?)""", 3) {
          bindString(0, id)
          bindString(1, clientId)
          bindString(2, json)
        }
    notifyQueries(105133273) { emit ->
      emit("records")
    }
    return result
  }

  public fun deleteRecord(id: String): QueryResult<Long> {
    val result = driver.execute(635917397, """DELETE FROM records WHERE id = ?""", 1) {
          bindString(0, id)
        }
    notifyQueries(635917397) { emit ->
      emit("records")
    }
    return result
  }

  /**
   * Removes every record with this clientId in one statement. deleteClient does not touch records,
   * so these rows remain unless this is called.
   */
  public fun deleteRecordsForClient(clientId: String): QueryResult<Long> {
    val result = driver.execute(85102806, """DELETE FROM records WHERE clientId = ?""", 1) {
          bindString(0, clientId)
        }
    notifyQueries(85102806) { emit ->
      emit("records")
    }
    return result
  }

  public fun upsertSnippet(id: String, json: String): QueryResult<Long> {
    val result = driver.execute(114899349, """INSERT OR REPLACE INTO snippets(id, json) VALUES (?, ?)""", 2) {
          bindString(0, id)
          bindString(1, json)
        }
    notifyQueries(114899349) { emit ->
      emit("snippets")
    }
    return result
  }

  public fun deleteSnippet(id: String): QueryResult<Long> {
    val result = driver.execute(-610661991, """DELETE FROM snippets WHERE id = ?""", 1) {
          bindString(0, id)
        }
    notifyQueries(-610661991) { emit ->
      emit("snippets")
    }
    return result
  }

  public fun upsertAttachment(
    id: String,
    clientId: String,
    json: String,
  ): QueryResult<Long> {
    val result = driver.execute(-1941070421, """INSERT OR REPLACE INTO attachments(id, clientId, json) VALUES (?, ?, ?)""", 3) {
          bindString(0, id)
          bindString(1, clientId)
          bindString(2, json)
        }
    notifyQueries(-1941070421) { emit ->
      emit("attachments")
    }
    return result
  }

  public fun deleteAttachment(id: String): QueryResult<Long> {
    val result = driver.execute(-568549593, """DELETE FROM attachments WHERE id = ?""", 1) {
          bindString(0, id)
        }
    notifyQueries(-568549593) { emit ->
      emit("attachments")
    }
    return result
  }

  /**
   * Same per-client removal as deleteRecordsForClient, for attachments.
   */
  public fun deleteAttachmentsForClient(clientId: String): QueryResult<Long> {
    val result = driver.execute(-28443352, """DELETE FROM attachments WHERE clientId = ?""", 1) {
          bindString(0, clientId)
        }
    notifyQueries(-28443352) { emit ->
      emit("attachments")
    }
    return result
  }

  public fun upsertIntakeLink(
    id: String,
    clientId: String,
    json: String,
  ): QueryResult<Long> {
    val result = driver.execute(-1033102898, """INSERT OR REPLACE INTO intake_links(id, clientId, json) VALUES (?, ?, ?)""", 3) {
          bindString(0, id)
          bindString(1, clientId)
          bindString(2, json)
        }
    notifyQueries(-1033102898) { emit ->
      emit("intake_links")
    }
    return result
  }

  public fun deleteIntakeLink(id: String): QueryResult<Long> {
    val result = driver.execute(339417930, """DELETE FROM intake_links WHERE id = ?""", 1) {
          bindString(0, id)
        }
    notifyQueries(339417930) { emit ->
      emit("intake_links")
    }
    return result
  }

  /**
   * Same per-client removal, for intake_links.
   */
  public fun deleteIntakeLinksForClient(clientId: String): QueryResult<Long> {
    val result = driver.execute(-926553717, """DELETE FROM intake_links WHERE clientId = ?""", 1) {
          bindString(0, clientId)
        }
    notifyQueries(-926553717) { emit ->
      emit("intake_links")
    }
    return result
  }

  /**
   * The id is fixed at 1 in the SQL, so every call targets the same row that settings() reads.
   */
  public fun upsertSettings(json: String): QueryResult<Long> {
    val result = driver.execute(187728555, """INSERT OR REPLACE INTO settings(id, json) VALUES (1, ?)""", 1) {
          bindString(0, json)
        }
    notifyQueries(187728555) { emit ->
      emit("settings")
    }
    return result
  }

  /**
   * Writes deletedAt as NULL, so upserting an id that was tombstoned brings it back as a live row
   * in allVaultItems and vaultItemsOfKind. A null sealedAt is bound as SQL NULL.
   */
  public fun upsertVaultItem(
    id: String,
    kind: String,
    iv: String,
    ct: String,
    sealedAt: String?,
    updatedAt: String,
  ): QueryResult<Long> {
    val result = driver.execute(-1611513123, """INSERT OR REPLACE INTO vault_item(id, kind, iv, ct, sealedAt, updatedAt, deletedAt) VALUES (?, ?, ?, ?, ?, ?, NULL)""", 6) {
          bindString(0, id)
          bindString(1, kind)
          bindString(2, iv)
          bindString(3, ct)
          bindString(4, sealedAt)
          bindString(5, updatedAt)
        }
    notifyQueries(-1611513123) { emit ->
      emit("vault_item")
    }
    return result
  }

  /**
   * Clears iv and ct and stamps deletedAt and updatedAt instead of deleting the row, so the row
   * moves from the live queries to vaultTombstones. If deletedAt is passed as null, the row keeps
   * a NULL deletedAt and stays in the live queries with iv and ct cleared. Arguments follow the
   * placeholder order: deletedAt, updatedAt, then id.
   */
  public fun tombstoneVaultItem(
    deletedAt: String?,
    updatedAt: String,
    id: String,
  ): QueryResult<Long> {
    val result = driver.execute(961479305, """UPDATE vault_item SET iv = '', ct = '', deletedAt = ?, updatedAt = ? WHERE id = ?""", 3) {
          bindString(0, deletedAt)
          bindString(1, updatedAt)
          bindString(2, id)
        }
    notifyQueries(961479305) { emit ->
      emit("vault_item")
    }
    return result
  }

  /**
   * Removes the row outright, whether tombstoned or not, so it also disappears from
   * vaultTombstones.
   */
  public fun dropVaultItem(id: String): QueryResult<Long> {
    val result = driver.execute(-2120273187, """DELETE FROM vault_item WHERE id = ?""", 1) {
          bindString(0, id)
        }
    notifyQueries(-2120273187) { emit ->
      emit("vault_item")
    }
    return result
  }

  public fun upsertDevice(json: String): QueryResult<Long> {
    val result = driver.execute(-295115042, """INSERT OR REPLACE INTO device(id, json) VALUES (1, ?)""", 1) {
          bindString(0, json)
        }
    notifyQueries(-295115042) { emit ->
      emit("device")
    }
    return result
  }

  /**
   * Peers use the same id-plus-JSON upsert pattern as clients.
   */
  public fun upsertPeer(id: String, json: String): QueryResult<Long> {
    val result = driver.execute(1050328042, """INSERT OR REPLACE INTO peers(id, json) VALUES (?, ?)""", 2) {
          bindString(0, id)
          bindString(1, json)
        }
    notifyQueries(1050328042) { emit ->
      emit("peers")
    }
    return result
  }

  public fun deletePeer(id: String): QueryResult<Long> {
    val result = driver.execute(-768112026, """DELETE FROM peers WHERE id = ?""", 1) {
          bindString(0, id)
        }
    notifyQueries(-768112026) { emit ->
      emit("peers")
    }
    return result
  }

  /**
   * On a key clash, the whole row is replaced with the new seq, hlc and deleted values; seq and
   * deleted are bound as Long.
   */
  public fun upsertSyncState(
    kind: String,
    id: String,
    seq: Long,
    hlc: String,
    deleted: Long,
  ): QueryResult<Long> {
    val result = driver.execute(484191534, """INSERT OR REPLACE INTO sync_state(kind, id, seq, hlc, deleted) VALUES (?, ?, ?, ?, ?)""", 5) {
          bindString(0, kind)
          bindString(1, id)
          bindLong(2, seq)
          bindString(3, hlc)
          bindLong(4, deleted)
        }
    notifyQueries(484191534) { emit ->
      emit("sync_state")
    }
    return result
  }

  /**
   * Uses a plain INSERT, so if recovery_receipts enforces a key on operationKey, a second receipt
   * for the same key makes the driver throw rather than overwrite.
   */
  public fun insertRecoveryReceipt(operationKey: String, json: String): QueryResult<Long> {
    val result = driver.execute(1753672337, """INSERT INTO recovery_receipts(operationKey, json) VALUES (?, ?)""", 2) {
          bindString(0, operationKey)
          bindString(1, json)
        }
    notifyQueries(1753672337) { emit ->
      emit("recovery_receipts")
    }
    return result
  }

  /**
   * Unlike upsertRecord, this is a plain INSERT, so a clash with an existing record key raises an
   * error instead of replacing that record. Records listeners are notified only when the insert
   * succeeds.
   */
  public fun insertRecoveredRecord(
    id: String,
    clientId: String,
    json: String,
  ): QueryResult<Long> {
    val result = driver.execute(-489759518, """INSERT INTO records(id, clientId, json) VALUES (?, ?, ?)""", 3) {
          bindString(0, id)
          bindString(1, clientId)
          bindString(2, json)
        }
    notifyQueries(-489759518) { emit ->
      emit("records")
    }
    return result
  }

  /**
   * Plain INSERT counterpart of upsertSyncState: an existing row with the same key is not
   * overwritten, and the clash surfaces as an error from the driver.
   */
  public fun insertRecoverySyncState(
    kind: String,
    id: String,
    seq: Long,
    hlc: String,
    deleted: Long,
  ): QueryResult<Long> {
    val result = driver.execute(1436084431, """INSERT INTO sync_state(kind, id, seq, hlc, deleted) VALUES (?, ?, ?, ?, ?)""", 5) {
          bindString(0, kind)
          bindString(1, id)
          bindLong(2, seq)
          bindString(3, hlc)
          bindLong(4, deleted)
        }
    notifyQueries(1436084431) { emit ->
      emit("sync_state")
    }
    return result
  }

  /**
   * Holds kind so each execute rebinds the same value. It listens on all of vault_item, so any
   * write to that table, of any kind, re-runs it.
   */
  private inner class VaultItemsOfKindQuery<out T : Any>(
    public val kind: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("vault_item", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("vault_item", listener = listener)
    }

    /**
     * Binds kind into the single placeholder, filtering on that kind and on deletedAt IS NULL.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(967360082, """SELECT vault_item.id, vault_item.kind, vault_item.iv, vault_item.ct, vault_item.sealedAt, vault_item.updatedAt, vault_item.deletedAt FROM vault_item WHERE kind = ? AND deletedAt IS NULL""",
        mapper, 1) {
      bindString(0, kind)
    }

    override fun toString(): String = "Paperbark.sq:vaultItemsOfKind"
  }

  /**
   * Holds id for rebinding. It listens on the whole vault_item table, so upserts, tombstones and
   * drops of other ids also trigger a re-run.
   */
  private inner class VaultItemQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("vault_item", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("vault_item", listener = listener)
    }

    /**
     * No deletedAt condition here, which is why vaultItem also returns tombstoned rows.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1908297868, """SELECT vault_item.id, vault_item.kind, vault_item.iv, vault_item.ct, vault_item.sealedAt, vault_item.updatedAt, vault_item.deletedAt FROM vault_item WHERE id = ?""",
        mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "Paperbark.sq:vaultItem"
  }

  /**
   * Listens on recovery_receipts, the table insertRecoveryReceipt notifies, so a receipt inserted
   * while the query is observed causes a re-run.
   */
  private inner class RecoveryReceiptQuery<out T : Any>(
    public val operationKey: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("recovery_receipts", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("recovery_receipts", listener = listener)
    }

    /**
     * Binds operationKey into the single placeholder and selects only the json column, which the
     * mapper reads with !!.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-232331318, """SELECT json FROM recovery_receipts WHERE operationKey = ?""",
        mapper, 1) {
      bindString(0, operationKey)
    }

    override fun toString(): String = "Paperbark.sq:recoveryReceipt"
  }
}
