/*
 * Runs one HttpServer on a free loopback port that both collects reports and hosts files. A POST
 * to any path is decrypted, parsed as JSON, appended to that path's list and answered with
 * reportAnswer. A GET looks the path up in files and can act out range support, refused ranges, a
 * dropped connection or slow delivery, as the public sets say. Callers fill those sets before
 * requests arrive. Every collection is concurrent because each request runs on a cached thread
 * pool.
 */
package cn.jiguang.ads.example;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The example's servers on 127.0.0.1: the report server (it decrypts and unpacks what the
 * library posts to /event and /analysis) and a file host for templates, images and APKs.
 */
public class ExampleServer {
    /** The key and iv the library encrypts its reports with. */
    public static final String REPORT_KEY = "REPLACE_ME_KEY16";

    public final HttpServer server;
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** Files served whole even when a range is asked for. */
    public final Set<String> rangeRefused = ConcurrentHashMap.newKeySet();
    /** Files whose next request without a range breaks halfway, as a lost connection does. */
    public final Set<String> broken = ConcurrentHashMap.newKeySet();
    /** The ranges asked for, in order. */
    public final List<String> ranges = new CopyOnWriteArrayList<>();
    /** Files sent slowly, in small pieces, as a large download comes. */
    public final Set<String> slow = ConcurrentHashMap.newKeySet();
    /** The reports received, by path: each the decrypted request JSON. */
    public final Map<String, List<JSONObject>> reports = new ConcurrentHashMap<>();
    /** What the report server answers; "0" is success. */
    public volatile String reportAnswer = "0";

    public ExampleServer() throws IOException {
        // Port 0 lets the system choose a free port, so url() reads the real port back from the
        // bound address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        // A cached pool lets a slow transfer run beside report posts instead of holding them up.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** The example's ad inventory (example/inventory.json), its files hosted here. */
    public JSONArray inventory() throws Exception {
        // The path is relative to the working directory, so the run must start from the project
        // root. Every {host} becomes the base URL with no trailing slash.
        String text = new String(Files.readAllBytes(Paths.get("example/inventory.json")), StandardCharsets.UTF_8);
        return new JSONArray(text.replace("{host}", url("")));
    }

    /** The library's settings, with the report URLs pointing here. */
    public JSONObject settings() throws Exception {
        return new JSONObject().put("event_url", url("/event")).put("analysis_url", url("/analysis"));
    }

    public List<JSONObject> reports(String path) {
        // Stores the new empty list, so handle's add and a caller's read always share one list per
        // path.
        return reports.computeIfAbsent(path, k -> new CopyOnWriteArrayList<>());
    }

    public void stop() {
        server.stop(0);
    }

    void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if ("POST".equals(exchange.getRequestMethod())) {
                byte[] body = readAll(exchange.getRequestBody());
                // A body that fails to decrypt, gunzip or parse as JSON jumps to the catch and
                // gets a 500, and nothing is recorded.
                reports(path).add(new JSONObject(decrypt(body)));
                send(exchange, 200, reportAnswer.getBytes(StandardCharsets.UTF_8), -1, false);
                return;
            }
            byte[] file = files.get(path);
            if (file == null) {
                send(exchange, 404, new byte[0], -1, false);
                return;
            }
            String range = exchange.getRequestHeaders().getFirst("Range");
            // Ranges are logged whether or not the file refuses them.
            if (range != null) {
                ranges.add(range);
            } else if (broken.remove(path)) {
                // Half the file with no end to it: the 500 below cannot be sent, and the
                // connection is dropped.
                exchange.sendResponseHeaders(200, 0);
                exchange.getResponseBody().write(file, 0, file.length / 2);
                exchange.getResponseBody().flush();
                throw new IOException("connection broken");
            }
            // A refused range, or no range at all, gets the whole file with 200.
            if (range != null && !rangeRefused.contains(path)) {
                // Keeps only the start offset: "bytes=1000-" and "bytes=1000-2000" both give 1000,
                // and the rest of the file is sent. A header that doesn't match makes parseInt
                // throw, which ends in a 500.
                int from = Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
                // For example, a 262144-byte file asked from 1000 gets "bytes 1000-262143/262144".
                exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (file.length - 1) + "/" + file.length);
                send(exchange, 206, file, from, slow.contains(path));
            } else {
                send(exchange, 200, file, 0, slow.contains(path));
            }
        } catch (Exception e) {
            send(exchange, 500, new byte[0], -1, false);
        }
    }

    /**
     * A negative from means the whole file. A length of -1 tells HttpServer there is no body,
     * which is used when nothing is left to send.
     */
    static void send(HttpExchange exchange, int code, byte[] data, int from, boolean slow) throws IOException {
        int start = Math.max(from, 0);
        exchange.sendResponseHeaders(code, data.length - start == 0 ? -1 : data.length - start);
        try (OutputStream out = exchange.getResponseBody()) {
            // Writes in 8192-byte pieces. In slow mode each piece is flushed and followed by a 20
            // ms pause, so a 262144-byte file takes 32 pieces and about 640 ms.
            for (int i = start; i < data.length; i += 8192) {
                out.write(data, i, Math.min(8192, data.length - i));
                if (slow) {
                    out.flush();
                    Thread.sleep(20);
                }
            }
        } catch (IOException | InterruptedException ignored) {
            // the client went away, as a paused download does
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads until end of stream, so the whole request body is buffered before it is used.
        in.transferTo(out);
        return out.toByteArray();
    }

    /** AES/CBC with the report key as key and iv, then gunzip. */
    public static String decrypt(byte[] body) throws Exception {
        // The key string's UTF-8 bytes serve as both AES key and IV, so it must encode to exactly
        // 16 bytes, since an AES-CBC IV is one block.
        byte[] key = REPORT_KEY.getBytes(StandardCharsets.UTF_8);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(key));
        // doFinal strips the PKCS5 padding. A body whose length isn't a multiple of 16, or whose
        // padding is bad, throws here, and handle answers that with 500.
        byte[] zipped = cipher.doFinal(body);
        return new String(readAll(new GZIPInputStream(new ByteArrayInputStream(zipped))), StandardCharsets.UTF_8);
    }
}
