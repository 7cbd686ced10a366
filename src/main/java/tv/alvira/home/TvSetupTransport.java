/*
 * Drives an Android TV over the ADB wire protocol on a plain TCP socket to check the device,
 * stream an APK into the package installer and start an activity. Callers run connect first, which
 * opens the socket, authenticates and sets packetSize, then install and openLauncher, and close at
 * the end. Each of those steps opens its own numbered channel through open and reads packets until
 * the TV closes it. All traffic is a 24-byte little-endian header plus optional payload, built by
 * send and parsed by read. One deadline field, reset by startTimer at each phase, bounds every
 * blocking read in that phase as a whole rather than per packet.
 */
package tv.alvira.home;

import com.tananaev.adblib.AdbCrypto;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.function.IntConsumer;

/**
 * ADB-over-TCP transport for Quiet Screen's guided TV installation.
 *
 * Speaks only the small ADB subset needed by the in-app installer: one
 * authenticated TCP stream, streaming APK install, start the launcher, close the stream.
 */
final class TvSetupTransport implements Closeable {
    /**
     * Result of connect: a model name with control characters removed and cut to at most 84
     * characters, and an API level of at least 26.
     */
    static final class Tv {
        final String model;
        final int api;

        Tv(String model, int api) {
            this.model = model;
            this.api = api;
        }
    }

    private static final int CONNECT = 0x4e584e43;
    private static final int AUTH = 0x48545541;
    private static final int OPEN = 0x4e45504f;
    private static final int OKAY = 0x59414b4f;
    private static final int CLOSE = 0x45534c43;
    private static final int WRITE = 0x45545257;
    private static final int LEGACY_VERSION = 0x01000000;
    /**
     * Largest payload read accepts and the limit advertised in CONNECT; packetSize is never raised
     * above it.
     */
    private static final int MAX_PACKET = 4096;
    /**
     * Cap on bytes one channel may return through accept, e.g. 65,000 bytes held plus a 1,000-byte
     * WRITE exceeds 65,536 and throws.
     */
    private static final int MAX_REPLY = 64 * 1024;
    private static final byte[] EMPTY = new byte[0];

    private static final String ACTIVITY = "tv.alvira.home/.MainActivity";

    /**
     * Created unconnected; input and output stay null until connect runs, so every other exchange
     * depends on it.
     */
    private final Socket socket = new Socket();
    private InputStream input;
    private OutputStream output;
    /**
     * Pre-incremented in open, so the first local channel id is 1.
     */
    private int nextChannel;
    /**
     * Lowered after the handshake to the TV's limit; install sizes its chunks from it.
     */
    private int packetSize = MAX_PACKET;
    /**
     * Absolute System.nanoTime value that receive counts down to.
     */
    private long deadline;

    static InetAddress localAddress(String text) throws IOException {
        String[] parts = text.trim().split("[.]", -1);
        if (parts.length != 4) {
            throw new IOException("Введите IPv4-адрес, например 192.168.1.25.");
        }
        byte[] bytes = new byte[4];
        for (int index = 0; index < parts.length; index++) {
            if (!parts[index].matches("0|[1-9][0-9]{0,2}")) {
                throw new IOException("Проверьте цифры IP-адреса.");
            }
            int value = Integer.parseInt(parts[index]);
            if (value > 255) {
                throw new IOException("Проверьте цифры IP-адреса.");
            }
            bytes[index] = (byte) value;
        }
        InetAddress address = InetAddress.getByAddress(bytes);
        if (!address.isSiteLocalAddress() || address.isAnyLocalAddress()) {
            throw new IOException("Введите локальный IPv4-адрес телевизора из настроек сети.");
        }
        return address;
    }

