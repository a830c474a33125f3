// Stand-in for the Bluetooth LE radio between phones, for Robolectric runs (registered for every run by
// `shadows=` in src/test/resources/robolectric.properties). Robolectric's own Bluetooth shadows connect no
// GATT client to any GATT server; these subclasses of them carry between the phones in one JVM what a
// real stack carries. A phone is a Context: each BluetoothManager gets its own adapter, switched on, with
// its own address. Advertisements are found by scans whose filters match them; a client's connection,
// discovery, MTU request, descriptor and characteristic writes and reads reach the server's callbacks,
// the server's responses reach the client's, and its notifications reach each client that enabled them
// (setCharacteristicNotification, as on a phone: the CCCD is the server app's business); close / stopScan /
// stopAdvertising end what they end. Every callback is posted to the main looper, never run inside the caller's own call.
package com.vellero.justaminute.stubs

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.BluetoothLeAdvertiser
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Handler
import android.os.Looper
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothGatt
import org.robolectric.shadows.ShadowBluetoothGattServer
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser
import org.robolectric.shadows.ShadowBluetoothLeScanner
import org.robolectric.shadows.ShadowBluetoothManager
import org.robolectric.util.ReflectionHelpers

/** The air between the phones: who advertises, who scans, and the links between clients and servers. */
object Radio {
    class Advert(val address: String, val record: ScanRecord, val callback: AdvertiseCallback)
    class Scan(val address: String, val filters: List<ScanFilter>, val callback: ScanCallback)
    class Link(val gatt: BluetoothGatt, val clientAddress: String, val server: BluetoothGattServer) {
        val localNotify = HashSet<UUID>()
    }
    class Request(val link: Link, val respond: (client: BluetoothGattCallback, status: Int, value: ByteArray) -> Unit)

    private var lastAddress = 0
    val adverts = ArrayList<Advert>()
    val scans = ArrayList<Scan>()
    val servers = HashMap<String, BluetoothGattServer>()
    val links = ArrayList<Link>()
    val requests = HashMap<Int, Request>()
    private var lastRequest = 0

    fun deliver(callback: () -> Unit) { Handler(Looper.getMainLooper()).post(callback) }

    /** Calls a client's callback later, as a stack does; a client closed by then hears nothing. */
    fun toClient(gatt: BluetoothGatt, call: (BluetoothGattCallback) -> Unit) = deliver {
        val shadow = Shadow.extract<ShadowBluetoothGatt>(gatt)
        if (!shadow.isClosed) call(shadow.gattCallback)
    }

    /** Calls a server's callback later; a server closed by then hears nothing. */
    fun toServer(server: BluetoothGattServer, call: (BluetoothGattServerCallback) -> Unit) = deliver {
        val shadow = Shadow.extract<ShadowBluetoothGattServer>(server)
        if (!shadow.isClosed) call(shadow.gattServerCallback)
    }

    @Synchronized fun newAddress() = "0A:00:00:00:00:%02X".format(++lastAddress)
    @Synchronized fun newRequest(link: Link, respond: (BluetoothGattCallback, Int, ByteArray) -> Unit) = (++lastRequest).also { requests[it] = Request(link, respond) }
    fun addressOf(context: Context) = context.getSystemService(BluetoothManager::class.java)!!.adapter.address
    @Synchronized fun linkOf(gatt: BluetoothGatt) = links.firstOrNull { it.gatt === gatt }

    /** The peer as a BluetoothDevice seen from [viewer]'s phone. */
    fun device(viewer: BluetoothAdapter, address: String): BluetoothDevice = viewer.getRemoteDevice(address)

    /** A scan answers for every advert whose record its filters match; the scanner's own adverts aside. */
    fun offer(scan: Scan, advert: Advert, viewer: BluetoothAdapter) {
        if (scan.address == advert.address) return
        val result = ScanResult(device(viewer, advert.address), advert.record, -50, System.nanoTime())
        if (scan.filters.isEmpty() || scan.filters.any { it.matches(result) }) {
            deliver { if (synchronized(this) { scan in scans }) scan.callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result) }
        }
    }

    /** The advertising data as it goes over the air: flags, then the complete list of 128-bit service UUIDs. */
    fun record(data: AdvertiseData): ScanRecord {
        val uuids = ByteBuffer.allocate(16 * data.serviceUuids.size).order(ByteOrder.LITTLE_ENDIAN)
        data.serviceUuids.forEach { uuids.putLong(it.uuid.leastSignificantBits).putLong(it.uuid.mostSignificantBits) }
        return ScanRecord.parseFromBytes(byteArrayOf(2, 0x01, 0x06, (uuids.capacity() + 1).toByte(), 0x07) + uuids.array())
    }

    /** Ends a link: each side still listening hears the disconnection. */
    fun drop(link: Link, tellClient: Boolean, tellServer: Boolean) {
        synchronized(this) { links.remove(link) }
        val serverView = device(BluetoothAdapter.getDefaultAdapter(), link.clientAddress)
        if (tellClient) toClient(link.gatt) { it.onConnectionStateChange(link.gatt, 0x13, BluetoothProfile.STATE_DISCONNECTED) }
        if (tellServer) toServer(link.server) { it.onConnectionStateChange(serverView, 0, BluetoothProfile.STATE_DISCONNECTED) }
    }

    private var application: Context? = null

    /** Each Robolectric test has its own application: the air is cleared when a test's first phone appears. */
    @Synchronized fun clearForNewTest() {
        if (application === RuntimeEnvironment.getApplication()) return
        application = RuntimeEnvironment.getApplication()
        adverts.clear(); scans.clear(); servers.clear(); links.clear(); requests.clear()
    }
}

