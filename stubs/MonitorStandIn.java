/*
 * Stand-in for a BP5/BP7 blood-pressure monitor, the device at the other end of the Bluetooth
 * link. It is not the monitor's firmware: it takes over the socket that Robolectric hands out
 * and answers the library's frames from its own state, so the library's code runs end to end.
 * One monitor stand-in per test: Robolectric hands every device the same socket.
 */
package stubs;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.PipedOutputStream;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

public final class MonitorStandIn {
    /** The device key that identification starts from, the same as the library's. */
    private static final byte[] DEVICE_KEY = new byte[16];

    public final BluetoothDevice device;
    /** Battery level in percent. */
    public volatile int battery = 80;
    /** Stored readings, 8 bytes each. */
    public volatile byte[] records = new byte[0];
    /** Bit 3: offline measuring on; bit 2: offline data waiting; bit 1: auto reconnect on; bit 0: reconnected. */
    public volatile int status = 0;
    /** False: it sends nothing back, as a monitor out of range. */
    public volatile boolean answering = true;
    /** True: identification fails, as a monitor that does not hold the key. */
    public volatile boolean wrongKey = false;
    /** What the next measurement finds. */
    public volatile int systolic = 120, diastolic = 80, pulse = 72;
    /** Wrist angle and side sent during a measurement; side below 90 is the left wrist. */
    public volatile int angle = 20, side = 0;
    /** An error code (56) to end the next measurement with instead of its result; -1 for none. */
    public volatile int errorCode = -1;
    /** True: the next measurement ends with the monitor's request to stop (59). */
    public volatile boolean stopRequest = false;
    /** The date the phone set: year after 2000, month, day, hour, minute, second. */
    public volatile byte[] clock;
    /** The payload of every data frame the library sent, in order. */
    public final List<byte[]> commands = new ArrayList<>();

    private final BluetoothSocket socket;
    private final InputStream socketInput;
    private final PipedOutputStream feeder;
    private final LinkedBlockingQueue<Command> queue = new LinkedBlockingQueue<>();
    private final SecureRandom random = new SecureRandom();
    private Thread thread;
    private byte[] expectedProof;
    private List<byte[]> measurement;
    private long measureFrom;
    private int sn = 1;

    public MonitorStandIn(String name, String address) throws IOException {
        device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        socket = device.createRfcommSocketToServiceRecord(null);
        ReflectionHelpers.setField(socket, "mDevice", device);
        ShadowBluetoothSocket shadow = shadowOf(socket);
        feeder = shadow.getInputStreamFeeder();
        socketInput = socket.getInputStream();
        shadow.setOutputStream(new Wire());
    }

