package com.valbelio.paperbark.lan

// Default roster keys: reports no names for either value of the refresh flag.
internal val noRosterKeys: suspend (Boolean) -> Set<String>? = { null }
