package com.valbelio.paperbark.lan

// Default flag handler: reports no names for either value.
internal val onFlag: suspend (Boolean) -> Set<String>? = { null }