    /** The frames the library writes: checked, recorded, and handed to the monitor's thread. */
    private final class Wire extends PipedOutputStream {
        @Override
        public void write(byte[] b, int off, int len) {
            byte[] frame = Arrays.copyOfRange(b, off, off + len);
            if (len < 6 || frame[0] != (byte) 0xb0 || (frame[1] & 0xFF) + 3 != len) {
                return;
            }
            byte sum = 0;
            for (int i = 2; i < len - 1; i++) {
                sum += frame[i];
            }
            // Acks (type 0xa0) and frames with a bad checksum get no answer.
            if (sum != frame[len - 1] || frame[2] != 0) {
                return;
            }
            byte[] payload = Arrays.copyOfRange(frame, 4, len - 1);
            synchronized (commands) {
                commands.add(payload);
            }
            // The result confirmation (54) is sent from the library's reader thread: no answer.
            if (!answering || payload[1] == 54) {
                return;
            }
            Command command = new Command(payload);
            startThread();
            queue.add(command);
            try {
                command.done.poll(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private static final class Command {
        final byte[] payload;
        final LinkedBlockingQueue<Boolean> done = new LinkedBlockingQueue<>();

        Command(byte[] payload) {
            this.payload = payload;
        }
    }

    /** How many data frames with this command byte the library sent. */
    public int sent(int command) {
        int count = 0;
        synchronized (commands) {
            for (byte[] payload : commands) {
                if (payload[1] == (byte) command) {
                    count++;
                }
            }
        }
        return count;
    }

    private synchronized void startThread() {
        if (thread == null) {
            thread = new Thread(this::run, "monitor " + device.getAddress());
            thread.start();
        }
    }

    /** The monitor's own thread writes every frame it sends, and ends when the socket closes. */
    private void run() {
        try {
            while (socket.isConnected()) {
                Command command = queue.poll(20, TimeUnit.MILLISECONDS);
                if (command != null) {
                    send(answer(command.payload));
                    command.done.add(true);
                } else if (measurement != null && !measurement.isEmpty()
                        && System.currentTimeMillis() >= measureFrom) {
                    send(measurement.remove(0));
                }
            }
        } catch (InterruptedException | IOException e) {
            // the link is gone: the monitor stops
        }
    }

    /** Writes one frame and waits until the library's reader has taken it. */
    private void send(byte[] frame) throws IOException, InterruptedException {
        feeder.write(frame);
        feeder.flush();
        long end = System.currentTimeMillis() + 2000;
        while (socketInput.available() > 0 && System.currentTimeMillis() < end) {
            Thread.sleep(1);
        }
        Thread.sleep(5);
    }

    /** The frame the monitor answers a command with: an ack, or data (-96, command, data…). */
    private byte[] answer(byte[] payload) {
        int command = payload[1];
        switch (command) {
            case -6:
                return data(command, challenge(Arrays.copyOfRange(payload, 2, 18)));
            case -4: {
                byte[] proof = Arrays.copyOfRange(payload, 2, 18);
                return data(Arrays.equals(proof, expectedProof) ? -3 : -2);
            }
            case -15:
                return data(command, (device.getName() + " " + device.getAddress()).getBytes());
            case 32:
                return data(command, (byte) battery);
            case 33:
                clock = Arrays.copyOfRange(payload, 2, 8);
                return data(command, clock[0], clock[1], clock[2], clock[3], (byte) status);
            case 36:
                return setting(8, payload[2], command);
            case 37:
                return setting(2, payload[2], command);
            case 64:
                return data(command, (byte) 1, (byte) (records.length / 8));
            case 65: {
                byte[] head = { 1, (byte) (records.length / 8) };
                byte[] all = Arrays.copyOf(head, 2 + records.length);
                System.arraycopy(records, 0, all, 2, records.length);
                return data(command, all);
            }
            case 49:
                // The cuff starts a moment after the start command is acked.
                measureFrom = System.currentTimeMillis() + 100;
                measurement = measure();
                return ack();
            case 55:
                measurement = null;
                return ack();
            default:
                return ack();
        }
    }

    /** A setting that changes is acked; one that already has that value is answered with it. */
    private byte[] setting(int bit, byte value, int command) {
        int now = value == 85 ? bit : 0;
        if ((status & bit) != now) {
            status = (status & ~bit) | now;
            return ack();
        }
        return data(command, value);
    }

    /**
     * Blocks 1 and 2 carry a new session key and the phone's challenge, so that the library's
     * XxteaCipher.decrypt of block 1 with the device key gives the session key, and of block 2
     * with the session key gives the challenge; block 3 is a random check that the phone must
     * decrypt and send back.
     */
    private byte[] challenge(byte[] sent) {
        byte[] challenge = reverse(sent);
        byte[] sessionKey = randomBlock();
        expectedProof = randomBlock();
        byte[] block2 = wrongKey ? randomBlock() : encrypt(challenge, sessionKey);
        byte[] blocks = new byte[48];
        System.arraycopy(reverse(encrypt(sessionKey, DEVICE_KEY)), 0, blocks, 0, 16);
        System.arraycopy(reverse(block2), 0, blocks, 16, 16);
        System.arraycopy(reverse(encrypt(reverse(expectedProof), sessionKey)), 0, blocks, 32, 16);
        return blocks;
    }

    private byte[] randomBlock() {
        byte[] block = new byte[16];
        random.nextBytes(block);
        return block;
    }

    /** The wire order: each group of 4 bytes reversed. */
    private static byte[] reverse(byte[] a) {
        byte[] r = new byte[a.length];
        for (int i = 0; i < a.length; i++) {
            r[i] = a[i - i % 4 + 3 - i % 4];
        }
        return r;
    }

    /** XXTEA encryption, which the library's XxteaCipher.decrypt undoes. */
    static byte[] encrypt(byte[] data, byte[] key) {
        byte[] out = data.clone();
        IntBuffer v = ByteBuffer.wrap(out).asIntBuffer();
        IntBuffer k = ByteBuffer.wrap(key).asIntBuffer();
        int n = v.limit();
        int delta = 0x9e3779b9;
        int rounds = 6 + 52 / n;
        int sum = 0;
        int z = v.get(n - 1);
        int y;
        do {
            sum += delta;
            int e = (sum >>> 2) & 3;
            for (int p = 0; p < n; p++) {
                y = v.get(p < n - 1 ? p + 1 : 0);
                z = v.get(p) + ((z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4) ^ (sum ^ y) + (k.get(p & 3 ^ e) ^ z));
                v.put(p, z);
            }
        } while (--rounds > 0);
        return out;
    }

    /**
     * One measurement's frames, from the monitor's reading: zeroing, zero over, the cuff rising,
     * the pulse waves while it falls, the wrist angle, then the result, an error or a stop request.
     */
    private List<byte[]> measure() {
        List<byte[]> frames = new ArrayList<>();
        frames.add(data(48));
        frames.add(data(50, (byte) 0, (byte) 2));
        for (int p = 20; p <= systolic + 30; p += 40) {
            frames.add(data(62, (byte) (raw(p) >> 8), (byte) raw(p)));
        }
        // While the cuff falls, heartbeat waves (61) alternate with waves between beats (60).
        for (int p = systolic + 20, beat = 0; p >= diastolic - 10; p -= 20, beat++) {
            byte[] wave = new byte[10];
            wave[0] = (byte) (raw(p) >> 8);
            wave[1] = (byte) raw(p);
            for (int i = 0; i < 8; i++) {
                wave[2 + i] = (byte) (10 + (beat % 2 == 0 ? 40 : 5) * Math.sin(Math.PI * i / 7));
            }
            frames.add(data(beat % 2 == 0 ? 61 : 60, wave));
        }
        frames.add(data(58, (byte) angle, (byte) side));
        if (errorCode >= 0) {
            frames.add(data(56, (byte) errorCode));
        } else if (stopRequest) {
            frames.add(data(59));
        } else {
            int mean = diastolic + (systolic - diastolic) / 3;
            frames.add(data(54, (byte) (systolic - diastolic), (byte) diastolic, (byte) pulse, (byte) mean));
        }
        return frames;
    }

    /** The sensor's 16-bit value for a pressure, which the library scales by 300/4096. */
    private static int raw(int mmHg) {
        return (mmHg * 4096 + 150) / 300;
    }

    private byte[] ack() {
        byte[] frame = { (byte) 0xa0, 3, (byte) 0xa0, (byte) (sn++), (byte) 0xa1, 0 };
        frame[5] = (byte) (frame[2] + frame[3] + frame[4]);
        return frame;
    }

    private byte[] data(int command, byte... data) {
        byte[] payload = new byte[data.length + 2];
        payload[0] = -96;
        payload[1] = (byte) command;
        System.arraycopy(data, 0, payload, 2, data.length);
        return frame(payload);
    }

    /** A data frame: header 0xa0, length, type 0, SN, payload, checksum. */
    private byte[] frame(byte[] payload) {
        byte[] frame = new byte[payload.length + 5];
        frame[0] = (byte) 0xa0;
        frame[1] = (byte) (payload.length + 2);
        frame[3] = (byte) (sn++);
        byte sum = frame[3];
        for (int i = 0; i < payload.length; i++) {
            frame[4 + i] = payload[i];
            sum += payload[i];
        }
        frame[payload.length + 4] = sum;
        return frame;
    }
}
