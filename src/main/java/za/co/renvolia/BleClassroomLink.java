/*
 * Carries length-prefixed byte frames between two phones over Bluetooth LE: one side advertises a
 * GATT service, and the other scans for it, connects and drives all traffic. Both sides derive the
 * service UUID from the same identifier. Each platform callback is reposted to the main looper, so
 * the shared connection state is only touched there. The connecting side runs a poll loop: pump
 * writes the next fragment of a pending frame, or else reads the characteristic, and the
 * advertising side answers each read with its own next fragment or an idle marker. Transfer cuts
 * frames into fragments and Incoming rebuilds them; protocol errors, timeouts and failed calls end
 * the session through drop.
 */
package za.co.renvolia;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

final class BleClassroomLink {
    /**
     * Listener for link activity, called from the main looper; endpoint strings have the form
     * "ble-N" and identify one session.
     */
    interface Events {
        void connected(String endpoint);

        void disconnected(String endpoint);

        void received(String endpoint, byte[] frame);

        void sent(String endpoint, long token);

        void problem(String message);
    }

    /**
     * Largest payload in bytes; with its 2-byte length prefix a frame is at most 26002 bytes,
     * which fits the unsigned 16-bit fragment offset.
     */
    static final int MAX_FRAME = 26_000;
    /**
     * Bytes of fragment header: one marker byte and a two-byte offset.
     */
    private static final int HEADER = 3;
    /**
     * Milliseconds a pending GATT operation may take before its session is dropped.
     */
    private static final int OPERATION_TIMEOUT = 10_000;
    private static final int POLL_DELAY = 120;
    /**
     * Characteristic UUID, name-derived so both sides compute the same value without exchanging
     * it.
     */
    private static final UUID DATA = uuid("classpower.direct-ble.frame.v1");

    private final Context context;
    private final BluetoothAdapter adapter;
    private final BluetoothManager manager;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Events events;
    /**
     * Device address mapped to the elapsed-realtime moment before which it is not retried, so one
     * advertiser is not reconnected in a tight loop.
     */
    private final Map<String, Long> tried = new HashMap<>();
    private final Incoming incoming = new Incoming();

    private BluetoothLeAdvertiser advertiser;
    private BluetoothLeScanner scanner;
    private BluetoothGattServer server;
    private BluetoothGatt client;
    private BluetoothGattCharacteristic channel;
    private BluetoothDevice remote;
    private Transfer outgoing;
    private Runnable operationTimeout;
    private UUID service;
    private String endpoint;
    /**
     * Name of the client operation awaiting a callback, or empty when idle; callbacks check it so
     * that late or unexpected replies are ignored.
     */
    private String operation = "";
    /**
     * Starts at 23, the default BLE ATT MTU, and is reset to it when a session ends.
     */
    private int mtu = 23;
    /**
     * Data bytes, header excluded, in the write now in flight; onCharacteristicWrite advances the
     * transfer by this count.
     */
    private int pendingWriteBytes;
    /**
     * Only grows, so each session gets a new endpoint name and a drop aimed at an earlier session
     * does not match the current one.
     */
    private int sessionCounter;
    private boolean listening;
    private boolean scanning;
    private boolean closed;

    BleClassroomLink(Context context, Events events) {
        this.context = context;
        this.events = events;
        this.manager = context.getSystemService(BluetoothManager.class);
        this.adapter = manager != null ? manager.getAdapter() : null;
    }

