/*
 * The launcher activity. Builds the start screen and the viewer in code with TabletUi, pairs with a
 * PC by link or reconnects to the saved one over TLS pinned to the PC's fingerprint, shows the PC's
 * frames, sends touches back, and fetches and installs an update that the PC offers. The wire
 * format is described in the README. Connection results arrive from a reader thread and are applied
 * on the main thread only while their socket is still the current one.
 */
package com.seltelor.tabletbridge;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ProtocolException;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Holds one connection at a time in socket, and each reader thread posts its results through post.
 * post drops those results once their socket is no longer the current one, so drop() or a new
 * start silences every older thread without joining it.
 */
public final class MainActivity extends Activity {
    /**
     * Port that run() dials for every connection and that saved() writes into the link it
     * rebuilds.
     */
    static final int PORT = 17891;
    /**
     * The activity between onResume and onPause, read through currentActivity(). onPause clears it
     * only if it still points here, so an older activity's pause cannot undo a newer one's resume.
     */
    private static MainActivity current;

    /**
     * One per activity instance. Its begin, enter, resume, background, end and ended calls decide
     * whether a connection may start and whether a failure is still shown.
     */
    private final SessionPolicy policy = new SessionPolicy();
    /**
     * A single thread runs writes in the order they are submitted, so TOUCH and GET_UPDATE
     * messages never interleave on the stream and network writes stay off the main thread. The
     * connection thread writes HELLO and VERIFY before output is published, so those cannot
     * overlap these.
     */
    private final ExecutorService sender = Executors.newSingleThreadExecutor();
    private View startScreen;
    private TextView savedName;
    private TextView status;
    private FrameLayout stage;
    private ImageView image;
    private View menu;
    private CheckBox keepAspect;

    // Main thread only.
    private SSLSocket socket;
    /**
     * Set only by accepted(), so non-null means paired. onStop and failed() read it as the
     * connected flag, and send() does nothing while it is null.
     */
    private DataOutputStream output;
    /**
     * The last decoded frame, which touch() needs for the picture's pixel size; while it is null
     * no touch is forwarded.
     */
    private Bitmap frame;
    /**
     * offer() records these just before sending GET_UPDATE, and install() compares the file that
     * arrives against them.
     */
    private long offerVersion;
    private long offerSize;
    private String offerSha;

    static MainActivity currentActivity() {
        return current;
    }

