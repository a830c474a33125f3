/*
 * Runs a Bluetooth LE GATT server that advertises itself so that one controlling device, the
 * chairman, can connect, then trades seat, name, button, whistle, subject, speaker and buzz
 * messages with it and exposes the results as state flows. start opens the server and registers
 * the services one at a time, and the last onServiceAdded starts advertising. The server callbacks
 * answer requests at once and hand the work to one background handler thread, which also runs
 * every retry timer, ping tick and banner clear. A subscription marks the subscribing device as
 * chairman; losing the chairman wipes the jam state and advertises again, and stop tears
 * everything down.
 */
package com.vellero.justaminute

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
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
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.ParcelUuid
import android.util.Log
import java.nio.ByteBuffer
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow

/** The buzzer side of the jam: a GATT SERVER that the chairman's device
 *  connects to. One chairman at a time. */
class JamBuzzer(private val context: Context) {

    /**
     * ADVERTISING is set by startAdvertising and CONNECTED by any subscription. REJECTED follows a
     * PLAYER_REJECTED write, and BLUETOOTH_OFF follows a missing adapter or advertiser or a failed
     * advertise. IDLE is set by stop.
     */
    enum class Phase { IDLE, ADVERTISING, CONNECTED, REJECTED, BLUETOOTH_OFF }

    val phase = MutableStateFlow(Phase.IDLE)
    /**
     * Zero-based seat written by the chairman, or PLAYER_UNASSIGNED before seating and after any
     * reset. button ignores values of 6 and up, so an unseated player cannot buzz.
     */
    val playerNumber = MutableStateFlow(PLAYER_UNASSIGNED)
    /**
     * Set only when the final subject packet has arrived, decoded as UTF-8.
     */
    val subject = MutableStateFlow("")
    /**
     * A received 0xFF maps to -1 here.
     */
    val speaker = MutableStateFlow(-1)        // -1 = none
    /**
     * Taken from byte 2 onward of the speaker write, or empty.
     */
    val speakerName = MutableStateFlow("")
    /** Time of the last whistle write, so repeated writes of the same
     *  whistle still change the value. */
    val whistle = MutableStateFlow(0L)
    /** Which whistle to play (0..2), from the last whistle write. */
    var whistleIndex = 0
        private set
    /** Whether the speaker's clock is running. */
    val speakerClockRunning = MutableStateFlow(true)
    /** Incremented when a whistle write carries a non-zero second byte. */
    val uninterruptedTick = MutableStateFlow(0)
    /** Banner for the latest buzz or its resolution; null when none.
     *  Cleared when a new subject arrives or the buzz is resolved blank. */
    val buzzedBanner = MutableStateFlow<String?>(null)
    /**
     * Sent in name notifications cut to 19 UTF-8 bytes; start replaces a blank name with "Player".
     */
    var playerName = "Player"

    /**
     * Deferred work runs on this single looper, and stop cancels all of it in one
     * removeCallbacksAndMessages call.
     */
    private val bgThread = HandlerThread("jam-ble").apply { start() }
    private val bg = Handler(bgThread.looper)
    private val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager

    /**
     * Non-null between start and stop; a second start reuses it instead of opening another.
     */
    private var server: BluetoothGattServer? = null
    /**
     * Set by any descriptor write and cleared on disconnect or stop; notifications and retries
     * quietly stop while it is null.
     */
    private var chairman: BluetoothDevice? = null
    /**
     * Set as soon as advertising is requested, before the success callback arrives, so repeated
     * calls don't start it twice; onStartFailure clears it.
     */
    private var advertising = false

    // Characteristics we notify on.
    private var chPushButton: BluetoothGattCharacteristic? = null
    private var chNames: BluetoothGattCharacteristic? = null
    private var chReadPlayer: BluetoothGattCharacteristic? = null
    private var chPing: BluetoothGattCharacteristic? = null
    /**
     * Incremented per press and masked to 0..255 to fit one payload byte; reset to 0 on a
     * push-button subscription.
     */
    private var ackIndex = 0
    /**
     * Keys wrap at 256, so a reused index is first reset to false by button.
     */
    private val ackReceived = HashMap<Int, Boolean>()

    private var pingValue = 0
    /**
     * lastPacket and subjectPackets track subject reassembly; packets must arrive numbered 0, 1, 2
     * and so on.
     */
    private var lastPacket = -1
    private var subjectPackets = 0