/** Each BluetoothManager (one per Context) is a phone with its own adapter, on, under its own address. */
@Implements(BluetoothManager::class)
class RadioBluetoothManager : ShadowBluetoothManager() {
    @field:RealObject lateinit var real: BluetoothManager

    @Implementation
    override fun getAdapter(): BluetoothAdapter {
        val adapter = ReflectionHelpers.getField<BluetoothAdapter>(real, "mAdapter")
        val shadow = Shadow.extract<ShadowBluetoothAdapter>(adapter)
        if (adapter.address == null) { Radio.clearForNewTest(); shadow.setAddress(Radio.newAddress()); shadow.setEnabled(true) }
        return adapter
    }

    @Implementation
    override fun openGattServer(context: Context, callback: BluetoothGattServerCallback, transport: Int): BluetoothGattServer =
        super.openGattServer(context, callback, transport).also { synchronized(Radio) { Radio.servers[getAdapter().address] = it } }
}

@Implements(BluetoothLeAdvertiser::class)
class RadioAdvertiser : ShadowBluetoothLeAdvertiser() {
    @field:RealObject lateinit var real: BluetoothLeAdvertiser
    private val adapter get() = ReflectionHelpers.getField<BluetoothAdapter>(real, "mBluetoothAdapter")

    @Implementation
    fun startAdvertising(settings: AdvertiseSettings, data: AdvertiseData, scanResponse: AdvertiseData?, callback: AdvertiseCallback) {
        val advert = Radio.Advert(adapter.address, Radio.record(data), callback)
        val scans = synchronized(Radio) { Radio.adverts += advert; Radio.scans.toList() }
        Radio.deliver { callback.onStartSuccess(settings) }
        scans.forEach { Radio.offer(it, advert, BluetoothAdapter.getDefaultAdapter()) }
    }

    @Implementation
    fun stopAdvertising(callback: AdvertiseCallback) {
        synchronized(Radio) { Radio.adverts.removeAll { it.callback === callback } }
    }
}

@Implements(BluetoothLeScanner::class)
class RadioScanner : ShadowBluetoothLeScanner() {
    @field:RealObject lateinit var real: BluetoothLeScanner
    private val adapter get() = ReflectionHelpers.getField<BluetoothAdapter>(real, "mBluetoothAdapter")

    @Implementation
    override fun startScan(filters: List<ScanFilter>?, settings: ScanSettings?, callback: ScanCallback) {
        val scan = Radio.Scan(adapter.address, filters.orEmpty(), callback)
        val adverts = synchronized(Radio) { Radio.scans += scan; Radio.adverts.toList() }
        adverts.forEach { Radio.offer(scan, it, adapter) }
    }

    @Implementation
    override fun stopScan(callback: ScanCallback) {
        synchronized(Radio) { Radio.scans.removeAll { it.callback === callback } }
    }
}

/** connectGatt reaches the GATT server of the phone at the device's address: both sides hear the connection. */
@Implements(BluetoothDevice::class)
class RadioDevice : ShadowBluetoothDevice() {
    @field:RealObject lateinit var real: BluetoothDevice

    @Implementation
    override fun connectGatt(context: Context, autoConnect: Boolean, callback: BluetoothGattCallback, transport: Int): BluetoothGatt {
        val gatt = super.connectGatt(context, autoConnect, callback, transport)
        val clientAddress = Radio.addressOf(context)
        val server = synchronized(Radio) { Radio.servers[real.address] } ?: return gatt
        val link = Radio.Link(gatt, clientAddress, server)
        synchronized(Radio) { Radio.links += link }
        val serverView = Radio.device(BluetoothAdapter.getDefaultAdapter(), clientAddress)
        Radio.toServer(server) { it.onConnectionStateChange(serverView, 0, BluetoothProfile.STATE_CONNECTED) }
        Radio.toClient(gatt) { it.onConnectionStateChange(gatt, 0, BluetoothProfile.STATE_CONNECTED) }
        return gatt
    }
}

