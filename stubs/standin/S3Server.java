// Stand-in for Amazon S3: a small object store on this machine for the app's photo uploads and
// the HCV GeoJSON overlays, answering the requests the AWS Android SDK and plain URL loads make.
package standin;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Path-style S3 on a local port: PUT /{bucket}/{key} stores the body in a folder, GET and HEAD
 * /{bucket}/{key} serve it back (with Range), anything missing is a 404 with an S3 error document.
 * Authentication headers are accepted and not checked.
 *
 * Details the SDK relies on:
 * - PUT answers 200 with ETag = the body's MD5 in hex, in quotes; the SDK compares it with its own.
 * - Bodies signed with "STREAMING-AWS4-HMAC-SHA256-PAYLOAD" arrive aws-chunked and are decoded first.
 * - A virtual-hosted request (Host: {bucket}.localhost:port) works as well.
 *
 * The HCV GeoJSON overlays are read-only seed objects (stubs/standin/geojson) present in every
 * bucket under the key geojson/{file}; a stored object of the same key wins. The backend's map
 * URLs have the form {endpoint}/{bucket}.s3.localhost.com/geojson/{file}: the app takes the text
 * after the last ".com/" as the S3 key, and this server reads a first path part
 * "{bucket}.s3.{anything}.com" as the bucket {bucket}, so the same URL also loads directly.
 * The seed files are named {lat}_{lng}x.geojson: offline, the app reads a downloaded file's place
 * from its name (the text before ".geojson", less one last character).
 */
public class S3Server {

    public static final int DEFAULT_PORT = 8090;

    /**
     * Key prefix under which the seed GeoJSON files appear.
     */
    public static final String SEED_PREFIX = "geojson/";