    /**
     * Bytes beyond its 512-byte capacity are dropped by the put in handleWrite.
     */
    private var subjectBuf = ByteBuffer.allocate(512)
    // A stable per-install identity, stored as hex in preferences.
    private val identity: ByteArray by lazy {
        // Stored as 32 hex characters for 16 bytes. The first access generates a random UUID,
        // writes its most and then least significant bits big-endian, saves them and returns them
        // for CH_UUID reads.
        val p = context.getSharedPreferences("jam", Context.MODE_PRIVATE)
        p.getString("uuid", null)?.let { s ->
            s.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        } ?: UUID.randomUUID().let {
            val b = ByteBuffer.allocate(16)
                .putLong(it.mostSignificantBits).putLong(it.leastSignificantBits).array()
            p.edit().putString("uuid", b.joinToString("") { "%02x".format(it) }).apply()
            b
        }
    }

    // ── Public API ───────────────────────────────────────────────────────

    fun start(name: String) {
        // Must run before advertising because the advertiser's scan response includes the device
        // name, not this field.
        playerName = name.ifBlank { "Player" }
        val adapter = manager.adapter
        // Nothing is opened when the adapter is missing or off.
        if (adapter == null || !adapter.isEnabled) { phase.value = Phase.BLUETOOTH_OFF; return }
        // Services already exist on an open server, so only advertising is restarted.
        if (server != null) { startAdvertising(); return }
        // Advertising begins later, from onServiceAdded after the last service.
        server = manager.openGattServer(context, serverCb)
        addServicesSequentially()
    }

    fun stop() {
        stopAdvertising()
        // Cancels pending button resends, seat and name retries, pings and banner clears before
        // the server closes; the thread keeps running.
        bg.removeCallbacksAndMessages(null)
        chairman = null
        server?.close(); server = null
        phase.value = Phase.IDLE
        playerNumber.value = PLAYER_UNASSIGNED
        subject.value = ""; speaker.value = -1; buzzedBanner.value = null
    }

    /**
     * Payload is [down flag, seat, ack index]; for example, the third press down at seat 2 sends
     * [1, 2, 3].
     */
    fun button(down: Boolean) {
        val n = playerNumber.value
        if (n >= 6) return
        val idx = ++ackIndex and 0xFF
        ackReceived[idx] = false
        val payload = byteArrayOf(if (down) 1 else 0, n.toByte(), idx.toByte())
        // Starting at 100 ms, resends go out at 200, 400, 800, 1600 and 3200 ms waits, six sends
        // at most, until the ack arrives.
        sendButton(payload, idx, 100)
    }

    // Re-sends with a doubling delay until the chairman acks this index,
    // giving up once the delay reaches 3200 ms.
    private fun sendButton(payload: ByteArray, idx: Int, waitMs: Long) {
        // With no characteristic or chairman the press is dropped and no resend is scheduled.
        val ch = chPushButton ?: return
        val dev = chairman ?: return
        notify(dev, ch, payload)
        if (waitMs >= 3200) return
        // Only an entry still exactly false resends, so an acked index stops the chain.
        bg.postDelayed({ if (ackReceived[idx] == false) sendButton(payload, idx, waitMs * 2) }, waitMs)
    }

    // ── GATT plumbing ────────────────────────────────────────────────────

    private fun notifyChar(uuid: UUID): BluetoothGattCharacteristic {
        // Readable with notify and indicate, plus a writable subscription descriptor; the client's
        // write to it drives onDescriptorWriteRequest.
        val ch = BluetoothGattCharacteristic(uuid,
            BluetoothGattCharacteristic.PROPERTY_READ or BluetoothGattCharacteristic.PROPERTY_NOTIFY or
                BluetoothGattCharacteristic.PROPERTY_INDICATE,
            BluetoothGattCharacteristic.PERMISSION_READ)
        ch.addDescriptor(BluetoothGattDescriptor(CCCD,
            BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE))
        return ch
    }
    /**
     * Write-with-response only; handled through onCharacteristicWriteRequest.
     */
    private fun writeChar(uuid: UUID) = BluetoothGattCharacteristic(uuid,
        BluetoothGattCharacteristic.PROPERTY_WRITE,
        BluetoothGattCharacteristic.PERMISSION_WRITE)

    // Built strictly one at a time: onServiceAdded queues the next, and we
    // advertise only once the LAST service is added.
    private val pendingServices = ArrayDeque<BluetoothGattService>()

