/*
 * Stand-in for the radio server at https://radio.example:9108, which can't be had here. It serves
 * HTTPS on 127.0.0.1:9108 with the self-signed certificate in stubs/radio.p12 (for radio.example):
 *   /;                  an endless audio/mpeg stream of silent MPEG-1 Layer III frames; with the
 *                       request header Icy-MetaData: 1, a StreamTitle block every METAINT bytes
 *   /currentsong?sid=1  the title on air as plain text, or an empty body when nothing is
 * The titles come from a playlist file, one a line, read again at each request; each is on air for
 * the given number of seconds in turn, and with an empty playlist nothing is on air.
 * Run from the project's folder: java stubs/RadioServer.java PLAYLIST SECONDS
 */
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.util.List;
import javax.net.ssl.*;

public class RadioServer {
    static final int METAINT = 4096;
    static final char[] PASSWORD = "radiostub".toCharArray();
    // 128 kbit/s, 44.1 kHz, mono, no CRC: 144 * 128000 / 44100 = 417 bytes a frame
    static final byte[] FRAME = new byte[417];
    static Path playlist;
    static long secondsEach, start = System.currentTimeMillis();

    public static void main(String[] args) throws Exception {
        playlist = Paths.get(args[0]);
        secondsEach = Long.parseLong(args[1]);
        FRAME[0] = (byte) 0xFF; FRAME[1] = (byte) 0xFB; FRAME[2] = (byte) 0x90; FRAME[3] = (byte) 0xC0;
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/radio.p12")) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        ServerSocket server = tls.getServerSocketFactory().createServerSocket(9108, 50, InetAddress.getByName("127.0.0.1"));
        System.out.println("radio stand-in on https://127.0.0.1:9108");
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> serve(socket)).start();
        }
    }

    static String onAir() throws IOException {
        List<String> titles = Files.readAllLines(playlist, StandardCharsets.UTF_8).stream().filter(t -> !t.isBlank()).toList();
        if (titles.isEmpty()) return "";
        return titles.get((int) ((System.currentTimeMillis() - start) / 1000 / secondsEach % titles.size()));
    }

    static void serve(Socket socket) {
        try (socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            String[] request = in.readLine().split(" ");
            boolean icy = false;
            for (String line; (line = in.readLine()) != null && !line.isEmpty(); ) {
                icy |= line.toLowerCase().replace(" ", "").equals("icy-metadata:1");
            }
            OutputStream out = new BufferedOutputStream(socket.getOutputStream());
            if (request[1].startsWith("/currentsong")) {
                byte[] body = onAir().getBytes(StandardCharsets.UTF_8);
                out.write(("HTTP/1.0 200 OK\r\ncontent-type: text/plain; charset=utf-8\r\ncontent-length: " + body.length + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                out.write(body);
            } else if (request[1].equals("/;")) {
                out.write(("HTTP/1.0 200 OK\r\ncontent-type: audio/mpeg\r\n" + (icy ? "icy-metaint: " + METAINT + "\r\n" : "") + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
                for (int sent = 0; ; sent++) {
                    out.write(FRAME[sent % FRAME.length]);
                    if (icy && (sent + 1) % METAINT == 0) out.write(metadata(onAir()));
                }
            } else {
                out.write("HTTP/1.0 404 Not Found\r\ncontent-length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            }
            out.flush();
        } catch (IOException | RuntimeException e) {
            // The client went away or sent no request
        }
    }

    // A length byte counting 16-byte blocks, then StreamTitle='...'; padded with zeros
    static byte[] metadata(String title) {
        byte[] text = ("StreamTitle='" + title + "';").getBytes(StandardCharsets.UTF_8);
        byte[] block = new byte[1 + (text.length + 15) / 16 * 16];
        block[0] = (byte) ((text.length + 15) / 16);
        System.arraycopy(text, 0, block, 1, text.length);
        return block;
    }
}