    /**
     * Called from outside the activity (AppTest shows UpdateReceiver doing so) to start the
     * installer's confirmation from the activity that is showing.
     */
    void confirmUpdate(Intent confirmation) {
        startActivity(confirmation);
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        buildStart();
        buildViewer();
        FrameLayout root = new FrameLayout(this);
        root.addView(startScreen);
        root.addView(stage);
        show(startScreen);
        setContentView(root);
        // Runs after both screens exist, because start() and notice() write to status and switch
        // screens.
        handle(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent() in step with the intent just handled.
        setIntent(intent);
        handle(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        SharedPreferences updates = SelfUpdate.preferences(this);
        String result = updates.getString("result", null);
        // An update's result is shown once and then removed, so the next launch shows an empty
        // status.
        if (result != null) {
            notice(result);
            updates.edit().remove("result").apply();
        }
        ConnectionTarget saved = saved();
        // Reconnects to the saved PC when the policy allows it, for example after onStop recorded
        // that a session was live. start() still asks the policy again through begin(false).
        if (policy.resume() && saved != null) start(saved, false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        current = this;
    }

    @Override
    protected void onPause() {
        // Clears the slot only if no other activity has taken it since.
        if (current == this) current = null;
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Reads output before drop() clears it, so the policy learns whether a session was live
        // when the activity left the screen.
        policy.background(output != null);
        drop();
        super.onStop();
    }

    private void buildStart() {
        TabletUi.MaxColumn column = new TabletUi.MaxColumn(this);
        View illustration = new TabletUi.Illustration(this);
        illustration.setMinimumHeight(TabletUi.dp(this, 220));
        TabletUi.add(column, illustration, 0);
        TabletUi.add(column, TabletUi.text(this, "TabletBridge", 30, TabletUi.INK, true), 24);
        savedName = TabletUi.text(this, "", 18, TabletUi.INK, false);
        savedName.setId(R.id.saved_pc_name);
        TabletUi.add(column, savedName, 12);
        status = TabletUi.text(this, "", 15, TabletUi.MUTED, false);
        status.setId(R.id.connection_status);
        TabletUi.add(column, status, 8);
        Button connect = TabletUi.button(this, "저장된 PC에 연결", true, this::connectSaved);
        connect.setId(R.id.connect_pc);
        TabletUi.add(column, connect, 24);
        ScrollView root = new ScrollView(this);
        root.setBackgroundColor(TabletUi.BG);
        int padding = TabletUi.dp(this, 24);
        root.setPadding(padding, padding, padding, padding);
        root.addView(column, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));
        startScreen = root;
        // Needs savedName, so it runs only after that view is built.
        showSavedName();
    }

    private void buildViewer() {
        stage = new FrameLayout(this);
        stage.setId(R.id.viewer_stage);
        stage.setBackgroundColor(0xff000000);
        // touch() returns true for every event, which keeps the stage receiving the MOVE and UP
        // events that follow a DOWN.
        stage.setOnTouchListener((view, event) -> touch(event));
        image = new ImageView(this);
        image.setId(R.id.viewer_image);
        // Matches keepAspect's initial checked state. ViewerGeometry.normalize is given the same
        // box's state, so touches map the way the picture is drawn.
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        stage.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        int margin = TabletUi.dp(this, 16);
        // The lambda reads menu at click time, after buildViewer has assigned it further down.
        Button menuButton = TabletUi.button(this, "메뉴", false, () -> menu.setVisibility(
                menu.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE));
        menuButton.setId(R.id.viewer_menu_button);
        FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END);
        buttonParams.setMargins(margin, margin, margin, margin);
        stage.addView(menuButton, buttonParams);
        keepAspect = new CheckBox(this);
        keepAspect.setId(R.id.keep_aspect);
        keepAspect.setText("화면 비율 유지");
        keepAspect.setTextColor(TabletUi.INK);
        keepAspect.setChecked(true);
        keepAspect.setOnCheckedChangeListener((box, checked) -> image.setScaleType(
                checked ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.FIT_XY));
        Button exit = TabletUi.button(this, "앱 종료", true, this::exit);
        exit.setId(R.id.exit_app);
        LinearLayout items = TabletUi.column(this);
        items.setPadding(margin, margin, margin, margin);
        items.setBackground(TabletUi.shape(this, 0xffffffff, 18, TabletUi.LINE));
        TabletUi.add(items, keepAspect, 0);
        TabletUi.add(items, exit, 12);
        TabletUi.MenuScroll scroll = new TabletUi.MenuScroll(this);
        scroll.setId(R.id.viewer_menu);
        scroll.addView(items);
        scroll.setVisibility(View.GONE);
        menu = scroll;
        FrameLayout.LayoutParams menuParams = new FrameLayout.LayoutParams(
                TabletUi.dp(this, 280), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END);
        menuParams.setMargins(margin, TabletUi.dp(this, 88), margin, margin);
        stage.addView(menu, menuParams);
    }

    /** Shows either the start screen or the viewer; both stay in the window. */
    private void show(View screen) {
        startScreen.setVisibility(screen == startScreen ? View.VISIBLE : View.GONE);
        stage.setVisibility(screen == stage ? View.VISIBLE : View.GONE);
    }

    private void showSavedName() {
        // Only accepted() writes these keys, so a name appears only after a pairing has succeeded.
        String name = getSharedPreferences("pc", MODE_PRIVATE).getString("name", null);
        savedName.setText(name != null ? "저장된 PC: " + name : "저장된 PC가 없습니다.");
    }

    private void notice(String message) {
        status.setText(message);
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    private void handle(Intent intent) {
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            ConnectionTarget target = ConnectionTarget.parse(intent.getDataString());
            // A null from parse means the link is refused: nothing is saved and no socket is made.
            if (target != null) start(target, true);
            else notice("연결 링크가 올바르지 않습니다. PC에 표시된 QR 코드를 다시 스캔하세요.");
        } else if (Intent.ACTION_MAIN.equals(intent.getAction())) {
            policy.userLaunch();
            ConnectionTarget saved = saved();
            // The socket == null check stops a launcher intent that arrives during a connection
            // from replacing it.
            if (saved != null && socket == null && policy.enter()) start(saved, false);
        }
    }

    /** The saved PC, rebuilt through ConnectionTarget.parse; null when none is saved. */
    private ConnectionTarget saved() {
        SharedPreferences pc = getSharedPreferences("pc", MODE_PRIVATE);
        // Missing keys become empty parameters. AppTest shows that with nothing saved, parse
        // returns null, which callers read as no saved PC.
        return ConnectionTarget.parse("tabletbridge://connect?port=" + PORT
                + "&address=" + pc.getString("address", "")
                + "&id=" + pc.getString("id", "")
                + "&fingerprint=" + pc.getString("fingerprint", ""));
    }

    private void connectSaved() {
        ConnectionTarget saved = saved();
        if (saved != null) start(saved, true);
        else status.setText("저장된 PC가 없습니다. PC에 표시된 연결 링크를 여세요.");
    }

    private void start(ConnectionTarget target, boolean userRequest) {
        // drop() first closes any older socket and nulls it, so that thread's pending and later
        // posts fail the identity check in post.
        if (!policy.begin(userRequest)) return;
        drop();
        show(startScreen);
        status.setText("PC에 연결하는 중…");
        try {
            // A fresh context for each connection: a resumed TLS session would skip the pin check.
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[] { pin(target.fingerprint) }, null);
            // Created unconnected; run() connects it on the connection thread, because Android
            // does not allow network calls to block the main thread.
            SSLSocket created = (SSLSocket) context.getSocketFactory().createSocket();
            // Assigned before the thread starts, so the thread's very first post already finds its
            // socket current.
            socket = created;
            new Thread(() -> run(created, target), "connection").start();
        } catch (Exception error) {
            status.setText("PC에 연결하지 못했습니다.");
        }
    }