    private static final Pattern HOSTED_BUCKET_SEGMENT = Pattern.compile("^(.+?)\\.s3(\\..+)?\\.com$");
    private static final DateTimeFormatter HTTP_DATE =
            DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).withZone(ZoneOffset.UTC);

    private final HttpServer server;
    private final ExecutorService executor;
    private final Path storageDir;
    private final Path seedDir;
    private final Map<String, String> contentTypes = new ConcurrentHashMap<>();

    /**
     * Objects go to a new temporary folder; seeds come from stubs/standin/geojson.
     */
    public S3Server(int port) throws IOException {
        this(port, Files.createTempDirectory("s3-standin"), StandInServers.locateSeed("geojson"));
    }

    public S3Server(int port, Path storageDir, Path seedDir) throws IOException {
        this.storageDir = storageDir;
        this.seedDir = seedDir;
        Files.createDirectories(storageDir);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "s3-standin");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * The URL the S3 client is pointed at, e.g. http://localhost:8090.
     */
    public String getEndpoint() {
        return "http://localhost:" + getPort();
    }

    public Path getStorageDir() {
        return storageDir;
    }

    // ---------------------------------------------------------------------------------------------
    // Test hooks

    /**
     * The bytes a GET of bucket/key would serve (stored object or seed), or null when there is none.
     */
    public byte[] getObject(String bucket, String key) throws IOException {
        Path file = findObject(bucket, key);
        return file == null ? null : Files.readAllBytes(file);
    }

    /**
     * Keys stored in a bucket by PUT (seeds not included), sorted.
     */
    public List<String> listKeys(String bucket) throws IOException {
        Path bucketDir = storageDir.resolve(bucket);
        if (!Files.isDirectory(bucketDir)) {
            return new ArrayList<>();
        }
        try (Stream<Path> files = Files.walk(bucketDir)) {
            return files.filter(Files::isRegularFile)
                    .map(path -> bucketDir.relativize(path).toString().replace('\\', '/'))
                    .filter(key -> !key.contains(".part-"))
                    .sorted()
                    .collect(Collectors.toList());
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        S3Server s3Server = args.length > 1
                ? new S3Server(port, Path.of(args[1]), StandInServers.locateSeed("geojson"))
                : new S3Server(port);
        s3Server.start();
        System.out.println("S3 stand-in on " + s3Server.getEndpoint() + ", objects in " + s3Server.getStorageDir());
    }

    // ---------------------------------------------------------------------------------------------
    // Requests

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String[] bucketAndKey = bucketAndKey(exchange);
            String bucket = bucketAndKey[0];
            String key = bucketAndKey[1];
            // The body is read before any answer, so the connection stays usable for the next request.
            byte[] body = readAll(exchange.getRequestBody());

            if (bucket.isEmpty() || key.isEmpty()) {
                sendError(exchange, 400, "InvalidRequest", "Only object requests (/{bucket}/{key}) are supported.", bucket, key);
            } else if (!isSafeKey(key) || bucket.contains("/") || bucket.startsWith(".")) {
                sendError(exchange, 400, "InvalidArgument", "The key is not valid.", bucket, key);
            } else if (method.equals("PUT")) {
                putObject(exchange, bucket, key, body);
            } else if (method.equals("GET") || method.equals("HEAD")) {
                getObject(exchange, bucket, key, method.equals("HEAD"));
            } else {
                sendError(exchange, 405, "MethodNotAllowed", "The specified method is not allowed against this resource.", bucket, key);
            }
        } catch (RuntimeException e) {
            sendError(exchange, 500, "InternalError", "We encountered an internal error. Please try again.", "", "");
        } finally {
            exchange.close();
        }
    }

    /**
     * Bucket and key from a path-style path, from a first part "{bucket}.s3.{host}.com", or from a
     * virtual-hosted Host header "{bucket}.localhost".
     */
    private String[] bucketAndKey(HttpExchange exchange) {
        String path = exchange.getRequestURI().getPath();
        if (path == null) {
            path = "/";
        }
        String trimmed = path.startsWith("/") ? path.substring(1) : path;

        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host != null) {
            String hostName = host.contains(":") ? host.substring(0, host.lastIndexOf(':')) : host;
            if (hostName.endsWith(".localhost")) {
                return new String[]{hostName.substring(0, hostName.length() - ".localhost".length()), trimmed};
            }
        }

        int slash = trimmed.indexOf('/');
        String first = slash < 0 ? trimmed : trimmed.substring(0, slash);
        String rest = slash < 0 ? "" : trimmed.substring(slash + 1);
        Matcher matcher = HOSTED_BUCKET_SEGMENT.matcher(first);
        if (matcher.matches()) {
            first = matcher.group(1);
        }
        return new String[]{first, rest};
    }

    private static boolean isSafeKey(String key) {
        for (String part : key.split("/")) {
            if (part.equals("..") || part.equals(".")) {
                return false;
            }
        }
        return !key.startsWith("/");
    }

    private void putObject(HttpExchange exchange, String bucket, String key, byte[] body) throws IOException {
        Headers headers = exchange.getRequestHeaders();
        String contentSha = headers.getFirst("x-amz-content-sha256");
        String contentEncoding = headers.getFirst("Content-Encoding");
        if ((contentSha != null && contentSha.startsWith("STREAMING-"))
                || (contentEncoding != null && contentEncoding.contains("aws-chunked"))) {
            body = decodeAwsChunked(body);
        }

        Path file = storageDir.resolve(bucket).resolve(key);
        Files.createDirectories(file.getParent());
        // Written beside the target first, then moved, so a reader never sees half an object.
        Path part = file.resolveSibling(file.getFileName() + ".part-" + UUID.randomUUID());
        Files.write(part, body);
        Files.move(part, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);

        String contentType = headers.getFirst("Content-Type");
        if (contentType != null) {
            contentTypes.put(bucket + "/" + key, contentType);
        }

        exchange.getResponseHeaders().set("ETag", "\"" + md5Hex(body) + "\"");
        exchange.sendResponseHeaders(200, -1);
    }

    private void getObject(HttpExchange exchange, String bucket, String key, boolean isHead) throws IOException {
        Path file = findObject(bucket, key);
        if (file == null) {
            if (isHead) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                sendError(exchange, 404, "NoSuchKey", "The specified key does not exist.", bucket, key);
            }
            return;
        }

        byte[] content = Files.readAllBytes(file);
        Headers responseHeaders = exchange.getResponseHeaders();
        responseHeaders.set("Content-Type", contentTypeOf(bucket, key));
        responseHeaders.set("ETag", "\"" + md5Hex(content) + "\"");
        responseHeaders.set("Last-Modified", HTTP_DATE.format(Files.getLastModifiedTime(file).toInstant()));
        responseHeaders.set("Accept-Ranges", "bytes");

        int start = 0;
        int end = content.length - 1;
        int status = 200;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=") && !range.contains(",")) {
            String[] bounds = range.substring("bytes=".length()).split("-", -1);
            try {
                if (bounds[0].isEmpty()) {
                    start = Math.max(0, content.length - Integer.parseInt(bounds[1]));
                } else {
                    start = Integer.parseInt(bounds[0]);
                    if (!bounds[1].isEmpty()) {
                        end = Math.min(end, Integer.parseInt(bounds[1]));
                    }
                }
            } catch (NumberFormatException e) {
                start = 0;
                end = content.length - 1;
            }
            if (start >= content.length || start > end) {
                responseHeaders.set("Content-Range", "bytes */" + content.length);
                if (isHead) {
                    exchange.sendResponseHeaders(416, -1);
                } else {
                    sendError(exchange, 416, "InvalidRange", "The requested range is not satisfiable.", bucket, key);
                }
                return;
            }
            status = 206;
            responseHeaders.set("Content-Range", "bytes " + start + "-" + end + "/" + content.length);
        }

        int length = end - start + 1;
        if (isHead) {
            responseHeaders.set("Content-Length", String.valueOf(length));
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.sendResponseHeaders(status, length == 0 ? -1 : length);
        if (length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(content, start, length);
            }
        }
    }

    /**
     * The stored object, else the seed file for a geojson/{file} key, else null.
     */
    private Path findObject(String bucket, String key) {
        if (!isSafeKey(key)) {
            return null;
        }
        Path file = storageDir.resolve(bucket).resolve(key);
        if (Files.isRegularFile(file)) {
            return file;
        }
        if (key.startsWith(SEED_PREFIX)) {
            String name = key.substring(SEED_PREFIX.length());
            if (!name.isEmpty() && !name.contains("/")) {
                Path seed = seedDir.resolve(name);
                if (Files.isRegularFile(seed)) {
                    return seed;
                }
            }
        }
        return null;
    }

    private String contentTypeOf(String bucket, String key) {
        String stored = contentTypes.get(bucket + "/" + key);
        if (stored != null) {
            return stored;
        }
        String lower = key.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".geojson")) {
            return "application/geo+json";
        } else if (lower.endsWith(".json")) {
            return "application/json";
        } else if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) {
            return "image/jpeg";
        } else if (lower.endsWith(".png")) {
            return "image/png";
        }
        return "application/octet-stream";
    }

    private void sendError(HttpExchange exchange, int status, String code, String message, String bucket, String key) throws IOException {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code><Message>" + escape(message)
                + "</Message><BucketName>" + escape(bucket) + "</BucketName><Key>" + escape(key)
                + "</Key><RequestId>" + UUID.randomUUID().toString().replace("-", "").substring(0, 16).toUpperCase(Locale.ROOT)
                + "</RequestId></Error>";
        byte[] bytes = xml.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/xml");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Helpers

    /**
     * aws-chunked: each chunk is "{size in hex};chunk-signature={sig}\r\n{data}\r\n", ending with a
     * chunk of size 0.
     */
    static byte[] decodeAwsChunked(byte[] raw) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(raw.length);
        int position = 0;
        while (position < raw.length) {
            int lineEnd = indexOfCrLf(raw, position);
            if (lineEnd < 0) {
                break;
            }
            String header = new String(raw, position, lineEnd - position, StandardCharsets.US_ASCII);
            int semicolon = header.indexOf(';');
            int size = Integer.parseInt((semicolon >= 0 ? header.substring(0, semicolon) : header).trim(), 16);
            position = lineEnd + 2;
            if (size == 0) {
                break;
            }
            out.write(raw, position, Math.min(size, raw.length - position));
            position += size + 2;
        }
        return out.toByteArray();
    }

    private static int indexOfCrLf(byte[] bytes, int from) {
        for (int i = from; i + 1 < bytes.length; i++) {
            if (bytes[i] == '\r' && bytes[i + 1] == '\n') {
                return i;
            }
        }
        return -1;
    }

    static String md5Hex(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream input = in) {
            return input.readAllBytes();
        }
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
