/*
 * Tests the phone-side setup wizard, PhoneSetupActivity, together with TvSetupTransport and
 * SetupApkProvider, on a 411×891 dp portrait phone. Before each test the app's sourceDir is
 * pointed at the build's resources zip, which then serves as the APK to install, save and share.
 * Network tests start TvStandIn processes through tv(); each gets its own address and a folder,
 * which the test later reads for accepted keys and the installed file, and every process is
 * destroyed after the test. Wizard tests walk the screens through visible labels and awaited
 * messages, while the packet tests play hand-built replies from a local ServerSocket to trigger
 * each refusal in the transport.
 */
package tv.alvira.home;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.EditText;

import com.tananaev.adblib.AdbCrypto;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xhdpi")
public class PhoneSetupTest {
    /** The build's linked resources, a zip like an APK. */
    private static final File APK = new File("target/aapt/resources.ap_").getAbsoluteFile();
    /**
     * Every process started by tv() is kept here, so stop() can destroy it even when a test fails
     * partway.
     */
    private final List<Process> standIns = new ArrayList<>();
    private ActivityController<PhoneSetupActivity> controller;

    @Before public void installed() {
        // The wizard takes its own APK from sourceDir, so this makes it the resources zip;
        // installerFailureFallsBack replaces it with a broken file.
        Host.context().getApplicationInfo().sourceDir = APK.getPath();
        Robolectric.setupContentProvider(Host.Documents.class, Host.Documents.AUTHORITY);
    }

    @After public void stop() { standIns.forEach(Process::destroy); }

    /**
     * Starts a TvStandIn process for one address, with settings passed as extra key=value
     * arguments, and returns the folder given to it; tests later read allowed-keys and
     * installed.apk from that folder.
     */
    private File tv(String address, String... settings) throws IOException {
        File folder = Host.folder("tv-stand-in");
        List<String> arguments = new ArrayList<>(List.of("TvStandIn", address, folder.getPath()));
        arguments.addAll(List.of(settings));
        standIns.add(Host.stub(arguments.toArray(new String[0])));
        return folder;
    }

    private View wizard() {
        controller = Robolectric.buildActivity(PhoneSetupActivity.class).setup();
        return Host.root(controller.get());
    }

    /** Job 1: on a television the wizard starts the launcher and finishes. */
    @Test public void televisionForwardsToLauncher() {
        // With the leanback feature present, the wizard skips its steps, starts MainActivity and
        // finishes.
        shadowOf(Host.context().getPackageManager()).setSystemFeature("android.software.leanback", true);
        controller = Robolectric.buildActivity(PhoneSetupActivity.class).setup();
        Intent started = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(controller.get().isFinishing());
    }

