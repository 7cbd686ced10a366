/*
 * Stand-in for an Android TV with network debugging, for the phone wizard's TvSetupTransport. It is
 * not a TV: it speaks the small ADB subset the wizard uses on port 5555 of the address it is given.
 *
 *   java stubs/TvStandIn.java ADDRESS FOLDER [model=…] [sdk=…] [characteristics=…] [features=…]
 *
 * FOLDER keeps the phone keys this TV allowed (allowed-keys) and the installed APK (installed.apk).
 * The defaults describe a TV on Android 12; sdk=25 is Android 7.1, and characteristics=phone with
 * features=feature:android.hardware.telephony is no TV.
 */

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipInputStream;

/**
 * Serves each ADB connection on its own thread in one fixed order: CONNECT, then AUTH until a
 * signature verifies or a key is sent, then streams one after another. Each stream is answered
 * with a single WRITE and then closed. Unlike a real device's adbd, it refuses any packet other
 * than OPEN between streams, never runs two streams at once and runs no shell at all.
 */
public final class TvStandIn {
    static final int CONNECT = 0x4e584e43, AUTH = 0x48545541, OPEN = 0x4e45504f, OKAY = 0x59414b4f,
            CLOSE = 0x45534c43, WRITE = 0x45545257;
    static final int MAX_PAYLOAD = 256 * 1024;
    static final String INSTALL = "exec:cmd package install -r -S ";
    /** DigestInfo of a SHA-1 digest: the phone signs this prefix followed by the 20-byte token. */
    static final byte[] SHA1_INFO = {0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02,
            0x1a, 0x05, 0x00, 0x04, 0x14};

    final Path folder;
    final Map<String, String> settings = new HashMap<>(Map.of(
            "model", "Stand-in TV", "sdk", "31", "characteristics", "tv",
            "features", "feature:android.software.leanback\nfeature:android.hardware.type.television"));

    TvStandIn(Path folder) { this.folder = folder; }

    public static void main(String[] args) throws IOException {
        TvStandIn tv = new TvStandIn(Path.of(args[1]));
        for (int index = 2; index < args.length; index++) {
            String[] pair = args[index].split("=", 2);
            tv.settings.put(pair[0], pair[1].replace("\\n", "\n"));
        }
        Files.createDirectories(tv.folder);
        try (ServerSocket server = new ServerSocket(5555, 8, InetAddress.getByName(args[0]))) {
            System.out.println("TV stand-in listening on " + args[0] + ":5555");
            while (true) {
                Socket socket = server.accept();
                new Thread(() -> {
                    try (socket) { tv.serve(socket.getInputStream(), socket.getOutputStream()); }
                    catch (IOException | GeneralSecurityException e) { System.out.println("Connection ended: " + e); }
                }).start();
            }
        }
    }

    record Packet(int command, int arg0, int arg1, byte[] data) {}

