package com.vellero.justaminute

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.ParcelUuid
import android.util.Log
import kotlinx.coroutines.flow.MutableStateFlow
import java.util.UUID

/**
 * Connects as a BLE central to every buzzer it finds, seats them, and sends
 * the game state to them over the buzzers' protocol.
 *
 * Concurrency: Bluetooth callbacks and local calls can arrive from different
 * threads. The chairman's mutable state is handled on one private background
 * thread, which acts as the lock.
 */
@SuppressLint("MissingPermission")
class JamChairman(private val context: Context) {

    data class Seat(val name: String = "", val connected: Boolean = false, val buzzing: Boolean = false)

    /** Six seats, indexed by seat number. */
    val seats = MutableStateFlow(List(6) { Seat() })

    /** True while scanning for buzzers. */
    val scanning = MutableStateFlow(false)

    /** Status line: device counts and the latest event. */
    val diag = MutableStateFlow("starting\u2026")
    private val bgThread = HandlerThread("jam-chair").apply { start() }
    internal val bg = Handler(bgThread.looper)

    private var nSeen = 0
    internal var nConnected = 0

    internal fun dbg(msg: String) {
        Log.i("JAMCHAIR", msg)
        diag.value = "seen $nSeen \u00b7 connected $nConnected \u2014 $msg"
    }

    // ── gatt op queue, all on bg thread
    // The stack can drop calls while another operation is running, so every
    // BLE gatt call goes through here as one-at-a-time with a timeout fence.
    private var gOpBusy = false
    private var gOpGen = 0
    private var gOpOwner: Buzzer? = null // the buzzer whose op is running
    private val gOpQueue = ArrayDeque<() -> Unit>()

    private fun gEnqueue(op: () -> Unit) {
        bg.post { gOpQueue.addLast(op); gPump() }
    }

    private fun gPump() {
        if (gOpBusy) return
        val op = gOpQueue.removeFirstOrNull() ?: return
        gOpBusy = true
        // The generation ties this timeout to this op. If the op finished and the next one
        // started, gOpGen has moved on and the timer does nothing.
        val gen = ++gOpGen
        bg.postDelayed({
            if (gOpBusy && gen == gOpGen) {
                dbg("op timeout — unsticking queue")
                gOpOwner?.let { it.stale++ } // its late callback must not release the current op
                gOpBusy = false
                gPump()
            }
        }, 2500)
        // The timeout is armed before the op runs. An op that calls opDone synchronously starts
        // the next op at once, and that bumps the generation, so this timer becomes inert.
        op()
    }

    private fun gOpDone(b: Buzzer) {
        // A callback owed by an op of this buzzer that already timed out arrives here first and is
        // absorbed, so it cannot release the op now running. What a removed buzzer owed goes with it.
        if (b.stale > 0) { b.stale--; return }
        gOpBusy = false
        gPump()
    }