    private static UUID uuid(String value) {
        return UUID.nameUUIDFromBytes(value.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Returns false once closed; otherwise checks that the adapter exists and is on, and reports a
     * problem to the listener when it is not.
     */
    private boolean ready() {
        if (closed)
            return false;
        if (adapter != null && adapter.isEnabled())
            return true;
        events.problem("Skakel Bluetooth aan en maak Bluetooth weer oop.");
        return false;
    }

    /**
     * Server role: opens the GATT server and adds the service; advertising starts only later, from
     * onServiceAdded, once the stack confirms the service.
     */
    void advertise(String identifier) {
        if (!ready())
            return;
        service = uuid("classpower.direct-ble.v1|" + identifier);
        advertiser = adapter.getBluetoothLeAdvertiser();
        if (advertiser == null) {
            events.problem("Hierdie foon kan nie as die onderwyser vir Bluetooth optree nie.");
            return;
        }
        server = manager.openGattServer(context, serverEvents);
        if (server == null) {
            events.problem("Bluetooth kon nie die onderwyserverbinding oopmaak nie.");
            return;
        }
        BluetoothGattService directService = new BluetoothGattService(service, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        directService.addCharacteristic(new BluetoothGattCharacteristic(DATA, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE));
        if (!server.addService(directService))
            events.problem("Bluetooth kon nie die klasdiens begin nie.");
    }

    /**
     * Client role: sets listening so that drop restarts scanning after a lost session.
     */
    void discover(String identifier) {
        if (!ready())
            return;
        service = uuid("classpower.direct-ble.v1|" + identifier);
        listening = true;
        startScan();
    }

    private final ScanCallback scanEvents = new ScanCallback() {
        @Override
        public void onScanResult(int mode, ScanResult result) {
            main.post(() -> {
                // Results can still arrive after the scan is paused or a connection has started,
                // so stale posts are discarded here.
                if (!scanning || !listening || closed || client != null)
                    return;
                BluetoothDevice device = result.getDevice();
                long now = SystemClock.elapsedRealtime();
                if (tried.getOrDefault(device.getAddress(), 0L) > now)
                    return;
                // At 128 entries, expired ones are purged first; if the map is still full, an
                // address that is not already present is skipped rather than let the map grow.
                if (tried.size() >= 128)
                    tried.entrySet().removeIf(item -> item.getValue() <= now);
                if (tried.size() >= 128 && !tried.containsKey(device.getAddress()))
                    return;
                // Blocks this address for five seconds from now, whether or not the connection
                // succeeds.
                tried.put(device.getAddress(), now + 5_000);
                // Scanning stops before connecting; the link handles one peer at a time.
                pauseScan();
                endpoint = "ble-" + (++sessionCounter);
                client = device.connectGatt(context, false, clientEvents, BluetoothDevice.TRANSPORT_LE);
                // A null handle ends the new session at once; otherwise the connect timeout
                // starts.
                if (client == null)
                    drop(endpoint);
                else
                    await("connect");
            });
        }

        @Override
        public void onScanFailed(int code) {
            main.post(() -> {
                if (!scanning || closed)
                    return;
                scanning = false;
                events.problem("Bluetooth kon nie soek nie (" + code + "). Maak die ontvangskerm weer oop.");
            });
        }
    };

    /**
     * Does nothing when not listening, when already scanning, or while a client connection exists;
     * the filter matches only advertisers of this identifier's service.
     */
    private void startScan() {
        if (!listening || scanning || client != null || !ready())
            return;
        scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) {
            events.problem("Bluetooth kon nie begin soek nie.");
            return;
        }
        ScanFilter filter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(service)).build();
        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        scanning = true;
        scanner.startScan(Collections.singletonList(filter), settings, scanEvents);
    }

    private final AdvertiseCallback advertiseEvents = new AdvertiseCallback() {
        @Override
        public void onStartFailure(int code) {
            main.post(() -> {
                if (!closed)
                    events.problem("Bluetooth kon nie die sessie adverteer nie (" + code + ").");
            });
        }
    };

    /**
     * Server-side callbacks; the advertising side only answers requests and never starts GATT
     * operations itself.
     */
    private final BluetoothGattServerCallback serverEvents = new BluetoothGattServerCallback() {
        @Override
        public void onServiceAdded(int status, BluetoothGattService added) {
            main.post(() -> {
                // Ignores callbacks for any service other than the one this link added.
                if (closed || server == null || !service.equals(added.getUuid()))
                    return;
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    events.problem("Bluetooth kon nie die klasdiens byvoeg nie.");
                    return;
                }
                AdvertiseSettings settings = new AdvertiseSettings.Builder().setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY).setConnectable(true).build();
                AdvertiseData data = new AdvertiseData.Builder().addServiceUuid(new ParcelUuid(service)).build();
                advertiser.startAdvertising(settings, data, advertiseEvents);
            });
        }