    void serve(InputStream in, OutputStream out) throws IOException, GeneralSecurityException {
        DataInputStream input = new DataInputStream(in);
        Packet packet = read(input);
        if (packet.command != CONNECT) throw new IOException("expected CONNECT");
        byte[] token = token();
        send(out, AUTH, 1, 0, token);
        while (true) {
            packet = read(input);
            if (packet.command != AUTH) throw new IOException("expected AUTH");
            if (packet.arg0 == 2 && allowed(token, packet.data)) break;
            if (packet.arg0 == 3) {
                // As a user pressing «Разрешить» on the TV: the key is allowed and remembered.
                String key = new String(packet.data, StandardCharsets.UTF_8).replace("\0", "").trim();
                Files.writeString(folder.resolve("allowed-keys"), key + "\n",
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                break;
            }
            token = token();
            send(out, AUTH, 1, 0, token);
        }
        send(out, CONNECT, 0x01000000, MAX_PAYLOAD, "device::ro.product.model=%s;\0".formatted(settings.get("model")).getBytes(StandardCharsets.UTF_8));
        int nextChannel = 100;
        while (true) {
            packet = read(input);
            if (packet.command != OPEN) throw new IOException("expected OPEN");
            int local = ++nextChannel, remote = packet.arg0;
            String destination = new String(packet.data, StandardCharsets.UTF_8).replace("\0", "");
            send(out, OKAY, local, remote, new byte[0]);
            String reply;
            // Nothing after the prefix is run: the reply is always the four settings in this
            // order, whichever properties the command names.
            if (destination.startsWith("shell:getprop ro.product.model;")) {
                reply = settings.get("model") + "\n" + settings.get("sdk") + "\n"
                        + settings.get("characteristics") + "\n" + settings.get("features") + "\n";
            } else if (destination.startsWith(INSTALL)) {
                // A real package manager parses and verifies the APK; here any file that is a zip
                // with at least one entry is kept as installed.apk.
                long size = Long.parseLong(destination.substring(INSTALL.length()).trim());
                reply = install(input, out, local, remote, size);
            } else if (destination.equals("shell:am start -W -n tv.alvira.home/.MainActivity")) {
                // This succeeds whenever any APK has been kept, whatever package and activities it
                // holds, while a real am start looks the activity up.
                reply = Files.isRegularFile(folder.resolve("installed.apk"))
                        ? "Starting: Intent { cmp=tv.alvira.home/.MainActivity }\nStatus: ok\nLaunchState: COLD\n"
                        : "Error type 3\nError: Activity class {tv.alvira.home/tv.alvira.home.MainActivity} does not exist.\n";
            } else {
                // Any other destination is matched by no command and runs nothing, even a shell
                // command a real TV would run.
                reply = "/system/bin/sh: unsupported: " + destination + "\n";
            }
            send(out, WRITE, local, remote, reply.getBytes(StandardCharsets.UTF_8));
            expect(input, OKAY, local);
            send(out, CLOSE, local, remote, new byte[0]);
            expect(input, CLOSE, local);
        }
    }

    /** Reads the APK's bytes from WRITE packets, each acknowledged, and keeps it when it is a zip. */
    String install(DataInputStream input, OutputStream out, int local, int remote, long size)
            throws IOException {
        Path received = folder.resolve("received.apk");
        try (OutputStream file = Files.newOutputStream(received)) {
            for (long count = 0; count < size; ) {
                Packet packet = expect(input, WRITE, local);
                file.write(packet.data);
                count += packet.data.length;
                send(out, OKAY, local, remote, new byte[0]);
            }
        }
        boolean zip;
        try (ZipInputStream entries = new ZipInputStream(Files.newInputStream(received))) {
            zip = entries.getNextEntry() != null;
        }
        if (!zip) return "Failure [INSTALL_PARSE_FAILED_NOT_APK: Failed to parse APK]\n";
        Files.move(received, folder.resolve("installed.apk"), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        return "Success\n";
    }

    /** A signature passes when it verifies against a key this TV already allowed. */
    boolean allowed(byte[] token, byte[] signature) throws IOException, GeneralSecurityException {
        Path keys = folder.resolve("allowed-keys");
        List<String> lines = Files.isRegularFile(keys) ? Files.readAllLines(keys) : List.of();
        byte[] signed = ByteBuffer.allocate(SHA1_INFO.length + token.length).put(SHA1_INFO).put(token).array();
        for (String line : lines) {
            if (line.isBlank()) continue;
            Signature verifier = Signature.getInstance("NONEwithRSA");
            verifier.initVerify(publicKey(line.split(" ")[0]));
            verifier.update(signed);
            try {
                if (verifier.verify(signature)) return true;
            } catch (java.security.SignatureException ignored) {
                // A signature of another key's length.
            }
        }
        return false;
    }

    /** ADB's key format: word count, n0inv, modulus, r², exponent, all little-endian words. */
    static PublicKey publicKey(String base64) throws GeneralSecurityException {
        ByteBuffer key = ByteBuffer.wrap(Base64.getDecoder().decode(base64)).order(ByteOrder.LITTLE_ENDIAN);
        int words = key.getInt();
        key.getInt();
        byte[] modulus = new byte[words * 4];
        key.get(modulus);
        key.position(key.position() + words * 4);
        int exponent = key.getInt();
        byte[] bigEndian = new byte[modulus.length];
        for (int index = 0; index < modulus.length; index++) bigEndian[index] = modulus[modulus.length - 1 - index];
        return KeyFactory.getInstance("RSA").generatePublic(
                new RSAPublicKeySpec(new BigInteger(1, bigEndian), BigInteger.valueOf(exponent)));
    }

    static byte[] token() {
        byte[] token = new byte[20];
        new SecureRandom().nextBytes(token);
        return token;
    }

    static Packet expect(DataInputStream input, int command, int local) throws IOException {
        Packet packet = read(input);
        if (packet.command != command || packet.arg1 != local) throw new IOException("unexpected packet on channel " + local);
        return packet;
    }

    static Packet read(DataInputStream input) throws IOException {
        byte[] header = new byte[24];
        input.readFully(header);
        ByteBuffer fields = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        int command = fields.getInt(), arg0 = fields.getInt(), arg1 = fields.getInt(), length = fields.getInt(),
                checksum = fields.getInt(), magic = fields.getInt();
        if (magic != ~command || length < 0 || length > MAX_PAYLOAD) throw new IOException("bad header");
        byte[] data = new byte[length];
        input.readFully(data);
        if (checksum != checksum(data)) throw new IOException("bad checksum");
        return new Packet(command, arg0, arg1, data);
    }

    static void send(OutputStream out, int command, int arg0, int arg1, byte[] data) throws IOException {
        out.write(ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN).putInt(command).putInt(arg0)
                .putInt(arg1).putInt(data.length).putInt(checksum(data)).putInt(~command).array());
        out.write(data);
        out.flush();
    }

    static int checksum(byte[] data) {
        int sum = 0;
        for (byte value : data) sum += value & 0xff;
        return sum;
    }
}