    /**
     * Builds nine services, adds the first here and leaves the rest queued for onServiceAdded; the
     * stack needs one addService to finish before the next.
     */
    private fun addServicesSequentially() {
        fun svc(uuid: UUID, vararg chars: BluetoothGattCharacteristic): BluetoothGattService {
            val s = BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY)
            chars.forEach { s.addCharacteristic(it) }; return s
        }

        chPushButton = notifyChar(CH_PUSHBUTTON)
        chNames = notifyChar(CH_NAMES)
        chReadPlayer = notifyChar(CH_READPLAYER)
        chPing = notifyChar(CH_PING)
        // Drops any queue left from an earlier open.
        pendingServices.clear()
        pendingServices.addAll(listOf(
            svc(SVC_PUSHBUTTON, chPushButton!!, writeChar(CH_PUSHBUTTONACK)),
            svc(SVC_NAMES, chNames!!, writeChar(CH_NAMESACK)),
            svc(SVC_PLAYER, chReadPlayer!!, writeChar(CH_WRITEPLAYER)),
            svc(SVC_SOUND, writeChar(CH_PLAYWHISTLE)),
            svc(SVC_PING, chPing!!),
            svc(SVC_UUID, notifyChar(CH_UUID)),
            svc(SVC_SUBJECT, writeChar(CH_SUBJECT_START), writeChar(CH_SUBJECT)),
            svc(SVC_SPEAKER, writeChar(CH_SPEAKER)),
            svc(SVC_BUZZED, writeChar(CH_SOMEONEBUZZED), writeChar(CH_BUZZRESOLVED)),
        ))
        server?.addService(pendingServices.removeFirst())
    }

    private fun startAdvertising() {
        if (advertising) return
        // No LE advertiser means LE advertising isn't available now, reported as BLUETOOTH_OFF.
        val adv = manager.adapter.bluetoothLeAdvertiser ?: run {
            phase.value = Phase.BLUETOOTH_OFF; return
        }
        val settings = AdvertiseSettings.Builder()
            .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
            .setConnectable(true).setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
            .build()
        // Only the push-button service UUID is advertised; the device name goes in the scan
        // response instead of the main packet.
        val data = AdvertiseData.Builder().addServiceUuid(ParcelUuid(SVC_PUSHBUTTON)).build()
        val resp = AdvertiseData.Builder().setIncludeDeviceName(true).build()
        adv.startAdvertising(settings, data, resp, advCb)
        advertising = true
        phase.value = Phase.ADVERTISING
        dbg("advertising as buzzer")
    }
    private fun stopAdvertising() {
        if (!advertising) return
        // Any error while stopping is ignored so the flag still resets.
        try { manager.adapter?.bluetoothLeAdvertiser?.stopAdvertising(advCb) } catch (e: Throwable) {}
        advertising = false
    }

    /**
     * API 33 and up passes the bytes directly; older versions store them on the characteristic
     * first. The false argument sends a notification, not an indication. Nothing is sent once the
     * server is gone.
     */
    private fun notify(dev: BluetoothDevice, ch: BluetoothGattCharacteristic, data: ByteArray) {
        val s = server ?: return
        if (Build.VERSION.SDK_INT >= 33) {
            s.notifyCharacteristicChanged(dev, ch, false, data)
        } else {
            @Suppress("DEPRECATION") ch.value = data
            @Suppress("DEPRECATION") s.notifyCharacteristicChanged(dev, ch, false)
        }
    }

    // ── Server callbacks ─────────────────────────────────────────────────

    private val advCb = object : AdvertiseCallback() {
        override fun onStartFailure(errorCode: Int) {
            // Not advertising after all, so the next start may try again.
            dbg("ADVERTISE FAILED code $errorCode"); advertising = false; phase.value = Phase.BLUETOOTH_OFF
        }
        override fun onStartSuccess(settingsInEffect: AdvertiseSettings) { dbg("advertising OK") }
    }

    private val serverCb = object : BluetoothGattServerCallback() {
        // Moves on whatever the status; once the queue is empty, advertising is posted to the
        // background thread.
        override fun onServiceAdded(status: Int, service: BluetoothGattService) {
            val next = pendingServices.removeFirstOrNull()
            if (next != null) server?.addService(next)
            else bg.post { startAdvertising() }
        }

        override fun onConnectionStateChange(device: BluetoothDevice, status: Int, newState: Int) {
            // Only the chairman's disconnect is handled; other devices are ignored.
            if (newState == BluetoothProfile.STATE_DISCONNECTED && device == chairman) {
                bg.post {
                    chairman = null
                    bg.removeCallbacks(pingTick)
                    // Wipe seat/jam state, then advertise again.
                    playerNumber.value = PLAYER_UNASSIGNED; subject.value = ""
                    speaker.value = -1; buzzedBanner.value = null
                    startAdvertising()
                }
            }
        }

        override fun onCharacteristicReadRequest(device: BluetoothDevice, requestId: Int,
                                                 offset: Int, ch: BluetoothGattCharacteristic) {
            // The reply is the tail from offset; for example, a 16-byte identity read at offset 10
            // returns the last 6 bytes. An offset at or past the end gives an empty reply, as does
            // any unlisted characteristic.
            val value: ByteArray = when (ch.uuid) {
                CH_UUID -> identity
                CH_READPLAYER -> byteArrayOf(playerNumber.value.toByte())
                CH_PUSHBUTTON -> byteArrayOf(0, 0, 0)   // CH_PUSHBUTTON: read → 3 zero bytes
                else -> ByteArray(0)
            }
            server?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset,
                if (offset < value.size) value.copyOfRange(offset, value.size) else ByteArray(0))
        }

        override fun onDescriptorWriteRequest(device: BluetoothDevice, requestId: Int,
            descriptor: BluetoothGattDescriptor, preparedWrite: Boolean, responseNeeded: Boolean,
            offset: Int, value: ByteArray) {
            // The write is acknowledged before the posted work runs, and the written value is
            // never inspected.
            if (responseNeeded) server?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null)
            // Treat ANY CCCD write as the chairman connecting, whatever
            // order the characteristics are subscribed in.
            val char = descriptor.characteristic.uuid
            dbg("subscribe ${descriptor.characteristic.uuid.toString().take(8)} from ${device.address}")
            bg.post {
                // The most recent subscriber becomes chairman.
                chairman = device
                phase.value = Phase.CONNECTED
                when (char) {
                    CH_PUSHBUTTON -> {
                        // A push-button subscription ends advertising, resets the ack counter and
                        // sends a release state. It then restarts the one-second ping, removing
                        // any earlier tick so that only one loop runs.
                        stopAdvertising()
                        ackIndex = 0; ackReceived[0] = false
                        chPushButton?.let { notify(device, it, byteArrayOf(0, 0, 0)) }  // initial release
                        bg.removeCallbacks(pingTick)
                        bg.postDelayed(pingTick, 1000)
                    }
                    // Starts the retried seat request described at sendSeatRequest.
                    CH_READPLAYER -> sendSeatRequest(device, 0)
                }
            }
        }

        override fun onCharacteristicWriteRequest(device: BluetoothDevice, requestId: Int,
            ch: BluetoothGattCharacteristic, preparedWrite: Boolean, responseNeeded: Boolean,
            offset: Int, value: ByteArray) {
            // Prepared writes and offsets are not tracked; each value is handled as one whole
            // message on the background thread.
            if (responseNeeded) server?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null)
            bg.post { handleWrite(ch.uuid, value, device) }
        }
    }

    /**
     * Sends a byte counter wrapping at 256 every second and ends itself once the chairman is gone.
     */
    private val pingTick = object : Runnable {
        override fun run() {
            val dev = chairman ?: return
            val ch = chPing ?: return
            notify(dev, ch, byteArrayOf((pingValue++ and 0xFF).toByte()))
            bg.postDelayed(this, 1000)
        }
    }

    /**
     * Latest debug message, mirrored from dbg.
     */
    val diag = MutableStateFlow("")
    private fun dbg(msg: String) {
        Log.i("JAMBUZZ", msg)
        diag.value = msg
    }

    private fun handleWrite(uuid: UUID, value: ByteArray, device: BluetoothDevice) {
        when (uuid) {
            CH_WRITEPLAYER -> {
                dbg("WRITEPLAYER " + value.joinToString(",") { (it.toInt() and 0xFF).toString() })
                // An empty write is ignored; byte 0 is read unsigned, and the log shows it
                // one-based.
                val n = value.getOrNull(0)?.toInt()?.and(0xFF) ?: return
                if (n == PLAYER_REJECTED) {
                    playerNumber.value = PLAYER_UNASSIGNED
                    phase.value = Phase.REJECTED
                } else {
                    dbg("seated as player ${n + 1}")
                    playerNumber.value = n
                    // Name notifications start only after a real seat is assigned.
                    sendName(n, 0)
                }
            }
            // Byte 2 echoes the index from the button payload.
            CH_PUSHBUTTONACK -> value.getOrNull(2)?.let { ackReceived[it.toInt() and 0xFF] = true }
            CH_NAMESACK -> { /* name ack: nothing to do */ }
            CH_PLAYWHISTLE -> {
                // Byte 0 is read signed and clamped, so 5 gives 2 and 0xFF (-1) gives 0.
                whistleIndex = value.getOrNull(0)?.toInt()?.coerceIn(0, 2) ?: 0
                if ((value.getOrNull(1)?.toInt() ?: 0) != 0) uninterruptedTick.value += 1
                // A fresh timestamp makes collectors see a change even when the same whistle
                // repeats.
                whistle.value = System.currentTimeMillis()
            }
            CH_SUBJECT_START -> {
                // Byte 0 unsigned is the packet count; the buffer and sequence restart. With a
                // count of 0 the subject never completes.
                subjectPackets = (value.getOrNull(0)?.toInt() ?: 0) and 0xFF
                lastPacket = -1
                subjectBuf = ByteBuffer.allocate(512)
            }
            CH_SUBJECT -> {
                val idx = (value.getOrNull(0)?.toInt() ?: return) and 0xFF
                // A duplicate or skipped packet is dropped. For a count of 3, packets 0, 1 and 2
                // complete the text; if 1 is lost, 2 is ignored and nothing completes until the
                // next start write.
                if (idx != lastPacket + 1) return
                lastPacket = idx
                // Copies the bytes after the index, capped at the remaining space; a one-byte
                // packet copies nothing.
                subjectBuf.put(value, 1, minOf(value.size - 1, subjectBuf.remaining()))
                if (lastPacket + 1 == subjectPackets) {
                    // position is the number of bytes written; rewind lets get read from the
                    // start.
                    val b = ByteArray(subjectBuf.position())
                    subjectBuf.rewind(); subjectBuf.get(b)
                    subject.value = String(b, Charsets.UTF_8)
                    buzzedBanner.value = null   // a fresh subject resets the buzz state
                }
            }
            CH_SPEAKER -> {
                // A missing byte counts as 0xFF, that is, no speaker.
                val n = (value.getOrNull(0)?.toInt() ?: 0xFF) and 0xFF
                speaker.value = if (n == PLAYER_UNASSIGNED) -1 else n
                // Clock flag: absent means running.
                val clockFlag = value.getOrNull(1)?.toInt() ?: 1
                speakerClockRunning.value = clockFlag != 0
                speakerName.value =
                    if (value.size > 2) String(value, 2, value.size - 2, Charsets.UTF_8) else ""
            }
            CH_SOMEONEBUZZED -> {
                val wasFrom = (value.getOrNull(0)?.toInt() ?: 0xFF) and 0xFF
                // Byte 0 is the buzzing seat, and the rest is the buzzer's UTF-8 name.
                val buzzerName =
                    if (value.size > 1) String(value, 1, value.size - 1, Charsets.UTF_8) else ""
                val me = playerNumber.value
                val spk = speakerName.value
                buzzedBanner.value = when {
                    // The 0xFF check keeps an unseated player (also 0xFF) from matching a buzz
                    // from nobody.
                    wasFrom != 0xFF && wasFrom == me ->
                        if (speaker.value == me) "🔔 You buzzed yourself!!"
                        else if (spk.isNotBlank()) "🔔 You challenged $spk!"
                        else "🔔 You buzzed first!"
                    // An unseated player's PLAYER_UNASSIGNED never equals the speaker's -1, so
                    // this case needs a real seat.
                    speaker.value == me -> "🔔 $buzzerName challenged you!"
                    spk.isNotBlank() -> "🔔 ${ChallengePhrases.of(buzzerName, spk)}"
                    else -> "🔔 $buzzerName buzzed first!"
                }
            }
            CH_BUZZRESOLVED -> {
                // Byte 0 is skipped; the rest is the winner's name.
                val winName = if (value.size > 1) String(value, 1, value.size - 1, Charsets.UTF_8) else ""
                if (winName.isBlank()) buzzedBanner.value = null   // blank verdict → clear
                else {
                    val banner = "🎯 $winName"
                    buzzedBanner.value = banner
                    // Clears only if the banner is still this exact text, so a newer banner is
                    // left alone.
                    bg.postDelayed({                      // auto-clear after a few seconds
                        if (buzzedBanner.value == banner) buzzedBanner.value = null
                    }, 3500)
                }
            }
        }
    }

    /**
     * Notifies the current seat value, which here is always PLAYER_UNASSIGNED. Up to six sends go
     * out with gaps of 1.5, 3, 4.5, 6 and 7.5 s, stopping early once seated.
     */
    private fun sendSeatRequest(device: BluetoothDevice, attempt: Int) {
        // Stop once a seat has been assigned.
        if (playerNumber.value != PLAYER_UNASSIGNED) return
        val ch = chReadPlayer ?: return
        dbg("requesting a seat (try ${attempt + 1})")
        notify(device, ch, byteArrayOf(playerNumber.value.toByte()))
        if (attempt < 5) bg.postDelayed({ sendSeatRequest(device, attempt + 1) }, 1500L * (attempt + 1))
    }

    /**
     * Sends [seat] plus up to 19 name bytes, six times with gaps of 1 to 5 s. The names ack is
     * ignored, so every retry goes out while a chairman is set.
     */
    private fun sendName(player: Int, attempt: Int) {
        val dev = chairman ?: return
        val ch = chNames ?: return
        val nameBytes = playerName.toByteArray(Charsets.UTF_8).take(19).toByteArray()
        notify(dev, ch, byteArrayOf(player.toByte()) + nameBytes)
        if (attempt < 5) bg.postDelayed({ sendName(player, attempt + 1) }, 1000L * (attempt + 1))
    }

    companion object {
        /**
         * Seat-byte values: 0xFF for no seat and 0xFE for the chairman's refusal.
         */
        const val PLAYER_UNASSIGNED = 0xFF
        const val PLAYER_REJECTED = 0xFE

        private fun u(s: String) = UUID.fromString(s)
        val SVC_PUSHBUTTON = u("72600080-B108-11E2-9E96-0800200C9A66")
        val SVC_NAMES = u("72610080-B108-11E2-9E96-0800200C9A66")
        val SVC_PLAYER = u("72620080-B108-11E2-9E96-0800200C9A66")
        val SVC_SOUND = u("72630080-B108-11E2-9E96-0800200C9A66")
        val SVC_PING = u("72640080-B108-11E2-9E96-0800200C9A66")
        val SVC_UUID = u("72650080-B108-11E2-9E96-0800200C9A66")
        val SVC_SUBJECT = u("72660080-B108-11E2-9E96-0800200C9A66")
        val SVC_SPEAKER = u("72670080-B108-11E2-9E96-0800200C9A66")

        val SVC_BUZZED = u("72680080-B108-11E2-9E96-0800200C9A66")
        val CH_SUBJECT_START = u("72660180-B108-11E2-9E96-0800200C9A66")
        val CH_SUBJECT = u("72660280-B108-11E2-9E96-0800200C9A66")
        val CH_SPEAKER = u("72670180-B108-11E2-9E96-0800200C9A66")
        val CH_SOMEONEBUZZED = u("72680180-B108-11E2-9E96-0800200C9A66")
        val CH_BUZZRESOLVED = u("72680280-B108-11E2-9E96-0800200C9A66")
        val CH_PUSHBUTTON = u("72600180-B108-11E2-9E96-0800200C9A66")
        val CH_PUSHBUTTONACK = u("72600280-B108-11E2-9E96-0800200C9A66")
        val CH_NAMES = u("72610180-B108-11E2-9E96-0800200C9A66")
        val CH_NAMESACK = u("72610280-B108-11E2-9E96-0800200C9A66")
        val CH_READPLAYER = u("72620180-B108-11E2-9E96-0800200C9A66")
        val CH_WRITEPLAYER = u("72620280-B108-11E2-9E96-0800200C9A66")
        val CH_PLAYWHISTLE = u("72630180-B108-11E2-9E96-0800200C9A66")
        val CH_PING = u("72640180-B108-11E2-9E96-0800200C9A66")
        val CH_UUID = u("72650180-B108-11E2-9E96-0800200C9A66")
        /**
         * Descriptor added to each notify characteristic; a client writes it to subscribe.
         */
        val CCCD = u("00002902-0000-1000-8000-00805f9b34fb")
    }
}