    /**
     * Runs the handshake, authenticates, then probes the device; promptHandler runs just before
     * the public key is sent, while the TV shows its allow-debugging prompt.
     */
    Tv connect(InetAddress address, AdbCrypto crypto, Runnable promptHandler)
            throws IOException, GeneralSecurityException {
        // The 5000 ms connect timeout is separate from the deadline used by later reads.
        socket.connect(new InetSocketAddress(address, 5555), 5000);
        socket.setTcpNoDelay(true);
        input = socket.getInputStream();
        output = socket.getOutputStream();

        // Twelve seconds cover the CONNECT exchange and the signed-token attempt; if the first
        // reply is CONNECT, no authentication is done.
        startTimer(12);
        send(CONNECT, LEGACY_VERSION, MAX_PACKET, cString("host::"));
        Packet response = read();
        if (isChallenge(response)) {
            // Auth type 2: signed token.
            send(AUTH, 2, 0,
                    crypto.signAdbTokenPayload(response.data));
            response = read();
            // A second token challenge means the signature was not accepted, so the public key is
            // offered instead.
            if (isChallenge(response)) {
                promptHandler.run();
                // Longer budget because the reply waits for a person at the TV.
                startTimer(55);
                // Auth type 3: RSA public key, the TV asks the user to allow debugging.
                send(AUTH, 3, 0,
                        crypto.getAdbPublicKeyPayload());
                // Only this timeout is reworded; earlier timeouts are also IOExceptions and
                // propagate with their own message.
                try {
                    response = read();
                } catch (SocketTimeoutException exception) {
                    throw new IOException("Телевизор не подтвердил разрешение на отладку. "
                            + "Повторите и нажмите «Разрешить» на ТВ.", exception);
                }
            }
        }
        // In the TV's CONNECT, arg1 is its maximum payload; values under 64 are rejected.
        if (response.command != CONNECT || response.arg1 < 64) {
            throw new IOException("Телевизор не подтвердил подключение. Проверьте режим сетевой отладки.");
        }
        // A TV reporting 1 MiB is capped to 4096; one reporting 1024 keeps 1024.
        packetSize = Math.min(response.arg1, MAX_PACKET);

        startTimer(15);
        Channel probe = open("shell:getprop ro.product.model; getprop ro.build.version.sdk; "
                + "getprop ro.build.characteristics; pm list features");
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        String text = readResult(probe, reply);
        String[] lines = text.split("\\r?\\n", -1);
        if (lines.length < 3) {
            throw new IOException("Телевизор не сообщил сведения об Android.");
        }
        String features = text.toLowerCase(Locale.ROOT);
        // Wrapping in commas matches whole items only: "nosdcard,tv" becomes ",nosdcard,tv," and
        // contains ",tv,", while "tvbox" does not.
        String characteristics = "," + lines[2].trim().toLowerCase(Locale.ROOT) + ",";
        boolean leanback = features.contains("feature:android.software.leanback")
                || features.contains("feature:android.hardware.type.television")
                || characteristics.contains(",tv,") || characteristics.contains(",television,");
        if (!leanback) {
            throw new IOException("Устройство по этому адресу не сообщает, что оно Android TV. Проверьте IP.");
        }
        int api;
        try {
            api = Integer.parseInt(lines[1].trim());
        } catch (NumberFormatException exception) {
            throw new IOException("Не удалось определить версию Android на телевизоре.", exception);
        }
        if (api < 26) {
            throw new IOException("Для «Тихого экрана» нужен Android 8 или новее.");
        }
        String model = lines[0].replaceAll("\\p{Cntrl}", "").trim();
        if (model.length() > 84) {
            model = model.substring(0, 84);
        }
        return new Tv(model.isEmpty() ? "Android TV" : model, api);
    }