    /** Job 2: device, system and preparation; back goes one step; a recreation keeps the step. */
    @Test public void stepsGoForwardAndBack() {
        View root = wizard();
        Host.click(root, "ТВ-приставка. Запускаю приложения на устройстве, подключённом по HDMI");
        assertTrue(Host.shows(root, "Система приставки"));
        Host.click(root, "SberBox. Устройство со Сбер ID");
        Host.click(root, "Открыть Сбер Studio");
        // The link leaves the app through an intent whose data is checked; the wizard itself stays
        // on the preparation step.
        Intent link = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Uri.parse("https://developers.sber.ru/studio/"), link.getData());
        // Recreation must keep both the current step and the chosen system, shown by the same
        // button text afterwards.
        controller.recreate();
        root = Host.root(controller.get());
        assertTrue(Host.shows(root, "Подготовьте приставку"));
        assertTrue(Host.shows(root, "Открыть Сбер Studio"));
        // Back moves one step, to the system choice; Назад then moves one step further, to the
        // device choice.
        controller.get().onBackPressed();
        assertTrue(Host.shows(root, "Система приставки"));
        Host.click(root, "Назад");
        assertTrue(Host.shows(root, "Установка на телевизор"));
    }

    /** Job 3: a bad or non-local address shows its error on the field and connects nothing. */
    @Test public void addressFieldRefusesBadAddresses() {
        View root = connectStep();
        EditText field = (EditText) Host.all(root, "IPv4-адрес телевизора").get(0);
        // A public address is refused for not being local, while an octet above 255 gets a
        // different message; in neither case does the screen leave the connection step.
        field.setText("8.8.8.8");
        Host.click(root, "Подключить телевизор");
        assertEquals("Введите локальный IPv4-адрес телевизора из настроек сети.", field.getError().toString());
        field.setText("192.168.1.256");
        Host.click(root, "Подключить телевизор");
        assertEquals("Проверьте цифры IP-адреса.", field.getError().toString());
        assertTrue(Host.shows(root, "Подключение к ТВ"));
    }

    /** Job 3: a new key makes the TV ask once; the saved key then signs the token. */
    @Test public void connectAsksOnceThenSigns() throws Exception {
        File folder = tv("127.0.0.1");
        AdbCrypto key = key();
        int[] prompts = new int[1];
        // The same key is used for both connections, and the callback counts how often the TV
        // asked to accept it; only the first attempt is expected to prompt.
        for (int attempt = 0; attempt < 2; attempt++) {
            // try-with-resources closes the transport after each attempt, so the second attempt is
            // a fresh connection.
            try (TvSetupTransport transport = new TvSetupTransport()) {
                TvSetupTransport.Tv tv = transport.connect(InetAddress.getByName("127.0.0.1"), key, () -> prompts[0]++);
                assertEquals("Stand-in TV", tv.model);
                assertEquals(31, tv.api);
                if (attempt == 1) {
                    // Job 4 on the transport: progress in steps, ending at 100.
                    List<Integer> progress = new ArrayList<>();
                    // install is exercised only once the key is already trusted; progress must
                    // arrive in more than one step and end at 100.
                    transport.install(APK, progress::add);
                    assertEquals(100, (int) progress.get(progress.size() - 1));
                    assertTrue(progress.size() > 1);
                }
            }
        }
        assertEquals(1, prompts[0]);
        // The TvStandIn process recorded exactly one accepted key, matching the single prompt.
        assertEquals(1, Files.readAllLines(new File(folder, "allowed-keys").toPath()).size());
    }

    /** Job 3: a device that is no TV, or runs Android 7, is refused with its message. */
    @Test public void connectRefusesOtherDevices() throws Exception {
        // characteristics and features make this peer report itself as a phone; sdk=25 makes the
        // other report API 25, which is below Android 8's API 26.
        tv("127.0.0.2", "characteristics=phone", "features=feature:android.hardware.telephony");
        tv("127.0.0.3", "sdk=25");
        AdbCrypto key = key();
        // connect throws an IOException whose message is the user-facing text, so the exact
        // strings are what the wizard will show.
        assertEquals("Устройство по этому адресу не сообщает, что оно Android TV. Проверьте IP.",
                assertThrows(IOException.class, () -> new TvSetupTransport().connect(
                        InetAddress.getByName("127.0.0.2"), key, () -> {})).getMessage());
        assertEquals("Для «Тихого экрана» нужен Android 8 или новее.",
                assertThrows(IOException.class, () -> new TvSetupTransport().connect(
                        InetAddress.getByName("127.0.0.3"), key, () -> {})).getMessage());
    }

    /** Jobs 3, 4 and 5 in the wizard: connect, install with progress, open the launcher. */
    @Test public void wizardInstallsAndOpensOnTheTv() throws Exception {
        File folder = tv("10.77.0.25");
        View root = connect();
        assertTrue(Host.shows(root, "Stand-in TV"));
        Host.click(root, "Установить «Тихий экран»");
        // Installation runs in the background, so the success message is awaited before the next
        // step is checked.
        Host.await(() -> Host.shows(root, "«Тихий экран» установлен."));
        assertTrue(Host.shows(root, "Настройте кнопку Home"));
        // The TvStandIn process saved what it received as installed.apk, and it must equal the APK
        // byte for byte.
        assertArrayEquals(Files.readAllBytes(APK.toPath()), Files.readAllBytes(new File(folder, "installed.apk").toPath()));
        Host.click(root, "Открыть на ТВ");
        Host.await(() -> Host.shows(root, "Лаунчер открыт. Выберите главный экран в его настройках."));
    }

    /** Job 4: an installer failure shows its mapped message and falls back to step 4. */
    @Test public void installerFailureFallsBack() throws Exception {
        tv("10.77.0.25");
        File notApk = File.createTempFile("broken", ".apk");
        Files.writeString(notApk.toPath(), "не zip");
        // A text file named .apk becomes the app's own APK, so the install cannot succeed, and the
        // mapped failure message is awaited.
        Host.context().getApplicationInfo().sourceDir = notApk.getPath();
        View root = connect();
        Host.click(root, "Установить «Тихий экран»");
        Host.await(() -> Host.shows(root, "Android не подтвердил установку. Проверьте экран ТВ или выберите перенос файла."));
        // After the failure the wizard is back on the connection step.
        assertTrue(Host.shows(root, "Подключение к ТВ"));
    }

    /** Job 6: the APK saved to a picked document, and shared through the provider's URI. */
    @Test public void fileRouteSavesAndShares() throws Exception {
        View root = wizard();
        Host.click(root, "Установить через файл");
        Host.click(root, "Сохранить APK");
        // Saving starts a create-document request; the test answers it with a temp file's content
        // URI through Host.Documents.
        Intent request = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.getAction());
        File saved = File.createTempFile("saved", ".apk");
        shadowOf(controller.get()).receiveResult(request, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://" + Host.Documents.AUTHORITY + saved.getPath())));
        Host.await(() -> Host.shows(root, "APK сохранён. Теперь передайте его на ТВ."));
        // The saved document must equal the APK byte for byte.
        assertArrayEquals(Files.readAllBytes(APK.toPath()), Files.readAllBytes(saved.toPath()));
        Host.click(root, "Поделиться APK");
        // Sharing starts a chooser; the actual share intent sits inside it as EXTRA_INTENT.
        Intent chooser = shadowOf(controller.get()).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(SetupApkProvider.uri(controller.get()), share.getParcelableExtra(Intent.EXTRA_STREAM));
        // Without the read-grant flag, the receiving app could not open the provider's URI.
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    /** Job 7: the provider serves the APK at its one URI, read-only. */
    @Test public void providerServesTheApkReadOnly() throws Exception {
        // The provider is created and attached directly under its authority, then called without
        // going through a resolver.
        SetupApkProvider provider = Robolectric.setupContentProvider(SetupApkProvider.class, "tv.alvira.home.setup-apk");
        Uri uri = Uri.parse("content://tv.alvira.home.setup-apk/AlviRa-TV-1.0.apk");
        // uri() must build exactly this fixed URI, including the file name.
        assertEquals(SetupApkProvider.uri(Host.context()), uri);
        assertEquals("application/vnd.android.package-archive", provider.getType(uri));
        try (Cursor cursor = provider.query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("AlviRa-TV-1.0.apk", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            // SIZE must match the resources zip, since sourceDir points at it.
            assertEquals(APK.length(), cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
        }
        try (ParcelFileDescriptor file = provider.openFile(uri, "r");
             FileInputStream input = new FileInputStream(file.getFileDescriptor())) {
            assertArrayEquals(Files.readAllBytes(APK.toPath()), input.readAllBytes());
        }
        // Any other path under the same authority gets null for type and query and
        // FileNotFoundException on open; write mode is refused even on the right URI, and insert
        // and delete are unsupported.
        Uri other = Uri.parse("content://tv.alvira.home.setup-apk/other.apk");
        assertNull(provider.getType(other));
        assertNull(provider.query(other, null, null, null, null));
        assertThrows(FileNotFoundException.class, () -> provider.openFile(other, "r"));
        assertThrows(FileNotFoundException.class, () -> provider.openFile(uri, "w"));
        assertThrows(UnsupportedOperationException.class, () -> provider.insert(uri, new ContentValues()));
        assertThrows(UnsupportedOperationException.class, () -> provider.delete(uri, null, null));
    }

    /** localAddress takes private IPv4 addresses only. */
    @Test public void localAddressRefusals() throws Exception {
        // Surrounding spaces are trimmed before the address is parsed.
        assertEquals("192.168.1.25", TvSetupTransport.localAddress(" 192.168.1.25 ").getHostAddress());
        // Refused in turn: too few parts, a trailing dot, a leading zero, an octet above 255, a
        // public address, loopback and IPv6. The address is the assertion message, so a failure
        // names the input that got through.
        for (String address : new String[] {"1.2.3", "1.2.3.", "010.0.0.1", "10.0.0.256", "8.8.8.8", "127.0.0.1", "fe80::1"}) {
            assertThrows(address, IOException.class, () -> TvSetupTransport.localAddress(address));
        }
    }

    /** TvSetupTransport refuses a bad magic, a bad checksum, another channel and an oversized reply. */
    @Test public void transportRefusesBadPackets() throws Exception {
        // magicFlip 1 breaks the magic word, which is reported as an unsupported reply.
        assertEquals("Получен неподдерживаемый ответ сетевой отладки.", refusal(out -> packet(out, CONNECT, 0, 4096, new byte[0], 1, 0)));
        // One data byte of value 1 sums to 1, but the header claims 5, so the checksum check
        // fails.
        assertEquals("Данные от телевизора повреждены.", refusal(out -> packet(out, CONNECT, 0, 4096, new byte[] {1}, 0, 5)));
        // The OKAY has 1 as its second argument, but the WRITE that follows has 2 there, which is
        // refused as data for another action.
        assertEquals("Телевизор вернул данные другого действия.", refusal(out -> {
            packet(out, CONNECT, 0, 4096, new byte[0], 0, 0);
            packet(out, OKAY, 7, 1, new byte[0], 0, 0);
            packet(out, WRITE, 7, 2, new byte[] {'x'}, 0, 0);
        }));
        // 17 WRITEs of 4096 bytes total 69,632 bytes, one chunk more than the 65,536 that 16 would
        // make.
        assertEquals("Слишком большой ответ ТВ.", refusal(out -> {
            packet(out, CONNECT, 0, 4096, new byte[0], 0, 0);
            packet(out, OKAY, 7, 1, new byte[0], 0, 0);
            for (int index = 0; index < 17; index++) packet(out, WRITE, 7, 1, new byte[4096], 0, 0);
        }));
    }

    private static AdbCrypto key() throws Exception {
        // Each call makes a fresh key pair; the lambda supplies the Base64 encoding that adblib
        // asks for.
        return AdbCrypto.generateAdbKeyPair(data -> java.util.Base64.getEncoder().encodeToString(data));
    }

    /**
     * Command words for packet headers; packet() writes the last header field as their bitwise
     * complement.
     */
    private static final int CONNECT = 0x4e584e43, OKAY = 0x59414b4f, WRITE = 0x45545257;

    /**
     * Lets refusal() take a lambda that may throw IOException.
     */
    private interface Script { void play(OutputStream out) throws IOException; }

    /** A peer on loopback that plays the script and reads whatever the phone sends. */
    private static String refusal(Script script) throws Exception {
        try (ServerSocket server = new ServerSocket(5555, 1, InetAddress.getByName("127.0.0.4"))) {
            Thread peer = new Thread(() -> {
                try (Socket socket = server.accept()) {
                    script.play(socket.getOutputStream());
                    // After the script, the peer reads until the phone closes the socket, so it
                    // never hangs up first; errors from the closing connection are ignored.
                    new DataInputStream(socket.getInputStream()).readAllBytes();
                } catch (IOException ignored) {
                }
            });
            peer.start();
            AdbCrypto key = key();
            // The IOException's message is returned; the try blocks then close the transport and
            // the server socket.
            try (TvSetupTransport transport = new TvSetupTransport()) {
                return assertThrows(IOException.class, () -> transport.connect(
                        InetAddress.getByName("127.0.0.4"), key, () -> {})).getMessage();
            }
        }
    }

    /** A packet; a non-zero magicFlip or checksum replaces the right one. */
    private static void packet(OutputStream out, int command, int arg0, int arg1, byte[] data, int magicFlip, int checksum)
            throws IOException {
        // The checksum is the sum of the data bytes taken as unsigned, so {1} sums to 1; a
        // non-zero checksum argument overrides it, which means zero cannot be forced for data
        // whose sum is not zero.
        int sum = 0;
        for (byte value : data) sum += value & 0xff;
        // A 24-byte little-endian header: command, two arguments, data length, checksum, then the
        // magic word, which is the complement of command XORed with magicFlip.
        out.write(ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN).putInt(command).putInt(arg0).putInt(arg1)
                .putInt(data.length).putInt(checksum != 0 ? checksum : sum).putInt(~command ^ magicFlip).array());
        // Flushing after each packet lets the transport read it as soon as it is written.
        out.write(data);
        out.flush();
    }

    /**
     * Chooses a television and Android TV, then moves on to the connection step.
     */
    private View connectStep() {
        View root = wizard();
        Host.click(root, "Телевизор. Использую приложения на самом телевизоре");
        Host.click(root, "Android TV или Google TV. Установка по домашней сети");
        Host.click(root, "Перейти к подключению");
        return root;
    }

    /** Types the stand-in's address in the field and connects, as a user would. */
    private View connect() {
        View root = connectStep();
        ((EditText) Host.all(root, "IPv4-адрес телевизора").get(0)).setText("10.77.0.25");
        // The typed address matches the one passed to tv() in the tests that call connect().
        Host.click(root, "Подключить телевизор");
        // The connected screen appears only after the background connection completes, so it is
        // awaited.
        Host.await(() -> Host.shows(root, "Телевизор подключён"));
        return root;
    }
}
