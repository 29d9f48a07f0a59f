/*
 * Lists the three template kinds, serialized by their lowercase constant names.
 */
package com.valbelio.paperbark.domain

import kotlinx.serialization.Serializable

@Serializable
enum class TemplateKind { intake, session, program }
