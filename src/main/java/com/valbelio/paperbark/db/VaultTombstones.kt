/*
 * Holds one vault row whose deletedAt is always set, unlike Vault_item's nullable one.
 */
package com.valbelio.paperbark.db

public data class VaultTombstones(
  public val id: String,
  public val kind: String,
  public val iv: String,
  public val ct: String,
  public val sealedAt: String?,
  public val updatedAt: String,
  public val deletedAt: String,
)