    /**
     * A missing file has length 0 and fails the size check; the size is passed with -S so the
     * installer knows how many bytes will follow on the channel.
     */
    void install(File apk, IntConsumer progress) throws IOException {
        long size = apk.length();
        if (!apk.isFile() || size <= 0 || size > 128L * 1024L * 1024L) {
            throw new IOException("APK недоступен. Переустановите полную сборку «Тихого экрана».");
        }
        // One 180-second budget covers the whole transfer and the final result, not each chunk.
        startTimer(180);
        Channel install = open("exec:cmd package install -r -S " + size);
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        // Chunks sized to packetSize keep every WRITE within the TV's limit.
        byte[] buffer = new byte[packetSize];
        long sent = 0;
        int lastPercent = 0;
        try (FileInputStream file = new FileInputStream(apk)) {
            while (sent < size) {
                // Reads are clamped to the declared size, so a file that grows meanwhile never
                // sends more than -S announced.
                int read = file.read(buffer, 0, (int) Math.min(buffer.length, size - sent));
                if (read < 0) {
                    throw new EOFException("Файл APK прочитан не полностью.");
                }
                // Each chunk must be acknowledged with OKAY before the next is sent.
                send(WRITE, install.local, install.remote, buffer, read);
                if (!waitForWrite(install, reply)) {
                    throw installError(reply.toString("UTF-8"));
                }
                sent += read;
                int percent = (int) (sent * 100L / size);
                // Reports in steps of at least ten points: chunk totals of 4, 9 and 13 percent
                // report only 13, the next report comes at 23 or more, and 100 is always reported.
                if (percent >= lastPercent + 10 || percent == 100) {
                    lastPercent = percent;
                    progress.accept(percent);
                }
            }
        }
        // Output gathered during the transfer stays in reply, and the rest is read until the
        // channel closes.
        String result = readResult(install, reply);
        // Success needs a line that is exactly "Success" after trimming.
        boolean succeeded = Arrays.stream(result.split("\\r?\\n"))
                .anyMatch(line -> "Success".equals(line.trim()));
        if (!succeeded) {
            throw installError(result);
        }
    }

    /**
     * Returns false instead of throwing when the output lacks "Status: ok"; -W makes the command
     * wait for the launch before closing.
     */
    boolean openLauncher() throws IOException {
        startTimer(16);
        Channel launch = open("shell:am start -W -n " + ACTIVITY);
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        String result = readResult(launch, reply);
        return result.contains("Status: ok");
    }

    /**
     * Maps known installer failure codes by substring, checked in order with the first match
     * winning; anything else gets the generic message.
     */
    private IOException installError(String result) {
        if (result.contains("INSTALL_FAILED_VERSION_DOWNGRADE")) {
            return new IOException("На телевизоре уже установлена более новая версия «Тихого экрана».");
        }
        if (result.contains("INSTALL_FAILED_UPDATE_INCOMPATIBLE")) {
            return new IOException("Подпись APK отличается от установленной версии. Нужна сборка с прежней подписью.");
        }
        if (result.contains("INSTALL_FAILED_INSUFFICIENT_STORAGE")) {
            return new IOException("На телевизоре недостаточно места для установки.");
        }
        if (result.contains("INSTALL_FAILED_USER_RESTRICTED")) {
            return new IOException("Телевизор ограничивает установку. Проверьте запрос на экране ТВ.");
        }
        return new IOException("Android не подтвердил установку. Проверьте экран ТВ или выберите перенос файла.");
    }

    private static boolean isChallenge(Packet packet) {
        // Auth type 1: 20-byte token to sign.
        return packet.command == AUTH && packet.arg0 == 1
                && packet.data.length == 20;
    }

    /**
     * Sends OPEN with arg1 0 and expects OKAY with arg1 equal to the new local id and a non-zero
     * remote id; any other reply, such as CLOSE for a refused service, throws.
     */
    private Channel open(String destination) throws IOException {
        int local = ++nextChannel;
        send(OPEN, local, 0, cString(destination));
        Packet reply = read();
        if (reply.command != OKAY || reply.arg1 != local || reply.arg0 == 0) {
            throw new IOException("Телевизор не открыл действие. Проверьте разрешение на отладку.");
        }
        return new Channel(local, reply.arg0);
    }

    /**
     * Output arriving mid-transfer is acknowledged and buffered by accept; returns true on OKAY,
     * false on CLOSE, and accept throws on any other command.
     */
    private boolean waitForWrite(Channel channel, ByteArrayOutputStream reply) throws IOException {
        while (true) {
            Packet packet = readChannel(channel);
            if (packet.command == OKAY) {
                return true;
            }
            if (!accept(channel, packet, reply)) {
                return false;
            }
        }
    }

    private String readResult(Channel channel, ByteArrayOutputStream reply) throws IOException {
        while (accept(channel, readChannel(channel), reply)) {
            // Keep reading until the shell command closes the ADB channel.
        }
        return reply.toString("UTF-8");
    }

