/*
 * Stand-in for the app's sync server (the vendor's PHP script "app.php"), which is not available.
 * Serves on 127.0.0.1 under /sync: the version check and app packages (full/incremental zips from a
 * root folder), single files, server calls (conversations, page, script, redirect, file, zip, update,
 * upload), FCM/push tokens and error reports, and records every request for tests in the same JVM.
 * Written for this project (own code). JDK 17 only; also runs as a single-file program:
 *   java stubs/syncserver/syncserver/SyncServer.java <rootFolder> [port]
 */
package syncserver;

import java.io.*;
import java.net.*;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class SyncServer {
    private static final Pattern FULL = Pattern.compile("full-(\\d{14})\\.zip");
    private static final Pattern INCREMENTAL = Pattern.compile("incremental-(\\d{14})-(\\d{14})\\.zip");
    private static final Charset UTF8 = StandardCharsets.UTF_8;
    private static final Charset LATIN1 = StandardCharsets.ISO_8859_1;

    private final File root;
    private final ServerSocket server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final SecureRandom random = new SecureRandom();
    private final String requestAction = "conversation_request";
    private final String readAction = "conversation_read";
    private final String replyAction = "conversation_reply";

    private final Map<String, String[]> published = new ConcurrentHashMap<>(); // "app/file" -> {size, sha1}
    private final List<Map<String, String>> requests = new CopyOnWriteArrayList<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Map<String, Boolean> pushEnabled = new ConcurrentHashMap<>();
    private final List<String> reports = new CopyOnWriteArrayList<>();
    private final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    private final Set<String> issuedNonces = ConcurrentHashMap.newKeySet();
    private final Map<String, String> lastDates = new ConcurrentHashMap<>(); // uuid -> date of last version check
    private final Map<String, Conversation> conversations = new ConcurrentHashMap<>();

    private static final class Conversation {
        final List<String> messages = new CopyOnWriteArrayList<>();
        volatile boolean read;
        volatile boolean closed;
    }

    /** An answer: status, content type (null = none), body and extra headers. */
    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;
        final List<String[]> headers = new ArrayList<>();

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        Reply(int status, String type, String body) {
            this(status, type, body.getBytes(UTF8));
        }

        Reply header(String name, String value) {
            headers.add(new String[] {name, value});
            return this;
        }
    }

    /** The file part of a multipart request. */
    private record Upload(String name, byte[] bytes) { }

    public SyncServer(File root, int port) throws IOException {
        this.root = root;
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    public void start() {
        rescan();
        executor.execute(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    executor.execute(() -> serve(socket));
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        });
    }

    public void stop() {
        try {
            server.close();
        } catch (IOException ignored) {
            // already closed
        }
        executor.shutdownNow();
    }

    public int getPort() { return server.getLocalPort(); }
    public String getBaseUrl() { return "http://127.0.0.1:" + getPort() + "/sync"; }
    public List<Map<String, String>> getRequests() { return Collections.unmodifiableList(requests); }
    public Map<String, String> getTokens() { return Collections.unmodifiableMap(tokens); }
    public boolean isPushEnabled(String uuid) { return uuid != null && pushEnabled.getOrDefault(uuid, false); }
    public List<String> getReports() { return Collections.unmodifiableList(reports); }
    public Map<String, byte[]> getUploads() { return Collections.unmodifiableMap(uploads); }
    public Set<String> getIssuedNonces() { return Collections.unmodifiableSet(issuedNonces); }

    /** Publishes (again) size and SHA-1 of every package file now present; forgets the others. */
    public synchronized void rescan() {
        published.clear();
        File[] apps = root.listFiles(File::isDirectory);
        for (File app : apps == null ? new File[0] : apps) {
            String[] names = app.list();
            for (String name : names == null ? new String[0] : names) {
                if (FULL.matcher(name).matches() || INCREMENTAL.matcher(name).matches()) publish(app.getName(), name);
            }
        }
    }

    /** As if the server had pushed a message: the conversation exists, is unread and has the message. */
    public void openConversation(String id, String message) {
        Conversation c = conversations.computeIfAbsent(id, k -> new Conversation());
        c.read = false;
        c.messages.add(message);
    }

    public void closeConversation(String id) {
        conversations.computeIfAbsent(id, k -> new Conversation()).closed = true;
    }

    public boolean isConversationRead(String id) {
        Conversation c = conversations.get(id);
        return c != null && c.read;
    }

    public List<String> getConversationMessages(String id) {
        Conversation c = conversations.get(id);
        return c == null ? List.of() : List.copyOf(c.messages);
    }

    // ---------------------------------------------------------------- request handling

    /**
     * One request per connection, answered with "Connection: close". Plain sockets, so that header
     * names go out spelled as a real server spells them ("Set-Cookie").
     */
    private void serve(Socket socket) {
        try (socket) {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            String[] requestLine = readLine(in).split(" ");
            Map<String, String> headers = new HashMap<>();
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
            }
            byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
            URI uri = URI.create(requestLine[1]);
            Reply reply = handle(requestLine[0], uri.getPath(), uri.getRawQuery(), headers.get("content-type"), body);
            StringBuilder head = new StringBuilder("HTTP/1.1 " + reply.status + " "
                    + Map.of(200, "OK", 302, "Found", 404, "Not Found").getOrDefault(reply.status, "Error") + "\r\n");
            if (reply.type != null) head.append("Content-Type: ").append(reply.type).append("\r\n");
            for (String[] h : reply.headers) head.append(h[0]).append(": ").append(h[1]).append("\r\n");
            head.append("Content-Length: ").append(reply.body.length).append("\r\nConnection: close\r\n\r\n");
            OutputStream out = socket.getOutputStream();
            out.write(head.toString().getBytes(UTF8));
            out.write(reply.body);
            out.flush();
        } catch (IOException | RuntimeException e) {
            System.out.println("SyncServer: could not answer: " + e);
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
            if (c != '\r') line.write(c);
        }
        return line.toString(LATIN1);
    }

    private Reply handle(String method, String path, String query, String type, byte[] body) {
        Map<String, String> p = new LinkedHashMap<>();
        Reply reply;
        try {
            parseForm(query, p);
            Upload upload = null;
            if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
                upload = parseMultipart(body, boundary(type), p);
            } else {
                parseForm(new String(body, UTF8), p);
            }
            p.put("_method", method);
            p.put("_path", path);
            if (upload != null) p.put("_file", upload.name());
            requests.add(Collections.unmodifiableMap(new LinkedHashMap<>(p)));
            reply = dispatch(path, p, upload);
        } catch (Exception e) {
            reply = new Reply(500, "text/plain", "error: " + e);
        }
        String action = p.getOrDefault("action", "");
        System.out.println("SyncServer " + method + " " + path
                + (action.isEmpty() ? "" : " action=" + action) + " -> " + reply.status);
        return reply;
    }

    private Reply dispatch(String path, Map<String, String> p, Upload upload) throws IOException {
        if (path.startsWith("/sync/packages/")) return packageFile(path.substring("/sync/packages/".length()));
        switch (p.getOrDefault("action", "")) {
            case "version":
                if (p.get("uuid") != null) lastDates.put(p.get("uuid"), p.getOrDefault("date", ""));
                return updateAnswer(p.get("app"), p.get("date"));
            case "file":
                return withNonces(singleFile(p.get("app"), p.containsKey("name") ? p.get("name") : p.get("id")));
            case "servercall":
                return withNonces(serverCall(p, upload));
            case "fcm":
                if (p.get("token") != null) tokens.put(p.getOrDefault("uuid", ""), p.get("token"));
                return text("OK");
            case "push":
                return push(p.getOrDefault("method", ""), p.get("uuid"), p.get("token"));
            case "error":
                reports.add(p.getOrDefault("report", ""));
                return text("OK");
            default:
                return notFound();
        }
    }

    private static Reply text(String body) { return new Reply(200, "text/plain", body); }
    private static Reply notFound() { return new Reply(404, "text/plain", "not found"); }

    private Reply withNonces(Reply reply) {
        String n1 = String.format("%016x", random.nextLong());
        String n2 = String.format("%016x", random.nextLong());
        issuedNonces.add(n1);
        issuedNonces.add(n2);
        return reply.header("Set-Cookie", "nonces=" + encode(n1 + ";" + n2));
    }

    private Reply push(String method, String uuid, String token) {
        boolean noToken = token == null || token.isEmpty();
        if (uuid == null || uuid.isEmpty() || (noToken && !method.equals("state"))) return text("error");
        switch (method) {
            case "register":
                tokens.put(uuid, token);
                pushEnabled.put(uuid, true);
                return text("success");
            case "unregister":
                pushEnabled.put(uuid, false);
                return text("success");
            case "state":
                return text(isPushEnabled(uuid) ? "Y" : "N");
            default:
                return text("error");
        }
    }

    // ---------------------------------------------------------------- packages and files

    private File appDir(String app) {
        if (app == null || app.isEmpty() || app.contains("/") || app.contains("\\") || app.contains("..")) return null;
        File dir = new File(root, app);
        return dir.isDirectory() ? dir : null;
    }

    /** {size, sha1} of a package as published, publishing it now if first seen; null if missing. */
    private synchronized String[] publish(String app, String file) {
        String key = app + "/" + file;
        if (!published.containsKey(key)) {
            try {
                byte[] bytes = Files.readAllBytes(new File(new File(root, app), file).toPath());
                StringBuilder sha1 = new StringBuilder();
                for (byte b : MessageDigest.getInstance("SHA-1").digest(bytes)) {
                    sha1.append(String.format("%02x", b));
                }
                published.put(key, new String[] {String.valueOf(bytes.length), sha1.toString()});
            } catch (Exception e) {
                return null;
            }
        }
        return published.get(key);
    }

    /** The version check answer for a client at clientDate (null/empty = older than everything). */
    private Reply updateAnswer(String app, String clientDate) {
        File dir = appDir(app);
        if (dir == null) return notFound();
        String newest = null;
        String newestFull = null;
        String[] names = dir.list();
        for (String name : names == null ? new String[0] : names) {
            Matcher full = FULL.matcher(name);
            Matcher inc = INCREMENTAL.matcher(name);
            String date = full.matches() ? full.group(1) : inc.matches() ? inc.group(2) : null;
            if (date == null) continue;
            if (full.matches() && (newestFull == null || date.compareTo(newestFull) > 0)) newestFull = date;
            if (newest == null || date.compareTo(newest) > 0) newest = date;
        }
        boolean known = clientDate != null && !clientDate.isEmpty();
        String type = "full";
        String file = null;
        if (newest != null && (!known || clientDate.compareTo(newest) < 0)) {
            String incremental = "incremental-" + clientDate + "-" + newest + ".zip";
            if (known && new File(dir, incremental).isFile()) {
                type = "incremental";
                file = incremental;
            } else if (new File(dir, "full-" + newest + ".zip").isFile()) {
                file = "full-" + newest + ".zip";
            } else if (newestFull != null) {
                file = "full-" + newestFull + ".zip";
            }
        }
        String[] info = file == null ? null : publish(app, file);
        if (info == null) return new Reply(200, "text/xml", "<response><status>1</status></response>");
        return new Reply(200, "text/xml", "<response><status>2</status><type>" + type + "</type><url>/packages/"
                + xml(app) + "/" + xml(file) + "</url><size>" + info[0] + "</size><sha1>" + info[1]
                + "</sha1></response>");
    }

    private Reply packageFile(String rest) throws IOException {
        int slash = rest.indexOf('/');
        File dir = slash < 0 ? null : appDir(rest.substring(0, slash));
        String name = rest.substring(slash + 1);
        if (dir == null || name.isEmpty() || name.contains("/") || name.contains("\\") || name.contains("..")) {
            return notFound();
        }
        File f = new File(dir, name);
        return f.isFile() ? new Reply(200, "application/zip", Files.readAllBytes(f.toPath())) : notFound();
    }

    private Reply singleFile(String app, String name) throws IOException {
        File dir = appDir(app);
        if (dir == null || name == null || name.isEmpty()) return notFound();
        File base = new File(dir, "files").getCanonicalFile();
        File f = new File(base, name).getCanonicalFile();
        if (!f.toPath().startsWith(base.toPath()) || f.equals(base) || !f.isFile()) return notFound();
        return new Reply(200, contentType(f.getName()), Files.readAllBytes(f.toPath()))
                .header("Content-Disposition", "attachment; filename=" + f.getName());
    }

    private static final Map<String, String> TYPES = Map.of("png", "image/png", "jpg", "image/jpeg",
            "jpeg", "image/jpeg", "pdf", "application/pdf", "html", "text/html", "htm", "text/html",
            "txt", "text/plain", "zip", "application/zip");

    private static String contentType(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        return TYPES.getOrDefault(ext, "application/octet-stream");
    }

    // ---------------------------------------------------------------- server calls

    private Reply serverCall(Map<String, String> p, Upload upload) throws IOException {
        Map<String, Object> params;
        try {
            params = new Json(p.get("params")).object();
        } catch (RuntimeException e) {
            return new Reply(500, "text/plain", "invalid params");
        }
        Reply reply = serverCallAction(p, params, upload);
        for (String cookie : new String[] {"Message", "Script"}) {
            if (params.get("cookie" + cookie) != null) {
                reply.header("Set-Cookie", cookie.toLowerCase() + "=" + encode(str(params, "cookie" + cookie)));
            }
        }
        return reply;
    }

    private Reply serverCallAction(Map<String, String> p, Map<String, Object> params, Upload upload)
            throws IOException {
        String action = str(params, "action");
        String id = str(params, "conversation");
        if (action.equals(requestAction) || action.equals(readAction)) {
            if (id.isEmpty()) return new Reply(500, "text/plain", "missing conversation");
            Conversation c = conversations.computeIfAbsent(id, k -> new Conversation());
            if (action.equals(requestAction)) return text(c.read ? "<OBSOLETE/>" : "<UNREAD/>");
            c.read = true;
            return text("<SUCCESS/>");
        }
        if (action.equals(replyAction)) {
            Conversation c = conversations.get(id);
            String message = str(params, "message");
            if (c == null || c.closed || message.isEmpty()) return text("<REFUSED/>");
            c.messages.add(message);
            return text("<SUCCESS/>");
        }
        String disposition = "attachment; filename=" + str(params, "name");
        switch (action) {
            case "page":
                return new Reply(200, "application/json", str(params, "url"));
            case "script":
                return new Reply(200, "application/javascript", str(params, "script"));
            case "redirect":
                // no data besides the header: application/debug, which the app only logs
                return new Reply(302, "application/debug", new byte[0]).header("Location", str(params, "location"));
            case "file":
                return new Reply(200, "application/octet-stream", str(params, "content"))
                        .header("Content-Disposition", disposition);
            case "zip":
                return new Reply(200, "application/zip", zip(params.get("files")))
                        .header("Content-Disposition", disposition);
            case "update":
                String uuid = p.get("uuid");
                return updateAnswer(p.get("app"), uuid == null ? null : lastDates.get(uuid));
            case "upload":
                if (upload == null) return new Reply(500, "text/plain", "no file part");
                uploads.put(upload.name(), upload.bytes());
                String js = upload.name().replace("\\", "\\\\").replace("'", "\\'");
                return new Reply(200, "application/javascript", "uploaded('" + js + "', " + upload.bytes().length
                        + ")");
            default:
                return notFound();
        }
    }

    private static String str(Map<String, Object> m, String key) {
        Object v = m.get(key);
        return v == null ? "" : String.valueOf(v);
    }

    private static byte[] zip(Object files) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            if (files instanceof Map<?, ?> map) {
                for (Map.Entry<?, ?> e : map.entrySet()) {
                    zip.putNextEntry(new ZipEntry(String.valueOf(e.getKey())));
                    zip.write(String.valueOf(e.getValue()).getBytes(UTF8));
                    zip.closeEntry();
                }
            }
        }
        return bytes.toByteArray();
    }

    // ---------------------------------------------------------------- parsing helpers

    private static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), UTF8);
            into.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), UTF8));
        }
    }

    private static String boundary(String contentType) {
        Matcher m = Pattern.compile("(?i)boundary=(\"([^\"]*)\"|[^;\\s]+)").matcher(contentType);
        if (!m.find()) throw new IllegalArgumentException("no multipart boundary");
        return m.group(2) != null ? m.group(2) : m.group(1);
    }

    /** Puts the text parts into the map and returns the (last) file part, or null. */
    private static Upload parseMultipart(byte[] body, String boundary, Map<String, String> into) {
        String all = new String(body, LATIN1); // one char per byte, so bytes survive
        String delimiter = "--" + boundary;
        Upload upload = null;
        int pos = all.indexOf(delimiter);
        while (pos >= 0 && !all.startsWith("--", pos + delimiter.length())) {
            int start = pos + delimiter.length();
            int next = all.indexOf("\r\n" + delimiter, start);
            if (next < 0) break;
            String part = all.substring(all.startsWith("\r\n", start) ? start + 2 : start, next);
            int headerEnd = part.indexOf("\r\n\r\n");
            String headers = headerEnd < 0 ? part : part.substring(0, headerEnd);
            byte[] content = (headerEnd < 0 ? "" : part.substring(headerEnd + 4)).getBytes(LATIN1);
            String name = dispositionValue(headers, "name");
            String filename = dispositionValue(headers, "filename");
            if (filename != null) {
                upload = new Upload(filename.isEmpty() && name != null ? name : filename, content);
            } else if (name != null) {
                into.put(name, new String(content, UTF8));
            }
            pos = next + 2;
        }
        return upload;
    }

    private static String dispositionValue(String headers, String key) {
        Matcher m = Pattern.compile("(?i)[;\\s]" + key + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? new String(m.group(1).getBytes(LATIN1), UTF8) : null;
    }

    private static String encode(String s) { return URLEncoder.encode(s, UTF8).replace("+", "%20"); }
    private static String xml(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); }

    /** Minimal JSON reader: one object whose values are strings, numbers, booleans, null or objects. */
    private static final class Json {
        private final String s;
        private int i;

        Json(String s) {
            if (s == null) throw new IllegalArgumentException("no params");
            this.s = s.trim();
        }

        Map<String, Object> object() {
            Map<String, Object> map = readObject();
            if (i != s.length()) throw new IllegalArgumentException("trailing data");
            return map;
        }

        private Map<String, Object> readObject() {
            Map<String, Object> map = new LinkedHashMap<>();
            expect('{');
            if (peek() == '}') {
                i++;
                return map;
            }
            while (true) {
                String key = readString();
                expect(':');
                map.put(key, readValue());
                char c = peek();
                i++;
                if (c == '}') return map;
                if (c != ',') throw new IllegalArgumentException("bad JSON at " + i);
            }
        }

        private Object readValue() {
            char c = peek();
            if (c == '"') return readString();
            if (c == '{') return readObject();
            int start = i;
            while (i < s.length() && "-+.eE0123456789truefalsn".indexOf(s.charAt(i)) >= 0) i++;
            String token = s.substring(start, i);
            if (token.equals("null")) return null;
            if (token.matches("true|false|-?\\d+(\\.\\d+)?([eE][-+]?\\d+)?")) return token;
            throw new IllegalArgumentException("bad JSON value at " + start);
        }

        private String readString() {
            expect('"');
            StringBuilder sb = new StringBuilder();
            for (char c = s.charAt(i++); c != '"'; c = s.charAt(i++)) {
                if (c != '\\') {
                    sb.append(c);
                    continue;
                }
                char e = s.charAt(i++);
                if (e == 'u') {
                    sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                    i += 4;
                } else {
                    int k = "bfnrt".indexOf(e);
                    sb.append(k >= 0 ? "\b\f\n\r\t".charAt(k) : e);
                }
            }
            return sb.toString();
        }

        /** Skips white space and returns the next character. */
        private char peek() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
            if (i >= s.length()) throw new IllegalArgumentException("unexpected end of JSON");
            return s.charAt(i);
        }

        private void expect(char c) {
            if (peek() != c) throw new IllegalArgumentException("expected " + c + " at " + i);
            i++;
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: java SyncServer.java <rootFolder> [port]");
            System.exit(2);
        }
        SyncServer server = new SyncServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        server.start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("SyncServer listening on " + server.getBaseUrl());
        new CountDownLatch(1).await();
    }
}