        @Override
        public void onConnectionStateChange(BluetoothDevice device, int status, int state) {
            main.post(() -> {
                if (closed || server == null)
                    return;
                if (state == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                    // A repeat connected event from the current peer is ignored, and any second
                    // device is disconnected while a peer is held.
                    if (device.equals(remote))
                        return;
                    if (remote != null) {
                        server.cancelConnection(device);
                        return;
                    }
                    remote = device;
                    endpoint = "ble-" + (++sessionCounter);
                    events.connected(endpoint);
                    return;
                }
                // Any other state or a failed status for the current peer ends the session.
                if (device.equals(remote))
                    drop(endpoint);
            });
        }

        @Override
        public void onMtuChanged(BluetoothDevice device, int value) {
            main.post(() -> {
                if (device.equals(remote))
                    mtu = Math.max(23, value);
            });
        }

        @Override
        public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattCharacteristic target) {
            main.post(() -> {
                if (closed || server == null)
                    return;
                // Reads are served only to the current peer, from offset 0, on the data
                // characteristic; anything else gets a failure response.
                if (!device.equals(remote) || offset != 0 || !DATA.equals(target.getUuid())) {
                    server.sendResponse(device, requestId, BluetoothGatt.GATT_FAILURE, offset, null);
                    return;
                }
                Transfer next = outgoing;
                // A single zero byte tells the reader that nothing is pending.
                byte[] response = next == null ? new byte[]{0} : next.fragment(Math.min(240, mtu - HEADER));
                // The transfer advances only after the response was handed to the stack, so a
                // failed send never skips data.
                if (!server.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, response))
                    drop(endpoint);
                else if (next != null)
                    advance(next, response.length - HEADER);
            });
        }

        @Override
        public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId, BluetoothGattCharacteristic target, boolean prepared, boolean needsResponse, int offset, byte[] value) {
            // Copied before posting, so the posted task holds its own array.
            byte[] copy = value == null ? new byte[0] : value.clone();
            main.post(() -> {
                if (closed || server == null)
                    return;
                // Only plain acknowledged writes of a whole fragment from the current peer are
                // accepted; prepared or long writes are refused.
                boolean accepted = device.equals(remote) && !prepared && needsResponse && offset == 0 && DATA.equals(target.getUuid());
                if (!accepted) {
                    if (needsResponse)
                        server.sendResponse(device, requestId, BluetoothGatt.GATT_FAILURE, offset, null);
                    return;
                }
                // The write is acknowledged before the fragment is parsed; if acknowledging fails,
                // the session ends and the data is discarded.
                if (server.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null)) {
                    accept(copy);
                } else {
                    drop(endpoint);
                }
            });
        }
    };

    /**
     * Client-side callbacks; each checks current(gatt) so that events from a closed or replaced
     * connection are ignored.
     */
    private final BluetoothGattCallback clientEvents = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int state) {
            main.post(() -> {
                if (!current(gatt))
                    return;
                if (status == BluetoothGatt.GATT_SUCCESS && state == BluetoothProfile.STATE_CONNECTED) {
                    // Clears the connect timeout, then asks for a 247-byte MTU; if the request
                    // cannot start, discovery proceeds with the current MTU.
                    done();
                    if (gatt.requestMtu(247))
                        await("mtu");
                    else
                        discoverServices(gatt);
                } else {
                    drop(endpoint);
                }
            });
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int value, int status) {
            main.post(() -> {
                if (current(gatt) && operation.equals("mtu")) {
                    if (status == BluetoothGatt.GATT_SUCCESS)
                        mtu = Math.max(23, value);
                    // A failed MTU change keeps the old value but still continues to service
                    // discovery.
                    discoverServices(gatt);
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            main.post(() -> {
                if (!current(gatt) || !operation.equals("services"))
                    return;
                done();
                BluetoothGattService directService = gatt.getService(service);
                // A missing service or characteristic leaves channel null and ends the session.
                channel = directService == null ? null : directService.getCharacteristic(DATA);
                if (status == BluetoothGatt.GATT_SUCCESS && channel != null) {
                    events.connected(endpoint);
                    // Starts the poll loop, which then runs until drop or close.
                    pump();
                } else {
                    drop(endpoint);
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic target, int status) {
            main.post(() -> {
                if (!current(gatt) || !operation.equals("write") || outgoing == null)
                    return;
                done();
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    drop(endpoint);
                    return;
                }
                // The fragment was confirmed, so the offset moves by its data size and the next
                // step is chosen.
                advance(outgoing, pendingWriteBytes);
                pump();
            });
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic target, byte[] value, int status) {
            deliverRead(gatt, value, status);
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic target, int status) {
            // On Tiramisu and later this overload does nothing, leaving reads to the
            // value-carrying overload so each read is handled once.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
                deliverRead(gatt, target.getValue(), status);
        }
    };

    private boolean current(BluetoothGatt gatt) {
        return !closed && client == gatt;
    }

    private void deliverRead(BluetoothGatt gatt, byte[] value, int status) {
        byte[] copy = value == null ? null : value.clone();
        main.post(() -> {
            if (!current(gatt) || !operation.equals("read"))
                return;
            done();
            // An empty or failed read ends the session; the single zero byte means the server has
            // nothing pending, so the next poll is scheduled after 120 ms.
            if (status != BluetoothGatt.GATT_SUCCESS || copy == null || copy.length == 0) {
                drop(endpoint);
            } else if (copy.length == 1 && copy[0] == 0) {
                main.postDelayed(pumpTask, POLL_DELAY);
            } else {
                accept(copy);
                pump();
            }
        });
    }

    private void discoverServices(BluetoothGatt gatt) {
        done();
        // Sets the "services" operation only if discovery actually started.
        if (gatt.discoverServices())
            await("services");
        else
            drop(endpoint);
    }

    /**
     * Sends only on the current session; a second frame while one is in flight, an empty payload,
     * or one over 26000 bytes ends the session instead.
     */
    void send(String target, byte[] payload, long message) {
        if (!target.equals(endpoint))
            return;
        if (outgoing != null || payload.length == 0 || payload.length > MAX_FRAME) {
            drop(target);
            return;
        }
        // Frame layout is an unsigned 16-bit payload length followed by the payload; a 100-byte
        // payload becomes 102 bytes, which at the default MTU goes in six 17-byte fragments.
        outgoing = new Transfer(ByteBuffer.allocate(payload.length + 2).putShort((short) payload.length).put(payload).array(), message);
        pump();
    }

    /**
     * Kept as one instance so that removeCallbacks can cancel a scheduled poll.
     */
    private final Runnable pumpTask = this::pump;

    private void pump() {
        // Runs only on the client side once the channel is found, and only while no operation is
        // pending, so at most one GATT request is ever outstanding.
        if (closed || client == null || channel == null || !operation.isEmpty())
            return;
        // Cancels a scheduled poll so an immediate pump and a delayed one do not both fire.
        main.removeCallbacks(pumpTask);
        if (outgoing == null) {
            if (client.readCharacteristic(channel))
                await("read");
            else
                drop(endpoint);
            return;
        }
        byte[] fragment = outgoing.fragment(Math.min(240, mtu - HEADER));
        boolean started;
        pendingWriteBytes = fragment.length - HEADER;
        // The newer API takes the bytes directly and returns a status code, while older versions
        // store the value on the characteristic first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            started = client.writeCharacteristic(channel, fragment, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) == BluetoothGatt.GATT_SUCCESS;
        } else {
            channel.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            started = channel.setValue(fragment) && client.writeCharacteristic(channel);
        }
        if (started)
            await("write");
        else
            drop(endpoint);
    }

    /**
     * Shared by both roles; a malformed fragment ends the session, and a completed frame is passed
     * on without its length prefix.
     */
    private void accept(byte[] fragment) {
        byte[] payload;
        try {
            payload = incoming.add(fragment);
        } catch (IllegalArgumentException error) {
            drop(endpoint);
            return;
        }
        if (payload != null)
            events.received(endpoint, payload);
    }

    /**
     * Completion needs the offset to land exactly on the frame length; the transfer is then
     * cleared and its token reported through sent.
     */
    private void advance(Transfer transfer, int fragmentSize) {
        transfer.offset += fragmentSize;
        if (transfer.offset == transfer.data.length) {
            outgoing = null;
            events.sent(endpoint, transfer.token);
        }
    }

    /**
     * Records the pending operation and arms a timeout that drops the session active at this call,
     * replacing any earlier timeout.
     */
    private void await(String name) {
        done();
        operation = name;
        final String active = endpoint;
        operationTimeout = () -> drop(active);
        main.postDelayed(operationTimeout, OPERATION_TIMEOUT);
    }

    private void done() {
        if (operationTimeout != null)
            main.removeCallbacks(operationTimeout);
        operationTimeout = null;
        operation = "";
    }

    private void pauseScan() {
        if (scanning)
            scanner.stopScan(scanEvents);
        scanning = false;
    }

    void stopDiscovery() {
        listening = false;
        pauseScan();
    }

    /**
     * Acts only on the current endpoint, which makes repeated or late drops for the same session
     * harmless; clears all per-session state and reports disconnected.
     */
    void drop(String target) {
        if (closed || target == null || !target.equals(endpoint))
            return;
        endpoint = null;
        done();
        main.removeCallbacks(pumpTask);
        if (client != null) {
            client.disconnect();
            client.close();
            client = null;
        }
        if (server != null && remote != null)
            server.cancelConnection(remote);
        remote = null;
        channel = null;
        outgoing = null;
        incoming.clear();
        mtu = 23;
        events.disconnected(target);
        // While still listening, the scan restarts after a random delay of 6500 to 7999 ms.
        if (listening)
            main.postDelayed(this::startScan, 6_500 + new Random().nextInt(1_500));
    }

    /**
     * Final shutdown: pending posts are removed and later callbacks bail out on closed; unlike
     * drop, no disconnected event is raised.
     */
    void close() {
        closed = true;
        main.removeCallbacksAndMessages(null);
        stopDiscovery();
        if (advertiser != null)
            advertiser.stopAdvertising(advertiseEvents);
        if (client != null) {
            client.disconnect();
            client.close();
        }
        if (server != null) {
            if (remote != null)
                server.cancelConnection(remote);
            server.close();
        }
    }

    /**
     * Rebuilds one frame from in-order fragments and throws IllegalArgumentException on any
     * malformed input.
     */
    private static final class Incoming {
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        /**
         * Payload length read from the first two collected bytes, or -1 until two bytes have
         * arrived.
         */
        private int length = -1;

        byte[] add(byte[] fragment) {
            if (fragment.length <= HEADER || fragment[0] != 1)
                throw new IllegalArgumentException("Invalid BLE fragment");
            int offset = Short.toUnsignedInt(ByteBuffer.wrap(fragment, 1, 2).getShort());
            // Each fragment's offset must equal the bytes already collected, so gaps, repeats and
            // reordering are rejected, and the total may not exceed 26002 bytes.
            if (offset != bytes.size() || fragment.length + offset - HEADER > MAX_FRAME + 2)
                throw new IllegalArgumentException("Invalid BLE frame offset");
            bytes.write(fragment, HEADER, fragment.length - HEADER);
            if (length < 0 && bytes.size() >= 2)
                length = Short.toUnsignedInt(ByteBuffer.wrap(bytes.toByteArray()).getShort());
            // A zero or oversized declared length fails, as does collecting more than length + 2
            // bytes.
            if (length == 0 || length > MAX_FRAME || (length >= 0 && bytes.size() > length + 2))
                throw new IllegalArgumentException("Invalid BLE frame length");
            // Complete at exactly length + 2 bytes; for a declared length of 100 that is 102
            // bytes, after which the buffer resets for the next frame.
            if (length >= 0 && bytes.size() == length + 2) {
                byte[] payload = Arrays.copyOfRange(bytes.toByteArray(), 2, length + 2);
                clear();
                return payload;
            }
            return null;
        }

        void clear() {
            bytes.reset();
            length = -1;
        }
    }

    /**
     * One outgoing frame; offset counts the data bytes already confirmed sent.
     */
    private static final class Transfer {
        final byte[] data;
        final long token;
        int offset;

        Transfer(byte[] data, long token) {
            this.data = data;
            this.token = token;
        }

        // Fragment layout: marker byte 1, unsigned 16-bit offset, then the data slice.
        byte[] fragment(int maxFragment) {
            // Takes at most maxFragment - 3 bytes from the current offset without advancing it;
            // the offset moves only through advance.
            int payloadSize = Math.min(data.length - offset, maxFragment - HEADER);
            return ByteBuffer.allocate(payloadSize + HEADER).put((byte) 1).putShort((short) offset).put(data, offset, payloadSize).array();
        }
    }
}