    private static X509TrustManager pin(String fingerprint) {
        return new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String type) throws CertificateException {
                throw new CertificateException("No client certificates");
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String type) throws CertificateException {
                // Only the leaf certificate counts. Its hash, in fingerprint()'s upper-case hex,
                // is compared case-sensitively, so target.fingerprint must arrive in that same
                // form. Any mismatch fails the handshake, which failed() reports as a connection
                // failure, as PcTest checks.
                if (chain == null || chain.length == 0 || !fingerprint.equals(fingerprint(chain[0]))) {
                    throw new CertificateException("Certificate does not match the pinned fingerprint");
                }
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
    }

    private static String fingerprint(Certificate certificate) throws CertificateException {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded());
            // Locale.US keeps the upper-casing independent of the device's language.
            return UpdatePolicy.hex(digest).toUpperCase(Locale.US);
        } catch (java.security.NoSuchAlgorithmException error) {
            throw new CertificateException(error);
        }
    }

    /** The connection thread: handshake, then every message that the PC sends. */
    private void run(SSLSocket socket, ConnectionTarget target) {
        try {
            // Dials the target's address on PORT with a 10-second connect timeout.
            socket.connect(new InetSocketAddress(target.address, PORT), 10000);
            socket.startHandshake();
            // Hashes again the leaf certificate that passed the pin check, for the identity check
            // after ACCEPT.
            String presented = fingerprint(socket.getSession().getPeerCertificates()[0]);
            DataInputStream input = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            DataOutputStream output = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            write(output, "HELLO", target.id);
            expect(input, "NONCE");
            // The code is derived from the pinned fingerprint and the PC's nonce. The user
            // compares it with the code shown on the PC before VERIFY is sent.
            String code = ConnectionTarget.verification(target.fingerprint, input.readUTF());
            post(socket, () -> status.setText("확인 코드: " + code + "\nPC에 표시된 코드와 같은지 확인하세요."));
            write(output, "VERIFY", code);
            expect(input, "ACCEPT");
            String id = input.readUTF();
            String name = input.readUTF();
            // ACCEPT carries the PC's id and name. matchesSaved gets that id and the presented
            // fingerprint along with the target's values, and a false result ends the connection
            // with a message that failed() shows as it stands.
            if (!ConnectionTarget.matchesSaved(id, presented, target.id, target.fingerprint, target.address)) {
                throw new ProtocolException("응답한 PC가 저장된 PC와 다릅니다.");
            }
            // Publishes output and saves the PC only at this point, so a link that fails earlier
            // leaves the preferences untouched.
            post(socket, () -> accepted(output, target, name));
            // The loop ends only by an exception. A socket closed by drop() makes the blocking
            // read throw, and since drop() has already nulled socket, the resulting failure post
            // is ignored.
            while (true) {
                String kind = input.readUTF();
                if ("FRAME".equals(kind)) {
                    // Each frame is a length-prefixed image; a negative length throws and ends the
                    // connection.
                    byte[] data = new byte[input.readInt()];
                    input.readFully(data);
                    // Bytes that do not decode are skipped, and the previous frame stays on
                    // screen.
                    Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                    if (bitmap != null) post(socket, () -> {
                        frame = bitmap;
                        image.setImageBitmap(bitmap);
                    });
                } else if ("OFFER".equals(kind)) {
                    long version = input.readLong();
                    long size = input.readLong();
                    String sha256 = input.readUTF();
                    String packageName = input.readUTF();
                    post(socket, () -> offer(version, size, sha256, packageName));
                } else if ("APK".equals(kind)) {
                    File file = UpdateProvider.apkFile(this);
                    // Runs on this thread so that a large file never blocks the UI; install() then
                    // checks it on the main thread.
                    String sha256 = receive(input, file);
                    post(socket, () -> install(file, sha256));
                } else {
                    // Any unknown kind ends the connection, since no length is known to skip past
                    // it.
                    throw new ProtocolException("PC의 응답이 올바르지 않습니다.");
                }
            }
        } catch (Exception error) {
            // Covers every failure, from a refused handshake to the end of the stream.
            post(socket, () -> failed(error));
        }
    }

    private static void expect(DataInputStream input, String kind) throws IOException {
        String actual = input.readUTF();
        // A REFUSE is followed by the PC's reason, which becomes the message shown to the user.
        if ("REFUSE".equals(actual)) throw new ProtocolException("PC가 연결을 거부했습니다: " + input.readUTF());
        if (!kind.equals(actual)) throw new ProtocolException("PC의 응답이 올바르지 않습니다.");
    }

    /** Writes one message: its kind, then each value as a string, an int or a double. */
    private static void write(DataOutputStream output, String kind, Object... values) throws IOException {
        output.writeUTF(kind);
        for (Object value : values) {
            if (value instanceof String) output.writeUTF((String) value);
            else if (value instanceof Integer) output.writeInt((Integer) value);
            else output.writeDouble((Double) value);
        }
        // Flushes each message because the stream is buffered; without the flush, a touch could
        // sit unsent.
        output.flush();
    }

    private void send(String kind, Object... values) {
        // Captures the stream at call time, so a task queued before a reconnect writes to the old
        // stream, not the new one.
        DataOutputStream target = output;
        if (target == null) return;
        sender.execute(() -> {
            try {
                write(target, kind, values);
            } catch (IOException ignored) {
                // The reader thread sees the same failure and reports it.
            }
        });
    }

    private void post(SSLSocket from, Runnable action) {
        runOnUiThread(() -> {
            // Identity check on the main thread: results from a socket that drop() or start() has
            // replaced are discarded.
            if (from == socket) action.run();
        });
    }

    private void accepted(DataOutputStream output, ConnectionTarget target, String name) {
        this.output = output;
        getSharedPreferences("pc", MODE_PRIVATE).edit()
                .putString("id", target.id)
                .putString("fingerprint", target.fingerprint)
                .putString("address", target.address)
                .putString("name", name)
                .apply();
        showSavedName();
        // Hides the menu in case an earlier session left it open.
        menu.setVisibility(View.GONE);
        show(stage);
    }

    private void failed(Exception error) {
        // Read before drop() clears output, so the message can tell a lost session from a failed
        // attempt.
        boolean wasConnected = output != null;
        drop();
        // When policy.ended() is true, the screen is left as it is.
        if (policy.ended()) return;
        show(startScreen);
        // For example, a rejected certificate during pairing is not a ProtocolException and output
        // is still null, giving "PC에 연결하지 못했습니다." as PcTest expects. A REFUSE shows the PC's
        // reason instead.
        status.setText(error instanceof ProtocolException ? error.getMessage()
                : wasConnected ? "PC와의 연결이 끊어졌습니다." : "PC에 연결하지 못했습니다.");
    }

    private void drop() {
        if (socket != null) {
            try {
                // Closing makes the reader's blocking read throw, which ends its thread.
                socket.close();
            } catch (IOException ignored) {
                // Closing is best effort; the reader thread ends either way.
            }
        }
        socket = null;
        output = null;
        // Clearing frame stops touch() from sending until a new frame arrives.
        frame = null;
    }

    private boolean touch(MotionEvent event) {
        int action = event.getActionMasked();
        // ACTION_DOWN, ACTION_UP and ACTION_MOVE are 0, 1 and 2, so only these are forwarded.
        // Cancel and pointer events are consumed and dropped.
        if (frame == null || action > MotionEvent.ACTION_MOVE) return true;
        double[] point = ViewerGeometry.normalize(stage.getWidth(), stage.getHeight(),
                frame.getWidth(), frame.getHeight(), keepAspect.isChecked(), event.getX(), event.getY());
        // A null point is not sent, and PcTest expects a move above the letterboxed picture to
        // send nothing. The action goes out as an int and the coordinates as doubles, matching
        // write's branches.
        if (point != null) send("TOUCH", action, point[0], point[1]);
        return true;
    }

    private void exit() {
        // Marks the session ended before dropping it. PcTest shows that after this a stop and
        // start do not reconnect, while the connect button still does.
        policy.end();
        drop();
        finish();
    }

    private void offer(long version, long size, String sha256, String packageName) {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            // getLongVersionCode needs API 28; older devices only have the int versionCode.
            long own = Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
            // An offer that is not newer, or that arrives while an update is already running, is
            // ignored without a message. Any exception here is reported as invalid update
            // information from the PC.
            if (!UpdatePolicy.newer(own, version, size, sha256, packageName) || SelfUpdate.running(this)) return;
        } catch (Exception error) {
            notice("PC가 보낸 업데이트 정보가 올바르지 않습니다.");
            return;
        }
        // Stored before GET_UPDATE so that install() can compare the file with what was offered.
        offerVersion = version;
        offerSize = size;
        offerSha = sha256;
        send("GET_UPDATE");
    }

    /** Streams the APK's bytes into file and returns their SHA-256 in hex. */
    private static String receive(DataInputStream input, File file) throws Exception {
        // An 8-byte length precedes the file's bytes.
        long left = input.readLong();
        file.getParentFile().mkdirs();
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // The digest sees exactly the bytes written, and try-with-resources closes the file before
        // the hash is returned.
        try (OutputStream output = new DigestOutputStream(new FileOutputStream(file), digest)) {
            byte[] buffer = new byte[64 * 1024];
            while (left > 0) {
                // Reads at most the remaining count each time, so the stream stays aligned on the
                // next message. For 150,000 bytes, full reads take 65,536, then 65,536, then
                // 18,928.
                int count = input.read(buffer, 0, (int) Math.min(buffer.length, left));
                if (count < 0) throw new EOFException();
                output.write(buffer, 0, count);
                left -= count;
            }
        }
        return UpdatePolicy.hex(digest.digest());
    }

    private void install(File file, String sha256) {
        // Size and hash must both match the offer, with case ignored in the hex. If no offer was
        // recorded, offerSha is null and equalsIgnoreCase returns false, so the file is deleted.
        if (file.length() != offerSize || !sha256.equalsIgnoreCase(offerSha)) {
            file.delete();
            notice("받은 업데이트 파일이 PC가 알린 파일과 다릅니다.");
            return;
        }
        try {
            SelfUpdate.install(this, file, offerVersion);
        } catch (Exception error) {
            // From API 31 on, only a message is shown. On older versions the error is shown and
            // the APK goes to the system installer through UpdateProvider's content URI with a
            // read grant.
            if (Build.VERSION.SDK_INT >= 31) {
                notice("업데이트를 설치하지 못했습니다.");
                return;
            }
            notice(error.getMessage());
            startActivity(new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(Uri.parse("content://" + getPackageName() + ".updates/apk/TabletBridge.apk"),
                            "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        }
    }
}