    /**
     * The size check runs before writing, so reply never exceeds MAX_REPLY; CLOSE is answered with
     * CLOSE before returning false.
     */
    private boolean accept(Channel channel, Packet packet, ByteArrayOutputStream reply)
            throws IOException {
        if (packet.command == WRITE) {
            if (reply.size() + packet.data.length > MAX_REPLY) {
                throw new IOException("Слишком большой ответ ТВ.");
            }
            reply.write(packet.data, 0, packet.data.length);
            send(OKAY, channel.local, channel.remote, EMPTY);
            return true;
        }
        if (packet.command != CLOSE) {
            throw new IOException("Получен неожиданный ответ ТВ.");
        }
        send(CLOSE, channel.local, channel.remote, EMPTY);
        return false;
    }

    /**
     * In packets from the TV, arg0 is its id and arg1 ours; only one channel is open at a time, so
     * any other pair throws.
     */
    private Packet readChannel(Channel channel) throws IOException {
        Packet packet = read();
        if (packet.arg1 != channel.local || packet.arg0 != channel.remote) {
            throw new IOException("Телевизор вернул данные другого действия.");
        }
        return packet;
    }

    private void startTimer(int seconds) {
        deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
    }

    /**
     * The magic word must be the bitwise NOT of the command, and length is checked against
     * MAX_PACKET, not packetSize; a checksum of 0 skips verification.
     */
    private Packet read() throws IOException {
        ByteBuffer header = ByteBuffer.wrap(receive(24)).order(ByteOrder.LITTLE_ENDIAN);
        int command = header.getInt();
        int arg0 = header.getInt();
        int arg1 = header.getInt();
        int length = header.getInt();
        int checksum = header.getInt();
        int magic = header.getInt();
        if (magic != ~command || length < 0 || length > MAX_PACKET) {
            throw new IOException("Получен неподдерживаемый ответ сетевой отладки.");
        }
        byte[] data = receive(length);
        if (checksum != 0 && checksum != checksum(data, length)) {
            throw new IOException("Данные от телевизора повреждены.");
        }
        return new Packet(command, arg0, arg1, data);
    }

    /**
     * Each read's socket timeout is the time left until the deadline, e.g. 3,000 ms left and a
     * 1,200 ms read leave 1,800 ms for the next; length 0 returns an empty array without reading.
     */
    private byte[] receive(int length) throws IOException {
        byte[] data = new byte[length];
        int offset = 0;
        while (offset < length) {
            long millis = TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime());
            if (millis <= 0) {
                throw new SocketTimeoutException("Телевизор не ответил вовремя.");
            }
            // The longest budget is 180 seconds, so the remaining millis fit in an int.
            socket.setSoTimeout((int) millis);
            int read = input.read(data, offset, length - offset);
            if (read < 0) {
                throw new EOFException("Подключение к телевизору прервано.");
            }
            offset += read;
        }
        return data;
    }

    private void send(int command, int arg0, int arg1, byte[] data) throws IOException {
        send(command, arg0, arg1, data, data.length);
    }

    /**
     * Length may be below data.length, so install can reuse its buffer; the checksum covers only
     * the first length bytes.
     */
    private void send(int command, int arg0, int arg1, byte[] data, int length) throws IOException {
        byte[] header = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(command).putInt(arg0).putInt(arg1).putInt(length)
                .putInt(checksum(data, length)).putInt(~command).array();
        output.write(header);
        if (length != 0) {
            output.write(data, 0, length);
        }
        output.flush();
    }

    /**
     * Sums bytes as unsigned and wraps on overflow, e.g. 0xFF and 0x01 give 256.
     */
    private static int checksum(byte[] data, int length) {
        int sum = 0;
        for (int index = 0; index < length; index++) {
            sum += data[index] & 0xff;
        }
        return sum;
    }

    /**
     * Adds a trailing zero byte, e.g. "host::" becomes 7 bytes.
     */
    private static byte[] cString(String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        return Arrays.copyOf(bytes, bytes.length + 1);
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }

    private static final class Packet {
        final int command;
        final int arg0;
        final int arg1;
        final byte[] data;

        Packet(int command, int arg0, int arg1, byte[] data) {
            this.command = command;
            this.arg0 = arg0;
            this.arg1 = arg1;
            this.data = data;
        }
    }

    private static final class Channel {
        final int local;
        final int remote;

        Channel(int local, int remote) {
            this.local = local;
            this.remote = remote;
        }
    }
}