/** The client side of a link: each call goes to the server's callbacks, each answer comes back later. */
@Implements(BluetoothGatt::class)
class RadioGatt : ShadowBluetoothGatt() {
    @field:RealObject lateinit var real: BluetoothGatt
    private var discovered = listOf<BluetoothGattService>()
    private val link get() = Radio.linkOf(real)
    private fun serverView(link: Radio.Link) = Radio.device(BluetoothAdapter.getDefaultAdapter(), link.clientAddress)

    @Implementation
    override fun discoverServices(): Boolean {
        val link = link ?: return false
        Radio.toClient(real) {
            discovered = link.server.services.toList()
            it.onServicesDiscovered(real, BluetoothGatt.GATT_SUCCESS)
        }
        return true
    }

    @Implementation override fun getServices(): List<BluetoothGattService> = discovered
    @Implementation override fun getService(uuid: UUID): BluetoothGattService? = discovered.firstOrNull { it.uuid == uuid }

    @Implementation
    override fun requestMtu(mtu: Int): Boolean {
        if (link == null) return false
        Radio.toClient(real) { it.onMtuChanged(real, mtu, BluetoothGatt.GATT_SUCCESS) }
        return true
    }

    @Implementation
    override fun setCharacteristicNotification(characteristic: BluetoothGattCharacteristic, enable: Boolean): Boolean {
        val link = link ?: return false
        synchronized(Radio) { if (enable) link.localNotify += characteristic.uuid else link.localNotify -= characteristic.uuid }
        return true
    }

    @Implementation
    override fun writeDescriptor(descriptor: BluetoothGattDescriptor, value: ByteArray): Int {
        val link = link ?: return BluetoothGatt.GATT_FAILURE
        val id = Radio.newRequest(link) { client, status, _ -> client.onDescriptorWrite(real, descriptor, status) }
        Radio.toServer(link.server) { it.onDescriptorWriteRequest(serverView(link), id, descriptor, false, true, 0, value) }
        return BluetoothGatt.GATT_SUCCESS
    }

    @Implementation
    override fun writeCharacteristic(characteristic: BluetoothGattCharacteristic, value: ByteArray, writeType: Int): Int {
        val link = link ?: return BluetoothGatt.GATT_FAILURE
        val id = Radio.newRequest(link) { client, status, _ -> client.onCharacteristicWrite(real, characteristic, status) }
        Radio.toServer(link.server) { it.onCharacteristicWriteRequest(serverView(link), id, characteristic, false, true, 0, value) }
        return BluetoothGatt.GATT_SUCCESS
    }

    @Implementation
    override fun readCharacteristic(characteristic: BluetoothGattCharacteristic): Boolean {
        val link = link ?: return false
        val id = Radio.newRequest(link) { client, status, value -> client.onCharacteristicRead(real, characteristic, value, status) }
        Radio.toServer(link.server) { it.onCharacteristicReadRequest(serverView(link), id, 0, characteristic) }
        return true
    }

    /** Closing the client ends the link: the server hears the disconnection, the closed client nothing. */
    @Implementation
    override fun close() {
        super.close()
        link?.let { Radio.drop(it, tellClient = false, tellServer = true) }
    }
}

/** The server side: services are added one callback at a time; responses and notifications reach the clients. */
@Implements(BluetoothGattServer::class)
class RadioGattServer : ShadowBluetoothGattServer() {
    @field:RealObject lateinit var real: BluetoothGattServer

    @Implementation
    override fun addService(service: BluetoothGattService): Boolean {
        super.addService(service)
        Radio.toServer(real) { it.onServiceAdded(BluetoothGatt.GATT_SUCCESS, service) }
        return true
    }

    @Implementation
    override fun sendResponse(device: BluetoothDevice, requestId: Int, status: Int, offset: Int, value: ByteArray?): Boolean {
        val request = synchronized(Radio) { Radio.requests.remove(requestId) } ?: return false
        Radio.toClient(request.link.gatt) { request.respond(it, status, value ?: ByteArray(0)) }
        return true
    }

    @Implementation
    fun notifyCharacteristicChanged(device: BluetoothDevice, characteristic: BluetoothGattCharacteristic, confirm: Boolean, value: ByteArray): Int {
        val link = synchronized(Radio) {
            Radio.links.firstOrNull { it.server === real && it.clientAddress == device.address }
                ?.takeIf { characteristic.uuid in it.localNotify }
        } ?: return BluetoothGatt.GATT_FAILURE
        val copy = value.copyOf()
        Radio.toClient(link.gatt) { it.onCharacteristicChanged(link.gatt, characteristic, copy) }
        return BluetoothGatt.GATT_SUCCESS
    }

    /** Closing the server drops every link to it: each client hears the disconnection. */
    @Implementation
    override fun close() {
        super.close()
        val gone = synchronized(Radio) {
            Radio.servers.values.remove(real)
            Radio.links.filter { it.server === real }
        }
        gone.forEach { Radio.drop(it, tellClient = true, tellServer = false) }
    }
}
