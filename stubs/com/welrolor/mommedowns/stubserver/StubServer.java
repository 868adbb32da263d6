// Stand-in for the app's server: HTTP on 127.0.0.1 (form and multipart bodies, JSON answers, stored files); the endpoints are in StubApi, Google's geocoder in StubGeocoder.
package com.welrolor.mommedowns.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {

    static final String API_PATH = "/mommedownapp/public/api/";
    static final String PUBLIC_PATH = "/mommedownapp/public/";
    static final List<String> FOLDERS = Arrays.asList("productimages", "profilepics", "coverpics", "messageimages");

    /** A file part of a multipart body. */
    static class Upload {
        final String name;
        final byte[] data;

        Upload(String name, byte[] data) {
            this.name = name;
            this.data = data;
        }
    }

    /** What one API call was sent: its parameters, files and its own address. */
    static class Call {
        final Map<String, String> params = new HashMap<>();
        final Map<String, List<Upload>> files = new HashMap<>();
        String url;

        String get(String key) {
            String value = params.get(key);
            return value == null ? "" : value;
        }

        List<Upload> files(String key) {
            List<Upload> list = files.get(key);
            return list == null ? Collections.<Upload>emptyList() : list;
        }

        Upload file(String key) {
            List<Upload> list = files(key);
            return list.isEmpty() ? null : list.get(0);
        }
    }

    private final HttpServer server;
    private final File filesDir;
    private final StubApi api;
    private final int port;

    private StubServer(int port) throws IOException {
        filesDir = Files.createTempDirectory("mommedowns-stubserver").toFile();
        api = new StubApi(filesDir);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        this.port = server.getAddress().getPort();
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                StubServer.this.handle(exchange);
            }
        });
        server.start();
    }

    public static StubServer start(int port) {
        try {
            return new StubServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void stop() {
        server.stop(0);
        delete(filesDir);
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        final StubServer server = start(port);
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                server.stop();
            }
        });
        System.out.println("Stub server listening on http://127.0.0.1:" + port);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith(API_PATH)) {
                answerApi(exchange, path.substring(API_PATH.length()));
            } else if (path.equals(StubGeocoder.PATH)) {
                answerGeocoder(exchange);
            } else if (path.startsWith(PUBLIC_PATH)) {
                serveFile(exchange, path.substring(PUBLIC_PATH.length()));
            } else {
                sendJson(exchange, 404, StubApi.error("Not found."));
            }
        } catch (Exception e) {
            e.printStackTrace();
            sendJson(exchange, 500, StubApi.error("Server error."));
        } finally {
            exchange.close();
        }
    }

    private void answerApi(HttpExchange exchange, String name) throws IOException {
        Call call = new Call();
        parseForm(exchange.getRequestURI().getRawQuery(), call.params);
        byte[] body = readAll(exchange.getRequestBody());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type == null ? "" : type);
        if (type != null && type.toLowerCase().startsWith("multipart/") && boundary.find()) {
            parseMultipart(body, boundary.group(1), call);
        } else {
            parseForm(new String(body, StandardCharsets.UTF_8), call.params);
        }
        String host = exchange.getRequestHeaders().getFirst("Host");
        call.url = "http://" + (host != null ? host : "127.0.0.1:" + port) + API_PATH + name;

        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : null;
        Object answer;
        synchronized (api) {
            answer = api.call(name, token, call);
        }
        if (answer instanceof Integer) {
            int status = (Integer) answer;
            sendJson(exchange, status, StubApi.error(status == 401 ? "Unauthenticated." : "Not found."));
        } else {
            sendJson(exchange, 200, answer);
        }
    }

    /**
     * Answers Google's geocoding path only from the products posted to this server. A key
     * parameter is ignored here, whereas Google's service answers REQUEST_DENIED when the key is
     * missing or invalid. An address gives a result only when it equals a posted product's zip,
     * whereas Google geocodes free-form addresses. Each result carries only a location or only a
     * postal_code component, whereas Google's results also carry fields such as formatted_address
     * and place_id.
     */
    private void answerGeocoder(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        parseForm(exchange.getRequestURI().getRawQuery(), params);
        Object answer;
        synchronized (api) {
            answer = StubGeocoder.answer(api.products.values(), params);
        }
        sendJson(exchange, 200, answer);
    }

    private void serveFile(HttpExchange exchange, String rest) throws IOException {
        String[] parts = rest.split("/");
        if (parts.length == 2 && FOLDERS.contains(parts[0]) && !parts[1].startsWith(".")) {
            File file = new File(new File(filesDir, parts[0]), parts[1]);
            if (file.isFile()) {
                String type = URLConnection.guessContentTypeFromName(file.getName());
                send(exchange, 200, type != null ? type : "application/octet-stream", Files.readAllBytes(file.toPath()));
                return;
            }
        }
        sendJson(exchange, 404, StubApi.error("Not found."));
    }

    private static void sendJson(HttpExchange exchange, int status, Object answer) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", json(answer).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void parseForm(String text, Map<String, String> params) throws UnsupportedEncodingException {
        if (text == null) return;
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    private static void parseMultipart(byte[] body, String boundary, Call call) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int end = headerEnd < 0 ? -1 : indexOf(body, next, headerEnd);
            if (end < 0) break;
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            byte[] data = Arrays.copyOfRange(body, headerEnd + 4, end);
            String name = attribute(headers, "name");
            String fileName = attribute(headers, "filename");
            if (name != null && fileName == null) {
                call.params.put(name, new String(data, StandardCharsets.UTF_8));
            } else if (name != null && (data.length > 0 || !fileName.isEmpty())) {
                if (!call.files.containsKey(name)) call.files.put(name, new ArrayList<Upload>());
                call.files.get(name).add(new Upload(fileName, data));
            }
            pos = end + 2;
        }
    }

    private static String attribute(String headers, String key) {
        Matcher m = Pattern.compile(";\\s*" + key + "=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE).matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    /** Writes Map, Collection, String, Number, Boolean and null as JSON. */
    static String json(Object value) {
        StringBuilder sb = new StringBuilder();
        write(sb, value);
        return sb.toString();
    }

    private static void write(StringBuilder sb, Object value) {
        if (value == null || (value instanceof Double && (((Double) value).isNaN() || ((Double) value).isInfinite()))) {
            sb.append("null");
        } else if (value instanceof Map) {
            String separator = "";
            sb.append('{');
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                sb.append(separator);
                quote(sb, String.valueOf(entry.getKey()));
                sb.append(':');
                write(sb, entry.getValue());
                separator = ",";
            }
            sb.append('}');
        } else if (value instanceof Collection) {
            String separator = "";
            sb.append('[');
            for (Object item : (Collection<?>) value) {
                sb.append(separator);
                write(sb, item);
                separator = ",";
            }
            sb.append(']');
        } else if (value instanceof Number || value instanceof Boolean) {
            sb.append(value);
        } else {
            quote(sb, value.toString());
        }
    }

    private static void quote(StringBuilder sb, String text) {
        sb.append('"');
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c == '\n') {
                sb.append("\\n");
            } else if (c == '\r') {
                sb.append("\\r");
            } else if (c == '\t') {
                sb.append("\\t");
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        sb.append('"');
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
