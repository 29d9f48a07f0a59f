package com.valbelio.paperbark.android.sync

import java.net.NetworkInterface
import java.net.SocketException

/** This device's addresses on the local network, as another device would dial them. */
internal object LanAddresses {
    /** Addresses of every interface that is up, leaving out loopback and link-local ones. */
    fun current(): List<String> =
        try {
            NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
                .filter { it.isUp && !it.isLoopback }
                .flatMap { it.inetAddresses.toList() }
                .filter { !it.isLoopbackAddress && !it.isLinkLocalAddress }
                .mapNotNull { it.hostAddress }
        } catch (_: SocketException) {
            emptyList()
        }
}
