package com.valbelio.paperbark.lan

/** Which side of a connection this device is on. */
enum class Role { Client, Server }
