/*
 * Mirrors the vault_item table's columns, with sealedAt and deletedAt nullable as the schema
 * allows.
 */
package com.valbelio.paperbark.db

public data class Vault_item(
  public val id: String,
  public val kind: String,
  public val iv: String,
  public val ct: String,
  public val sealedAt: String?,
  public val updatedAt: String,
  public val deletedAt: String?,
)
