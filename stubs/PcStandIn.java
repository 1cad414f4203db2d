/*
 * Stand-in for the PC side of TabletBridge, whose real program is not in this repository. It plays
 * the protocol for real: its own self-signed certificate (keytool, in DIR) and random id, TLS on
 * ADDRESS:17891, the link printed and written to DIR/link, the handshake (a wrong id or code is
 * refused), the APK offered when one is given, and a "screen" drawn from the last touch, sent at
 * the start and after each touch. Usage: java stubs/PcStandIn.java ADDRESS DIR [APK VERSION_CODE]
 */

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Locale;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PcStandIn {
    static final int PORT = 17891;
    static final String NAME = "Stand-in PC";
    static final int WIDTH = 640;
    static final int HEIGHT = 400;
    static final String[] ACTIONS = { "down", "up", "move" };
    static final char[] PASSWORD = "stand-in".toCharArray();
    static final SecureRandom RANDOM = new SecureRandom();

    static String id;
    static String fingerprint;
    static Path apk;
    static long apkVersion;
    static long apkSize;
    static String apkSha256;

    public static void main(String[] args) throws Exception {
        String address = args[0];
        Path dir = Paths.get(args[1]);
        Path store = dir.resolve("pc.p12");
        Files.deleteIfExists(store);
        Process keytool = new ProcessBuilder("keytool", "-genkeypair", "-keystore", store.toString(),
                "-storetype", "PKCS12", "-storepass", new String(PASSWORD), "-alias", "pc",
                "-keyalg", "EC", "-groupname", "secp256r1", "-validity", "365",
                "-dname", "CN=" + NAME).inheritIO().start();
        if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(store.toFile())) {
            keys.load(input, PASSWORD);
        }
        fingerprint = hex(sha256(keys.getCertificate("pc").getEncoded()));
        byte[] idBytes = new byte[16];
        RANDOM.nextBytes(idBytes);
        id = hex(idBytes).toLowerCase(Locale.US);
        if (args.length > 3) {
            apk = Paths.get(args[2]);
            apkVersion = Long.parseLong(args[3]);
            byte[] data = Files.readAllBytes(apk);
            apkSize = data.length;
            apkSha256 = hex(sha256(data)).toLowerCase(Locale.US);
            System.out.println("offering " + apk + " as version " + apkVersion + ", sha256 " + apkSha256);
        }

        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        ServerSocket server = context.getServerSocketFactory()
                .createServerSocket(PORT, 50, InetAddress.getByName(address));
        String link = "tabletbridge://connect?port=" + PORT + "&address=" + address
                + "&id=" + id + "&fingerprint=" + fingerprint;
        System.out.println("name: " + NAME);
        System.out.println("link: " + link);
        Path written = dir.resolve("link.new");
        Files.write(written, link.getBytes(StandardCharsets.UTF_8));
        Files.move(written, dir.resolve("link"), StandardCopyOption.REPLACE_EXISTING);
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> serve(socket)).start();
        }
    }

    static void serve(Socket socket) {
        try (Socket connection = socket) {
            DataInputStream input = new DataInputStream(new BufferedInputStream(connection.getInputStream()));
            DataOutputStream output = new DataOutputStream(new BufferedOutputStream(connection.getOutputStream()));
            expect(input, "HELLO");
            if (!id.equalsIgnoreCase(input.readUTF())) {
                refuse(output, "연결 ID가 다릅니다.");
                return;
            }
            byte[] nonceBytes = new byte[16];
            RANDOM.nextBytes(nonceBytes);
            String nonce = hex(nonceBytes);
            output.writeUTF("NONCE");
            output.writeUTF(nonce);
            output.flush();
            String code = hex(sha256((fingerprint + "\n" + nonce).getBytes(StandardCharsets.UTF_8))).substring(0, 12);
            System.out.println("verification code: " + code);
            expect(input, "VERIFY");
            if (!code.equals(input.readUTF())) {
                refuse(output, "확인 코드가 다릅니다.");
                return;
            }
            output.writeUTF("ACCEPT");
            output.writeUTF(id);
            output.writeUTF(NAME);
            System.out.println("accepted");
            if (apk != null) {
                output.writeUTF("OFFER");
                output.writeLong(apkVersion);
                output.writeLong(apkSize);
                output.writeUTF(apkSha256);
                output.writeUTF("com.seltelor.tabletbridge");
            }
            sendFrame(output, -1, -1);
            while (true) {
                String kind = input.readUTF();
                if ("TOUCH".equals(kind)) {
                    String action = ACTIONS[input.readInt()];
                    double x = input.readDouble();
                    double y = input.readDouble();
                    System.out.printf(Locale.US, "touch %s %.4f %.4f pixel %d,%d%n",
                            action, x, y, Math.round(x * WIDTH), Math.round(y * HEIGHT));
                    sendFrame(output, x, y);
                } else if ("GET_UPDATE".equals(kind) && apk != null) {
                    // Read again on each request: the bytes served are those in the file now.
                    byte[] data = Files.readAllBytes(apk);
                    output.writeUTF("APK");
                    output.writeLong(data.length);
                    output.write(data);
                    output.flush();
                    System.out.println("served update, " + data.length + " bytes");
                } else {
                    throw new IOException("unexpected message " + kind);
                }
            }
        } catch (IOException error) {
            System.out.println("connection closed: " + error);
        }
    }

    static void expect(DataInputStream input, String kind) throws IOException {
        String actual = input.readUTF();
        if (!kind.equals(actual)) throw new IOException("expected " + kind + ", got " + actual);
    }

    static void refuse(DataOutputStream output, String reason) throws IOException {
        output.writeUTF("REFUSE");
        output.writeUTF(reason);
        output.flush();
        System.out.println("refused: " + reason);
    }

    /** The screen: the PC's name, and a mark with its coordinates where the last touch landed. */
    static void sendFrame(DataOutputStream output, double x, double y) throws IOException {
        BufferedImage screen = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = screen.createGraphics();
        graphics.setColor(new Color(0x182c39));
        graphics.fillRect(0, 0, WIDTH, HEIGHT);
        graphics.setColor(Color.WHITE);
        graphics.drawString(NAME, 16, 24);
        if (x >= 0) {
            int px = (int) Math.round(x * WIDTH);
            int py = (int) Math.round(y * HEIGHT);
            graphics.setColor(new Color(0x5ee0c3));
            graphics.setStroke(new BasicStroke(4));
            graphics.drawOval(px - 20, py - 20, 40, 40);
            graphics.fillOval(px - 5, py - 5, 10, 10);
            graphics.drawString(String.format(Locale.US, "%.3f, %.3f", x, y), px + 26, py + 5);
        }
        graphics.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(screen, "png", png);
        output.writeUTF("FRAME");
        output.writeInt(png.size());
        png.writeTo(output);
        output.flush();
    }

    static byte[] sha256(byte[] data) throws IOException {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (java.security.NoSuchAlgorithmException error) {
            throw new IOException(error);
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte value : bytes) builder.append(String.format(Locale.US, "%02X", value & 0xff));
        return builder.toString();
    }
}
