/*
 * Walks a phone user through installing this app's APK on a TV or set-top box, as a one-activity
 * wizard whose screens are built in code. The current Step and the box, sber, busy, address,
 * message and error fields fully describe a screen: render() clears the root and calls the builder
 * for that step, and show() changes step and clears the status text. Connecting over ADB, sending
 * the APK, launching it on the TV and saving the APK to a chosen document run on a single
 * background worker. Each result is posted back to the UI thread and dropped if the transport it
 * started with is no longer current, or, for saves, if the save id has changed. A device that
 * reports itself as a television is sent on to MainActivity instead.
 */
package tv.alvira.home;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.method.DigitsKeyListener;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.tananaev.adblib.AdbBase64;
import com.tananaev.adblib.AdbCrypto;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class PhoneSetupActivity extends Activity {
    private static final int MINT = 0xFFAFF5E7, INK = 0xFFF0F7FF, SECONDARY = 0xFFB3C9D8;
    private static final int BORDER = 0xFF355363, PANEL = 0xFF1A2E3E;
    private static final Typeface MEDIUM = Typeface.create("sans-serif-medium", Typeface.NORMAL);
    /**
     * heading() derives the shown step number from ordinal() + 1, so reordering these constants
     * changes the numbers on screen; FILE is the one step shown without a number.
     */
    private enum Step { DEVICE, PLATFORM, PREPARE, CONNECT, INSTALL, HOME, FILE }
    /**
     * A single thread runs the connect, install, open and save tasks one at a time, in the order
     * they are submitted; onDestroy shuts it down.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * root lives for the whole activity, while body and status are recreated on every render;
     * status stays null on screens without a status line, and setStatus then does nothing.
     */
    private FrameLayout root; private LinearLayout body; private TextView status;
    private EditText addressInput;
    private Step step = Step.DEVICE;
    /**
     * Holds the live ADB session and also acts as the identity token for background tasks: each
     * task keeps its own reference and compares it here, so disconnect() setting this to null
     * makes every pending result stale.
     */
    private TvSetupTransport transport;
    private TvSetupTransport.Tv tv;
    /**
     * box only switches wording between TV and set-top box, sber selects the alternative
     * preparation instructions, and busy disables the buttons and the address field while a worker
     * task runs.
     */
    private boolean sber, busy, box;
    /**
     * exportRequest is increased for each save and whenever the FILE screen is left, so a save
     * that finishes later carries an old id and its result is ignored; EXPORT_APK is the request
     * code checked in onActivityResult.
     */
    private int exportRequest; private static final int EXPORT_APK = 83;
    /**
     * error takes precedence over message when the status line is drawn; both are cleared by
     * show().
     */
    private String address = "", message = "", error = "";
    /**
     * The step the FILE screen returns to. INSTALL is mapped to CONNECT on return because the
     * connection is always dropped on the way into FILE.
     */
    private Step returnFromFile = Step.CONNECT;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        if (isTelevision(this)) { startActivity(new Intent(this, MainActivity.class)); finish(); return; }
        // On a fresh start the address comes from preferences, which beginConnection writes only
        // after the address passes validation; after recreation it comes from the saved bundle
        // instead.
        if (saved == null) address = getPreferences(MODE_PRIVATE).getString("tv-address", "");
        else {
            step = Step.valueOf(saved.getString("step", Step.DEVICE.name()));
            // step names here were written by onSaveInstanceState, so valueOf receives a constant
            // that exists.
            if (step == Step.INSTALL) step = Step.CONNECT; // The ADB connection is not restored, so resume at the connection step.
            returnFromFile = Step.valueOf(saved.getString("fileBack", Step.CONNECT.name()));
            address = saved.getString("address", ""); box = saved.getBoolean("box");
            sber = saved.getBoolean("sber");
        }
        // From API 30 the window draws edge to edge, and the insets listener below supplies the
        // padding; on older versions no padding is applied here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) getWindow().setDecorFitsSystemWindows(false);
        root = new FrameLayout(this);
        root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[] { 0xFF142837, 0xFF0C1724 } ));
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Including the ime inset pads the bottom by the keyboard height, so the scroll
                // view shrinks and the address field and buttons can still be scrolled into view.
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            } return insets;
        });
        setContentView(root); render();
    }

    /**
     * Any one of the three checks is enough: the current UI mode, the leanback feature, or the
     * television hardware feature.
     */
    static boolean isTelevision(Context context) {
        UiModeManager ui = context.getSystemService(UiModeManager.class);
        PackageManager packages = context.getPackageManager();
        return (ui != null && ui.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION)
                || packages.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
                || packages.hasSystemFeature("android.hardware.type.television");
    }

    @Override protected void onSaveInstanceState(Bundle out) {
        // rememberAddress runs first so text typed but not yet submitted is saved. busy and the
        // transport are not saved, which is why onCreate resumes INSTALL at CONNECT.
        super.onSaveInstanceState(out); rememberAddress();
        out.putString("step", step.name()); out.putString("fileBack", returnFromFile.name());
        out.putString("address", address); out.putBoolean("box", box); out.putBoolean("sber", sber);
    }

    @Override public void onConfigurationChanged(Configuration newConfig) {
        // render() recreates the address field, so the typed text is copied out first; rebuilding
        // also applies the new screenWidthDp to the width limit in render().
        super.onConfigurationChanged(newConfig); rememberAddress();
        if (root != null) render();
    }

    /**
     * The transport is closed before the worker is stopped; shutdownNow interrupts a running task,
     * whose result is then ignored because the transport is no longer current.
     */
    @Override protected void onDestroy() { disconnect(); worker.shutdownNow(); super.onDestroy(); }

    @Override public void onBackPressed() {
        rememberAddress();
        // Every back step drops the ADB session, so going back from INSTALL or HOME means
        // connecting again.
        disconnect();
        if (step == Step.DEVICE) super.onBackPressed();
        else if (step == Step.PLATFORM) show(Step.DEVICE);
        else if (step == Step.PREPARE) show(Step.PLATFORM);
        else if (step == Step.CONNECT) show(Step.PREPARE);
        else if (step == Step.INSTALL) show(Step.CONNECT);
        else if (step == Step.HOME) show(Step.DEVICE);
        else if (step == Step.FILE) { exportRequest++; show(returnFromFile == Step.INSTALL ? Step.CONNECT : returnFromFile); }
    }

    /**
     * All normal step changes go through here, so a status message never carries over to another
     * screen.
     */
    private void show(Step next) { step = next; message = ""; error = ""; render(); }

    private void render() {
        // Nulling the references keeps rememberAddress and setStatus from touching views that are
        // no longer attached.
        root.removeAllViews(); addressInput = null; status = null;
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true); scroll.setClipToPadding(false);
        root.addView(scroll, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        FrameLayout center = new FrameLayout(this); scroll.addView(center, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        body = vertical(); body.setPadding(dp(22), dp(17), dp(22), dp(27));
        // The content column is the screen width capped at 520 dp: a 400 dp phone uses 400 dp, and
        // an 800 dp tablet uses 520 dp, centred.
        int width = dp(Math.min(520, getResources().getConfiguration().screenWidthDp));
        center.addView(body, new FrameLayout.LayoutParams(width, WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | Gravity.TOP));
        topBar();
        switch (step) {
            case DEVICE -> device(); case PLATFORM -> platform(); case PREPARE -> prepare();
            case CONNECT -> connection(); case INSTALL -> confirmInstall(); case HOME -> homeInstructions();
            case FILE -> fileTransfer();
        }
    }

    private void topBar() {
        LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL);
        ImageView mark = new ImageView(this); mark.setImageResource(R.drawable.tv_mark);
        row.addView(mark, new LinearLayout.LayoutParams(dp(36), dp(36)));
        TextView title = text(getString(R.string.app_name), 18, INK, MEDIUM);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
        titleParams.leftMargin = dp(10); row.addView(title, titleParams);
        // The top-bar back button calls onBackPressed, so it follows exactly the same step
        // transitions as the system back key.
        if (step != Step.DEVICE) { TextView back = text("Назад", 15, MINT, MEDIUM); back.setGravity(Gravity.CENTER);
            back.setBackground(buttonBackground(false)); back.setOnClickListener(view -> onBackPressed());
            row.addView(back, new LinearLayout.LayoutParams(dp(82), dp(44)));}
        add(body, row, 0, WRAP_CONTENT);
    }

    private void device() {
        heading("Установка на телевизор", "Выберите, на каком устройстве будет работать лаунчер.");
        ImageView promo = new ImageView(this);
        promo.setImageResource(R.drawable.setup_preview);
        promo.setScaleType(ImageView.ScaleType.CENTER_CROP);
        promo.setBackground(shape(PANEL, BORDER, 18));
        promo.setClipToOutline(true);
        promo.setContentDescription("Превью главного экрана «Тихий экран»");
        // Subtracting 44 removes the body's 22 dp left and right padding, giving the width the
        // preview image will actually get.
        int contentWidth = Math.min(520, getResources().getConfiguration().screenWidthDp) - 44;
        // The image height is 16:9 of that width, with a 125 dp minimum: on a 360 dp screen, 316 *
        // 9 / 16 gives 177.75 dp; on a 200 dp screen, 87.75 falls back to 125.
        add(body, promo, 17, dp(Math.max(125, contentWidth * 9f / 16f)));
        choice("Телевизор", "Использую приложения на самом телевизоре", () -> { box = false; show(Step.PLATFORM); });
        choice("ТВ-приставка", "Запускаю приложения на устройстве, подключённом по HDMI", () -> { box = true; show(Step.PLATFORM); });
        action("Установить через файл", false, this::showFile);
    }

    private void platform() {
        heading(box ? "Система приставки" : "Система телевизора", "Выберите вариант, чтобы увидеть нужные настройки.");
        choice("Android TV или Google TV", "Установка по домашней сети", () -> { sber = false; show(Step.PREPARE); });
        choice(box ? "SberBox" : "Салют ТВ", "Устройство со Сбер ID", () -> { sber = true; show(Step.PREPARE); });
    }

    private void prepare() {
        heading(box ? "Подготовьте приставку" : "Подготовьте телевизор", "Понадобятся пульт и общая домашняя сеть для телефона и ТВ.");
        // The sber flag chooses one of two sets of three instructions; both paths then show the
        // same note and the same two actions.
        if (sber) {
            detail("1", "Войдите в Studio", "Используйте тот же Сбер ID, который выбран на телевизоре или приставке.");
            detail("2", "Включите функцию ADB", "В Studio откройте «Настройки сервисов» → SmartApp → «Мои устройства». Добавьте устройство по идентификатору из раздела «Об устройстве» и включите ADB.");
            detail("3", "Вернитесь к пульту", box ? "Откройте сведения о сети на приставке и найдите её IPv4-адрес." : "Перезагрузите телевизор после включения ADB. Затем откройте сведения о сети и найдите IPv4-адрес.");
            action("Открыть Сбер Studio", false, () -> openLink("https://developers.sber.ru/studio/"));
        } else {
            detail("1", "Найдите сведения об устройстве", "Android TV: «Настройки» → «Настройки устройства» → «Об устройстве». Google TV: «Настройки» → «Система» → «Об устройстве».");
            detail("2", "Откройте режим разработчика", "Выделите пункт «Сборка» или «Сборка ОС Android TV» и нажмите OK семь раз.");
            detail("3", "Включите сетевую отладку", "В разделе «Для разработчиков» включите отладку по сети, если она доступна. На некоторых моделях сетевой режим включается вместе с «Отладкой по USB».");
        }
        panelNote("Если ТВ предлагает шестизначный код", "Прямое подключение в этой сборке работает через обычную сетевую отладку. Для режима с кодом выберите установку через файл.");
        action("Перейти к подключению", true, () -> show(Step.CONNECT));
        action("Установить через файл", false, this::showFile);
    }

    private void connection() {
        heading("Подключение к ТВ", "Введите IPv4-адрес из сведений о сети телевизора или приставки.");
        addressInput = new EditText(this); addressInput.setTextColor(INK); addressInput.setHintTextColor(SECONDARY);
        addressInput.setTextSize(20); addressInput.setSingleLine(true);
        // Only digits and dots can be typed, and 15 characters is exactly the length of the
        // longest dotted IPv4 form, such as 255.255.255.255. Full validation is left to
        // TvSetupTransport.localAddress.
        addressInput.setKeyListener(DigitsKeyListener.getInstance("0123456789."));
        addressInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(15) });
        addressInput.setImeOptions(EditorInfo.IME_ACTION_DONE); addressInput.setHint("192.168.1.25"); addressInput.setText(address);
        addressInput.setSelection(addressInput.length());
        addressInput.setContentDescription("IPv4-адрес телевизора");
        addressInput.setPadding(dp(16), 0, dp(16), 0); addressInput.setBackground(shape(PANEL, BORDER, 15));
        addressInput.setEnabled(!busy);
        // Pressing Done on the keyboard starts the same connection as the primary button; other
        // editor actions are passed on by returning false.
        addressInput.setOnEditorActionListener((view, actionId, event) -> {
            if (actionId != EditorInfo.IME_ACTION_DONE) return false;
            beginConnection(); return true;
        });
        add(body, addressInput, 17, dp(59));
        // Initial focus goes to the body instead of the field.
        body.setFocusableInTouchMode(true); body.requestFocus();
        panelNote("Где взять адрес?", "На ТВ откройте «Сеть и Интернет», выберите текущее подключение и посмотрите IP. На Салют ТВ также проверьте «Об устройстве» → «Статус системы».");
        statusLine();
        action(busy ? "Подключаемся…" : "Подключить телевизор", true, this::beginConnection);
        action("Установить через файл", false, this::showFile);
    }

    private void confirmInstall() {
        heading("Телевизор подключён", "Проверьте устройство перед отправкой APK.");
        // tv is set only after a successful connect; the plain label covers a null tv.
        panelNote(tv == null ? "Android TV" : tv.model, "Адрес " + address + "\nФайл " + SetupApkProvider.fileName(this));
        statusLine();
        action(busy ? "Устанавливаем…" : "Установить «Тихий экран»", true, this::install);
        action("Установить через файл", false, this::showFile);
    }

    private void homeInstructions() {
        heading("Настройте кнопку Home", "Теперь завершите настройку на телевизоре.");
        detail("1", "Откройте «Тихий экран»", "Найдите приложение в списке на ТВ или запустите его кнопкой ниже.");
        detail("2", "Выберите главный экран", "В «Тихом экране» откройте «Настройки» → «Выбрать главный экран». Выберите его в меню Android и подтвердите выбор.");
        detail("3", "Проверьте пульт", "Откройте другое приложение и нажмите Home. На прошивках без системного выбора «Тихий экран» доступен из списка приложений.");
        statusLine();
        // The open-on-TV action is offered only while the session is still open; once openOnTv has
        // run it disconnects, and the Finish button then becomes the primary one.
        if (transport != null) {
            action(busy ? "Открываем…" : "Открыть на ТВ", true, this::openOnTv);
        }
        action("Завершить", transport == null, () -> { disconnect(); show(Step.DEVICE); });
    }

    private void showFile() {
        // The current step is recorded before disconnecting, so back from FILE knows where to
        // return.
        rememberAddress(); returnFromFile = step; disconnect(); show(Step.FILE);
    }

    private void fileTransfer() {
        heading("Установка через файл", "Сохраните этот же APK и передайте его на телевизор.");
        detail("1", "Сохраните APK на телефоне", "Кнопка ниже предложит выбрать папку, например «Загрузки».");
        detail("2", "Перенесите файл на ТВ", "Через Send Files to TV выберите Receive на телевизоре и Send на телефоне. Также можно воспользоваться USB-накопителем.");
        detail("3", "Установите APK на телевизоре", "Откройте файл в менеджере файлов ТВ и подтвердите установку. Затем откройте «Тихий экран» из списка приложений.");
        statusLine();
        action(busy ? "Сохраняем…" : "Сохранить APK", true, this::pickExport);
        action("Поделиться APK", false, this::shareApk);
        action("Настроить кнопку Home", false, () -> show(Step.HOME));
    }

    private void beginConnection() {
        // The busy guard stops a second tap or Done press from starting a parallel connection.
        if (busy) return;
        rememberAddress();
        InetAddress remote;
        // An invalid address stops here, before any network work, with the exception's message
        // shown on the field.
        try { remote = TvSetupTransport.localAddress(address); }
        catch (IOException e) { if (addressInput != null) { addressInput.setError(e.getMessage()); addressInput.requestFocus(); } return; }
        InputMethodManager keyboard = getSystemService(InputMethodManager.class);
        if (keyboard != null && addressInput != null) keyboard.hideSoftInputFromWindow(addressInput.getWindowToken(), 0);
        // The address is saved only after it has passed validation.
        getPreferences(MODE_PRIVATE).edit().putString("tv-address", address).apply();
        // The new transport becomes current at once; the local copy lets the worker task and its
        // callbacks check later that they still belong to the current attempt.
        TvSetupTransport active = transport = new TvSetupTransport();
        begin("Проверяем подключение…");
        worker.execute(() -> {
            try {
                // The callback runs on the worker thread while the TV waits for the user to accept
                // the debugging request; update() moves its text onto the UI thread.
                TvSetupTransport.Tv selected = active.connect(remote, identity(getNoBackupFilesDir()),
                        () -> update(active, "Подтвердите запрос на отладку пультом телевизора."));
                runOnUiThread(() -> { if (!isCurrent(active)) return; tv = selected; busy = false; show(Step.INSTALL); });
            } catch (SocketTimeoutException e) { failed(active, "ТВ не ответил. Проверьте общую сеть, IP и сетевую отладку."); }
            catch (ConnectException e) { failed(active, "ТВ не принимает сетевую отладку. Проверьте настройки или выберите перенос файла."); }
            catch (IOException e) { String text = e.getMessage(); failed(active, text == null ? "Не удалось подключиться к ТВ." : text); }
            catch (Exception e) { failed(active, "Не удалось подготовить авторизацию ADB на телефоне."); }
        });
    }

    /**
     * Static and synchronized so that two connections can never generate and write the key files
     * at the same time.
     */
    private static synchronized AdbCrypto identity(File directory) throws Exception {
        File privateKey = new File(directory, "tv-adb.key"), publicKey = new File(directory, "tv-adb.pub");
        AdbBase64 encoder = key -> Base64.encodeToString(key, Base64.NO_WRAP);
        // The key pair is loaded only when both files exist; if either is missing, a new pair is
        // generated and both files are overwritten.
        if (privateKey.isFile() && publicKey.isFile()) return AdbCrypto.loadAdbKeyPair(encoder, privateKey, publicKey);
        AdbCrypto created = AdbCrypto.generateAdbKeyPair(encoder); created.saveAdbKeyPair(privateKey, publicKey); return created;
    }

    private void install() {
        if (busy || transport == null) return;
        // The APK is looked up on the UI thread so that a missing file is reported at once,
        // without entering the busy state.
        File apk; try { apk = SetupApkProvider.installedApk(this); } catch (IOException e) { showError(e.getMessage()); return; }
        TvSetupTransport active = transport; begin("Передаём APK на телевизор…");
        worker.execute(() -> {
            try {
                // A progress value of 100 means the upload is done and the TV is still checking
                // the package, so a different message is shown until install returns.
                active.install(apk, progress -> update(active, progress == 100 ? "Телевизор проверяет APK…" : "Передаём APK · " + progress + "%"));
                // setStatus comes after show, because show clears the message and render creates
                // the status view it writes to.
                runOnUiThread(() -> { if (!isCurrent(active)) return; busy = false; show(Step.HOME); setStatus("«Тихий экран» установлен.", false); });
            } catch (SocketTimeoutException e) { failed(active, "Телевизор не подтвердил установку вовремя. Проверьте список приложений на ТВ."); }
            catch (IOException e) { String text = e.getMessage(); failed(active, text == null ? "Установка не подтверждена." : text); }
        });
    }

    private void openOnTv() {
        if (busy || transport == null) return;
        TvSetupTransport active = transport; begin("Открываем «Тихий экран» на телевизоре…");
        worker.execute(() -> {
            boolean opened = false;
            // An IOException is treated like the launcher not opening, and the user is told to
            // open it from the TV's app list.
            try { opened = active.openLauncher(); } catch (IOException ignored) {}
            boolean launched = opened;
            // The session is closed whatever the outcome, so afterwards the HOME screen offers
            // only the Finish button.
            runOnUiThread(() -> { if (!isCurrent(active)) return; disconnect(); message = ""; error = ""; render(); setStatus(launched ? "Лаунчер открыт. Выберите главный экран в его настройках." : "Откройте «Тихий экран» из списка приложений телевизора.", !launched); });
        });
    }

    /**
     * Rendering in the busy state disables every button and the address field until the task's
     * result resets busy.
     */
    private void begin(String text) { busy = true; error = ""; message = text; render(); }
    private void update(TvSetupTransport active, String text) { runOnUiThread(() -> { if (isCurrent(active)) setStatus(text, false); }); }
    /**
     * A result counts only if the activity is still alive and its transport has not been replaced
     * or cleared by disconnect.
     */
    private boolean isCurrent(TvSetupTransport active) { return !isFinishing() && !isDestroyed() && transport == active; }
    private void failed(TvSetupTransport active, String text) {
        // A failed connection or install goes back to CONNECT, so the user can retry from the
        // address screen with the error shown.
        runOnUiThread(() -> { if (!isCurrent(active)) return; disconnect(); if (step == Step.INSTALL) step = Step.CONNECT; message = ""; error = text; render(); });
    }

    private void disconnect() {
        // The field is cleared before close() is called, so any callback arriving during or after
        // the close already sees its transport as stale.
        TvSetupTransport active = transport; transport = null; busy = false;
        if (active != null) try { active.close(); } catch (IOException ignored) {}
    }

    /**
     * This does nothing on screens without the address field, keeping the last known value.
     */
    private void rememberAddress() { if (addressInput != null) address = addressInput.getText().toString().trim(); }

    private void pickExport() {
        try {
            // The APK is looked up first so a missing file shows an error instead of opening the
            // document picker.
            SetupApkProvider.installedApk(this);
            startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                    .setType(SetupApkProvider.APK_MIME).putExtra(Intent.EXTRA_TITLE, SetupApkProvider.fileName(this)), EXPORT_APK);
        } catch (IOException e) { showError(e.getMessage()); }
        catch (ActivityNotFoundException e) { shareApk(); }
    }

    private void shareApk() {
        try {
            SetupApkProvider.installedApk(this); Uri uri = SetupApkProvider.uri(this);
            // FLAG_GRANT_READ_URI_PERMISSION together with ClipData gives the chosen receiving app
            // read access to the content URI.
            Intent share = new Intent(Intent.ACTION_SEND).setType(SetupApkProvider.APK_MIME).putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            share.setClipData(ClipData.newRawUri("APK «Тихий экран»", uri));
            startActivity(Intent.createChooser(share, "Поделиться APK"));
        } catch (IOException e) { showError(e.getMessage()); }
        catch (ActivityNotFoundException e) { showError("Телефон не нашёл приложение для передачи файла."); }
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Picker results that were cancelled, have no target, or carry a different request code
        // are ignored.
        if (request != EXPORT_APK || result != RESULT_OK || data == null || data.getData() == null) return;
        // saveId ties this save to the current exportRequest; leaving FILE or starting another
        // save changes the counter, which invalidates this one.
        Uri destination = data.getData(); int saveId = ++exportRequest; begin("Сохраняем APK…");
        worker.execute(() -> {
            String errorText = "";
            try { try (FileInputStream in = new FileInputStream(SetupApkProvider.installedApk(this));
                    OutputStream out = getContentResolver().openOutputStream(destination)) {
                if (out == null) throw new IOException("Папка недоступна.");
                // The file is copied in 16 KiB chunks until read() returns -1; a null stream from
                // the resolver is reported like any other write failure.
                byte[] buffer = new byte[16 * 1024]; for (int count; (count = in.read(buffer)) != -1;) out.write(buffer, 0, count);
            } } catch (IOException | SecurityException e) { errorText = "Не удалось сохранить APK. Выберите другую папку."; }
            String finalError = errorText;
            // The result is dropped if the user has left FILE or a newer save has started;
            // otherwise busy is cleared and either a success message or the error is shown.
            runOnUiThread(() -> { if (isFinishing() || isDestroyed() || step != Step.FILE || saveId != exportRequest) return; busy = false; message = finalError.isEmpty() ? "APK сохранён. Теперь передайте его на ТВ." : ""; error = finalError; render(); });
        });
    }

    /**
     * The toast tells the user to open the page in a browser when no app can handle the link.
     */
    private void openLink(String url) { try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); } catch (ActivityNotFoundException e) { Toast.makeText(this, "Откройте developers.sber.ru/studio в браузере.", Toast.LENGTH_LONG).show(); } }

    private void heading(String title, String subtitle) {
        // For example, PREPARE has ordinal 2 and is labelled step 3 of 6; HOME is fixed at 6.
        int number = step == Step.HOME ? 6 : step.ordinal() + 1;
        // FILE has no step label, so its title gets a larger top margin to take the label's place.
        if (step != Step.FILE) add(body, text("Шаг " + number + " из 6", 13, MINT, MEDIUM), 24, WRAP_CONTENT);
        TextView titleView = text(title, 32, INK, Typeface.create("sans-serif-light", Typeface.NORMAL));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) titleView.setAccessibilityHeading(true);
        add(body, titleView, step == Step.FILE ? 23 : 8, WRAP_CONTENT);
        add(body, text(subtitle, 16, SECONDARY, Typeface.DEFAULT), 8, WRAP_CONTENT);
    }

    private void choice(String title, String subtitle, Runnable action) {
        LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(dp(16), dp(13), dp(14), dp(13)); row.setBackground(buttonBackground(false));
        LinearLayout copy = vertical(); copy.addView(text(title, 20, INK, MEDIUM)); add(copy, text(subtitle, 14, SECONDARY, Typeface.DEFAULT), 4, WRAP_CONTENT);
        row.addView(copy, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        TextView arrow = text("›", 30, MINT, Typeface.DEFAULT); arrow.setGravity(Gravity.CENTER); row.addView(arrow, new LinearLayout.LayoutParams(dp(24), WRAP_CONTENT));
        arrow.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // Screen readers announce the whole row once, from its combined description, while the
        // inner texts and the arrow are hidden from them.
        row.setContentDescription(title + ". " + subtitle); copy.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        row.setFocusable(true); row.setOnClickListener(view -> action.run());
        add(body, row, 11, WRAP_CONTENT);
    }

    private void detail(String number, String title, String subtitle) {
        LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.TOP); row.setPadding(dp(13), dp(13), dp(14), dp(13)); row.setBackground(shape(PANEL, BORDER, 17));
        TextView badge = text(number, 15, MINT, MEDIUM); badge.setGravity(Gravity.CENTER); badge.setBackground(shape(0xFF234654, 0xFF42727C, 10));
        // The badge number is hidden from accessibility, so only the title and text are read out.
        badge.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        row.addView(badge, new LinearLayout.LayoutParams(dp(31), dp(31)));
        LinearLayout copy = vertical(); LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1); params.leftMargin = dp(11); row.addView(copy, params);
        copy.addView(text(title, 17, INK, MEDIUM)); add(copy, text(subtitle, 15, SECONDARY, Typeface.DEFAULT), 4, WRAP_CONTENT);
        add(body, row, 10, WRAP_CONTENT);
    }

    private void panelNote(String title, String subtitle) {
        LinearLayout panel = vertical(); panel.setPadding(dp(14), dp(12), dp(14), dp(13)); panel.setBackground(shape(0xFF172C3C, BORDER, 16));
        panel.addView(text(title, 16, MINT, MEDIUM)); add(panel, text(subtitle, 15, SECONDARY, Typeface.DEFAULT), 5, WRAP_CONTENT);
        add(body, panel, 13, WRAP_CONTENT);
    }

    private void action(String label, boolean primary, Runnable action) {
        TextView button = text(label, 16, primary ? 0xFF0D272A : INK, MEDIUM); button.setGravity(Gravity.CENTER);
        button.setPadding(dp(9), dp(6), dp(9), dp(6)); button.setMinHeight(dp(51)); button.setBackground(buttonBackground(primary)); button.setFocusable(true);
        // While busy, every action is disabled and dimmed; render() rebuilds the buttons when busy
        // changes.
        button.setEnabled(!busy); button.setAlpha(busy ? 0.62f : 1); button.setOnClickListener(view -> action.run());
        add(body, button, 10, WRAP_CONTENT);
    }

    private void statusLine() {
        status = text("", 15, MINT, MEDIUM);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        // When both are set, the error wins and is drawn in the error colour.
        add(body, status, 12, WRAP_CONTENT); setStatus(error.isEmpty() ? message : error, !error.isEmpty());
    }

    private void showError(String text) { setStatus(text, true); }
    private void setStatus(String text, boolean isError) {
        // Empty text hides the status line entirely, so it takes up no space.
        if (status == null) return; status.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE); status.setTextColor(isError ? 0xFFFFC9B9 : MINT); status.setText(text);
    }

    private GradientDrawable shape(int fill, int stroke, int radiusDp) {
        // The stroke is kept at least one pixel wide even on low-density screens where 1 dp would
        // round to zero.
        GradientDrawable drawable = new GradientDrawable(); drawable.setColor(fill); drawable.setCornerRadius(dp(radiusDp)); drawable.setStroke(Math.max(1, dp(1)), stroke); return drawable;
    }

    private StateListDrawable buttonBackground(boolean primary) {
        StateListDrawable states = new StateListDrawable();
        // StateListDrawable uses the first state that matches, so pressed must come before
        // focused, and the empty default state must come last.
        states.addState(new int[] { android.R.attr.state_pressed }, shape(primary ? 0xFF8AD1C8 : 0xFF234556, MINT, 15));
        states.addState(new int[] { android.R.attr.state_focused }, shape(primary ? 0xFFCDFDF3 : 0xFF234556, MINT, 15));
        states.addState(new int[0], shape(primary ? MINT : PANEL, primary ? MINT : BORDER, 15)); return states;
    }

    private TextView text(String value, int size, int color, Typeface typeface) {
        TextView view = new TextView(this); view.setText(value); view.setTextSize(size); view.setTextColor(color); view.setTypeface(typeface); view.setIncludeFontPadding(false);
        view.setLineSpacing(dp(2), 1); return view;
    }
    private LinearLayout vertical() { LinearLayout layout = new LinearLayout(this); layout.setOrientation(LinearLayout.VERTICAL); return layout; }
    private void add(LinearLayout parent, View child, int topDp, int height) {
        // Every child fills the parent's width; only the top margin and height vary.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, height); params.topMargin = dp(topDp); parent.addView(child, params);
    }
    /**
     * Converts dp to pixels and rounds: at density 2.0, dp(22) gives 44 px, and dp(17.5) gives 35.
     */
    private int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }
}