    /**
     * One connected buzzer and the seat it holds (-1 until seated).
     */
    internal inner class Buzzer(val device: BluetoothDevice) {
        var gatt: BluetoothGatt? = null
        var seat = -1
        /**
         * 23 is the BLE default ATT MTU.
         */
        var mtu = 23
        var connected = false
        var stale = 0 // late callbacks still owed by this buzzer's timed-out ops

        /**
         * All buzzers share one queue, so only one gatt op runs at a time across the whole
         * chairman, not one per device.
         */
        fun enqueue(op: () -> Unit) = gEnqueue { gOpOwner = this; op() }
        fun opDone() = gOpDone(this)

        fun write(svc: UUID, ch: UUID, data: ByteArray) {
            enqueue {
                val g = gatt
                val c = g?.getService(svc)?.getCharacteristic(ch)
                if (g == null || c == null) { opDone(); return@enqueue }
                // The ATT header takes 3 bytes of the MTU. At the default 23 a payload is cut to
                // 20 bytes; after a 185 MTU it can be 182.
                val fit = if (data.size > mtu - 3) data.copyOf(mtu - 3) else data
                writeAttempt(g, c, fit, remaining = 3)
            }
        }

        // A refused write is retried a few times, 120 ms apart, before it is dropped.
        private fun writeAttempt(g: BluetoothGatt, c: BluetoothGattCharacteristic,
                                 fit: ByteArray, remaining: Int) {
            val ok = if (Build.VERSION.SDK_INT >= 33)
                g.writeCharacteristic(c, fit, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) ==
                    BluetoothGatt.GATT_SUCCESS
            else @Suppress("DEPRECATION") run {
                c.value = fit; c.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                g.writeCharacteristic(c)
            }
            // On success the op stays busy until onCharacteristicWrite releases it.
            if (!ok) {
                // remaining = 3 allows up to four attempts, about 360 ms in all. The queue stays
                // busy meanwhile, and the 2500 ms timeout still applies.
                if (remaining > 0) bg.postDelayed({ writeAttempt(g, c, fit, remaining - 1) }, 120)
                else { dbg("write refused repeatedly — dropped"); opDone() }
            }
        }

        fun subscribe(svc: UUID, ch: UUID) {
            enqueue {
                val g = gatt
                if (g == null) { opDone(); return@enqueue }
                val c = g.getService(svc)?.getCharacteristic(ch)
                if (c == null) {
                    dbg("no char ${ch.toString().take(8)}")
                    opDone(); return@enqueue
                }
                // This only enables local delivery. The CCCD write below is what asks the buzzer
                // to notify.
                g.setCharacteristicNotification(c, true)
                val d = c.getDescriptor(JamBuzzer.CCCD)
                if (d == null) { dbg("no CCCD on ${ch.toString().take(8)}"); opDone(); return@enqueue }
                if (Build.VERSION.SDK_INT >= 33) {
                    // On API 33+ a refusal comes back as a status code. There is one retry after
                    // 300 ms. If that also fails, the op is released; if it succeeds,
                    // onDescriptorWrite releases it.
                    var rc = g.writeDescriptor(d, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                    if (rc != BluetoothGatt.GATT_SUCCESS) {
                        dbg("cccd write refused rc=$rc ${ch.toString().take(8)}")
                        bg.postDelayed({
                            rc = g.writeDescriptor(d, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                            if (rc != BluetoothGatt.GATT_SUCCESS) opDone()
                        }, 300)
                    }
                } else @Suppress("DEPRECATION") run {
                    d.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    if (!g.writeDescriptor(d)) opDone()
                }
            }
        }

        fun read(svc: UUID, ch: UUID) {
            enqueue {
                val g = gatt
                val c = g?.getService(svc)?.getCharacteristic(ch)
                if (g == null || c == null || !g.readCharacteristic(c)) opDone()
            }
        }
    }

    internal val buzzers = HashMap<String, Buzzer>()          // keyed by address

    private val manager =
        context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager

    /** Starts scanning for buzzers that advertise the push-button service. */
    fun start() {
        val adapter = manager.adapter ?: return
        if (!adapter.isEnabled) return
        val scanner = adapter.bluetoothLeScanner ?: return
        val filters = listOf(
            ScanFilter.Builder().setServiceUuid(ParcelUuid(JamBuzzer.SVC_PUSHBUTTON)).build()
        )
        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        scanner.startScan(filters, settings, scanCb)
        scanning.value = true
        dbg("scanning for buzzers")
    }

    fun stop() {
        runCatching { manager.adapter?.bluetoothLeScanner?.stopScan(scanCb) }
        scanning.value = false
        // This drops every pending post, including queued ops, retries and their timeouts; the
        // queue is emptied and freed on the bg thread, which alone changes the buzzer map.
        bg.removeCallbacksAndMessages(null)
        bg.post {
            gOpQueue.clear(); gOpBusy = false
            buzzers.values.forEach { runCatching { it.gatt?.close() } }
            buzzers.clear()
            seats.value = List(6) { Seat() }
        }
    }

    private val scanCb = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            // On the bg thread, where a disconnect removes buzzers.
            bg.post {
                val addr = result.device.address
                // The address key stops a second connect while a Buzzer exists. After a disconnect
                // removes it, a new scan result reconnects.
                if (buzzers.containsKey(addr)) return@post      // already engaged
                nSeen++
                dbg("found ${result.device.name ?: addr} — connecting")
                val b = Buzzer(result.device)
                buzzers[addr] = b
                b.gatt = result.device.connectGatt(context, false, gattCb, BluetoothDevice.TRANSPORT_LE)
            }
        }

        override fun onScanFailed(errorCode: Int) { dbg("SCAN FAILED code $errorCode") }
    }

