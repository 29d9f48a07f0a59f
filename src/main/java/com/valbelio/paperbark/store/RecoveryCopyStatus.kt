package com.valbelio.paperbark.store

/** Status of a recovery copy operation. */
enum class RecoveryCopyStatus { created, alreadyCreated, previouslyRemoved, blocked, failed }
