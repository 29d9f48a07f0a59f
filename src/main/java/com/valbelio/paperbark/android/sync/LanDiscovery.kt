package com.valbelio.paperbark.android.sync

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import com.valbelio.paperbark.lan.LanSyncService
import com.valbelio.paperbark.lan.NearbyDevice
import java.util.concurrent.ConcurrentHashMap

/**
 * Advertises this device's LAN sync server over DNS-SD and reports the other Paperbark devices
 * seen on the network to [service]. Each advertisement's TXT record carries the device's id, name
 * and platform (see [DeviceTxt]).
 */
internal class LanDiscovery(private val context: Context, private val service: LanSyncService) {
    private val nsd by lazy { context.getSystemService(Context.NSD_SERVICE) as NsdManager }
    private var registration: NsdManager.RegistrationListener? = null
    private var discovery: NsdManager.DiscoveryListener? = null

    /** Service name to device id, so a service that goes away can be reported by id. */
    private val seen = ConcurrentHashMap<String, String>()

    /** Advertises the server listening on [port] and starts looking for other devices. */
    fun start(port: Int, id: String, name: String, platform: String) {
        // A repeated start replaces the earlier advertisement rather than adding a second one.
        stop()
        val info = NsdServiceInfo().apply {
            serviceName = name
            serviceType = SERVICE_TYPE
            setPort(port)
            setAttribute("id", id)
            setAttribute("name", name)
            setAttribute("platform", platform)
        }
        val registered = object : NsdManager.RegistrationListener {
            override fun onServiceRegistered(info: NsdServiceInfo) = Unit
            override fun onRegistrationFailed(info: NsdServiceInfo, errorCode: Int) = Unit
            override fun onServiceUnregistered(info: NsdServiceInfo) = Unit
            override fun onUnregistrationFailed(info: NsdServiceInfo, errorCode: Int) = Unit
        }
        val listening = object : NsdManager.DiscoveryListener {
            override fun onDiscoveryStarted(serviceType: String) = Unit
            override fun onDiscoveryStopped(serviceType: String) = Unit
            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) = Unit
            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) = Unit
            override fun onServiceFound(info: NsdServiceInfo) = resolve(info)
            override fun onServiceLost(info: NsdServiceInfo) {
                seen.remove(info.serviceName)?.let { service.lost(it) }
            }
        }
        nsd.registerService(info, NsdManager.PROTOCOL_DNS_SD, registered)
        registration = registered
        nsd.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, listening)
        discovery = listening
    }

    /** Withdraws the advertisement and stops looking. */
    fun stop() {
        registration?.let { runCatching { nsd.unregisterService(it) } }
        discovery?.let { runCatching { nsd.stopServiceDiscovery(it) } }
        registration = null
        discovery = null
        seen.clear()
    }

    @Suppress("DEPRECATION")
    private fun resolve(found: NsdServiceInfo) {
        nsd.resolveService(found, object : NsdManager.ResolveListener {
            override fun onResolveFailed(info: NsdServiceInfo, errorCode: Int) = Unit
            override fun onServiceResolved(info: NsdServiceInfo) {
                // A record without an id or an address cannot be dialled, so it is skipped.
                val device = DeviceTxt.parse(info.attributes) ?: return
                val host = info.host?.hostAddress ?: return
                seen[info.serviceName] = device.id
                service.found(NearbyDevice(device.id, device.name, device.platform, host, info.port))
            }
        })
    }

    private companion object {
        const val SERVICE_TYPE = "_paperbark._tcp."
    }
}