    // ══ gatt ══

    // Callback work that touches shared state is posted to the bg thread.
    private val gattCb = object : BluetoothGattCallback() {

        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            val b = buzzerFor(gatt) ?: return
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    b.connected = true
                    nConnected++
                    dbg("connected ${gatt.device.name ?: gatt.device.address} (status $status)")
                    gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH)
                    bg.post {
                        gatt.discoverServices()
                    }
                }
                BluetoothProfile.STATE_DISCONNECTED -> {
                    // A failed attempt reports this without ever having connected.
                    if (b.connected) nConnected--
                    dbg("disconnected ${gatt.device.address} (status $status)")
                    bg.post {
                        val seat = b.seat
                        runCatching { gatt.close() }
                        // After removal, buzzerFor returns null, so late callbacks for this gatt
                        // are ignored.
                        buzzers.remove(gatt.device.address)
                        // Seat is -1 for a buzzer that was never seated, so there is nothing to
                        // clear.
                        if (seat in 0..5) updateSeat(seat) { Seat() }
                    }
                }
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            val b = buzzerFor(gatt) ?: return
            dbg("services discovered (${gatt.services.size}), subscribing")
            bg.post {
                // Negotiate the MTU first, then subscribe to the buzzer's channels,
                // all through the op queue.
                b.enqueue { if (!(b.gatt?.requestMtu(185) ?: false)) b.opDone() }

                b.subscribe(JamBuzzer.SVC_PUSHBUTTON, JamBuzzer.CH_PUSHBUTTON)
                b.subscribe(JamBuzzer.SVC_PLAYER, JamBuzzer.CH_READPLAYER)
                b.subscribe(JamBuzzer.SVC_NAMES, JamBuzzer.CH_NAMES)
                b.subscribe(JamBuzzer.SVC_PING, JamBuzzer.CH_PING)
                // If the buzzer has not asked for a seat by now, read READPLAYER directly.
                bg.postDelayed({
                    if (b.seat < 0) {
                        dbg("no seat request yet — pulling READPLAYER")
                        b.read(JamBuzzer.SVC_PLAYER, JamBuzzer.CH_READPLAYER)
                    }
                }, 2500)
            }
        }

        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
            bg.post {
                buzzerFor(gatt)?.apply {
                    // A failed negotiation keeps the previous value, 23 unless changed.
                    if (status == BluetoothGatt.GATT_SUCCESS) this.mtu = mtu
                    dbg("mtu = ${this.mtu}")
                    opDone()
                }
            }
        }

        // subscriptions are sequential gatt ops: the next may start
        // only after onDescriptorWrite arrives.

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            dbg("cccd ${descriptor.characteristic.uuid.toString().take(8)} status $status")
            bg.post { buzzerFor(gatt)?.opDone() }
        }

        override fun onCharacteristicRead(gatt: BluetoothGatt, ch: BluetoothGattCharacteristic,
                                          value: ByteArray, status: Int) {
            dbg("read ${ch.uuid.toString().take(8)} status $status")
            bg.post {
                // The op is released before handling, so writes queued by the handler run after
                // any ops already waiting.
                buzzerFor(gatt)?.opDone()
                if (status == BluetoothGatt.GATT_SUCCESS) handleNotify(gatt, ch.uuid, value)
            }
        }
        @Deprecated("pre-33 path")
        override fun onCharacteristicRead(gatt: BluetoothGatt, ch: BluetoothGattCharacteristic, status: Int) {
            // A missing value becomes empty, which handleNotify ignores for READPLAYER and NAMES.
            val value = ch.value ?: byteArrayOf()
            bg.post {
                buzzerFor(gatt)?.opDone()
                if (status == BluetoothGatt.GATT_SUCCESS) handleNotify(gatt, ch.uuid, value)
            }
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt, ch: BluetoothGattCharacteristic, status: Int) {
            bg.post { buzzerFor(gatt)?.opDone() }
        }

        override fun onCharacteristicChanged(gatt: BluetoothGatt, ch: BluetoothGattCharacteristic, value: ByteArray) {
            bg.post { handleNotify(gatt, ch.uuid, value) }
        }
        @Deprecated("pre-33 path")
        override fun onCharacteristicChanged(gatt: BluetoothGatt, ch: BluetoothGattCharacteristic) {
            val value = ch.value ?: return
            bg.post { handleNotify(gatt, ch.uuid, value) }
        }
    }

    internal fun buzzerFor(gatt: BluetoothGatt): Buzzer? = buzzers[gatt.device.address]

    /** Handles frames from notifications and read replies alike. */
    internal fun handleNotify(gatt: BluetoothGatt, uuid: UUID, value: ByteArray) {
        val b = buzzerFor(gatt) ?: return
        when (uuid) {
                JamBuzzer.CH_READPLAYER -> {
                    // A buzzer stating the seat it wants; a taken or invalid claim
                    // gets the first free seat instead.
                    val claimed = value.getOrNull(0)?.toInt()?.and(0xFF) ?: return
                    // Once seated, later claims from the same buzzer are ignored.
                    if (b.seat < 0) {               // first claim decides
                        // An out-of-range claim gives null here, so it counts as not taken; the
                        // range check below catches it.
                        val taken = seats.value.getOrNull(claimed)?.connected == true
                        val seat = when {
                            claimed !in 0..5 || taken ->
                                seats.value.indexOfFirst { !it.connected }
                            else -> claimed
                        }
                        dbg("buzzer claims $claimed → seating $seat")
                        // indexOfFirst returns -1 when all six seats are connected; the buzzer is
                        // then told PLAYER_REJECTED.
                        if (seat >= 0) {
                            b.seat = seat
                            // The name stays a placeholder until a CH_NAMES frame arrives for this
                            // seat.
                            updateSeat(seat) { Seat("…", connected = true) }
                            b.write(JamBuzzer.SVC_PLAYER, JamBuzzer.CH_WRITEPLAYER,
                                byteArrayOf(seat.toByte()))
                        } else {
                            b.write(JamBuzzer.SVC_PLAYER, JamBuzzer.CH_WRITEPLAYER,
                                byteArrayOf(JamBuzzer.PLAYER_REJECTED.toByte()))
                        }
                    }
                }
                JamBuzzer.CH_NAMES -> {
                    val seat = value.getOrNull(0)?.toInt()?.and(0xFF) ?: return
                    // Names are accepted only for the buzzer's own seat. A one-byte frame carries
                    // no name and is ignored.
                    if (seat in 0..5 && seat == b.seat && value.size > 1) {
                        val name = String(value, 1, value.size - 1).trim()
                        dbg("seat $seat is $name")
                        updateSeat(seat) { it.copy(name = name, connected = true) }
                        b.write(JamBuzzer.SVC_NAMES, JamBuzzer.CH_NAMESACK,
                            byteArrayOf(seat.toByte()))
                    }
                }
                JamBuzzer.CH_PUSHBUTTON -> {
                    // Frame: [0] is 1 for down, [1] is the seat. The ack echoes the whole frame
                    // before the seat check, so an unseated buzzer is acked too.
                    if (value.size < 3) return
                    b.write(JamBuzzer.SVC_PUSHBUTTON, JamBuzzer.CH_PUSHBUTTONACK, value)
                    val down = value[0].toInt() == 1
                    val seat = value[1].toInt() and 0xFF
                    if (seat in 0..5 && seat == b.seat) {
                        updateSeat(seat) { it.copy(buzzing = down) }
                        // Fires on press only, not release, and on the bg thread.
                        if (down) onBuzz?.invoke(seat)
                    }
                }
                JamBuzzer.CH_PING -> Unit          // nothing to do
        }
    }

    /** Called with the seat number when a buzzer is pressed. */
    var onBuzz: ((Int) -> Unit)? = null

    internal fun updateSeat(seat: Int, transform: (Seat) -> Seat) {
        // A StateFlow emits only when the new list differs by equality, so a transform that
        // changes nothing emits nothing.
        seats.value = seats.value.mapIndexed { i, s -> if (i == seat) transform(s) else s }
    }

    // ══ outbound commands to every seated buzzer ══

    /** Sends the subject text: a chunk count, then indexed 19-byte chunks. */
    fun sendSubject(text: String) {
        // A 1-byte index plus a 19-byte chunk is 20 bytes, which fits the default MTU. For
        // example, 45 bytes make 3 chunks of 19, 19 and 7. Empty text sends a count of 0 and no
        // chunks. The count and index are single bytes.
        val chunks = text.toByteArray().toList().chunked(19)
        forEachSeated { b ->
            b.write(JamBuzzer.SVC_SUBJECT, JamBuzzer.CH_SUBJECT_START, byteArrayOf(chunks.size.toByte()))
            chunks.forEachIndexed { i, chunk ->
                b.write(JamBuzzer.SVC_SUBJECT, JamBuzzer.CH_SUBJECT,
                    byteArrayOf(i.toByte()) + chunk.toByteArray())
            }
        }
    }

    /** Sends the current speaker's seat, running flag and name (up to 18 bytes). */
    fun sendSpeaker(seat: Int, name: String, running: Boolean) {
        forEachSeated { b ->
            b.write(JamBuzzer.SVC_SPEAKER, JamBuzzer.CH_SPEAKER,
                byteArrayOf(seat.toByte(), if (running) 1 else 0) + name.toByteArray().take(18).toByteArray())
        }
    }

    /** Tells every buzzer who buzzed: seat and name (up to 18 bytes). */
    fun sendSomeoneBuzzed(seat: Int, name: String) {
        forEachSeated { b ->
            b.write(JamBuzzer.SVC_BUZZED, JamBuzzer.CH_SOMEONEBUZZED,
                byteArrayOf(seat.toByte()) + name.toByteArray().take(18).toByteArray())
        }
    }

    /** Tells every buzzer the buzz is resolved, with an optional announcement (up to 120 bytes). */
    fun sendBuzzResolved(announcement: String = "") {
        forEachSeated { b ->
            b.write(JamBuzzer.SVC_BUZZED, JamBuzzer.CH_BUZZRESOLVED,
                byteArrayOf(0) + announcement.toByteArray().take(120).toByteArray())
        }
    }

    /** Asks every buzzer to play whistle [index]. */
    fun sendWhistle(index: Int, uninterrupted: Boolean = false) {
        forEachSeated { b ->
            b.write(JamBuzzer.SVC_SOUND, JamBuzzer.CH_PLAYWHISTLE,
                byteArrayOf(index.toByte(), if (uninterrupted) 1 else 0))
        }
    }

    private fun forEachSeated(action: (Buzzer) -> Unit) {
        // Unseated buzzers (seat -1) get no broadcasts. Run on the bg thread, where buzzers come and go.
        bg.post { buzzers.values.filter { it.seat in 0..5 }.forEach(action) }
    }
}
