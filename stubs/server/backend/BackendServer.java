/*
 * Stand-in for the app's backend server (it can't be had), on the JDK's HttpServer:
 *  - POST /appapi.php?c=Map&a=baiduToGcj02 converts baidu_lng / baidu_lat from BD-09 to GCJ-02;
 *  - POST /appapi.php?c=Deliver&a=new_index answers the newest Android version from the server's own
 *    settings, server.properties in its folder (deliver_android_version, deliver_android_vdes,
 *    deliver_android_vcode, deliver_android_url);
 *  - POST /upload stores the file of a multipart/form-data post in the folder, under uploads/;
 *  - GET of any other path serves the file of that name from the folder.
 * Answers are JSON: {"errorCode":0,"errorMsg":"success","result":{...}}.
 * Start it alone with: java -cp target/test-classes backend.BackendServer PORT FOLDER
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class BackendServer {
    private static final double X_PI = Math.PI * 3000.0 / 180.0;

    private final File folder;
    private final HttpServer server;

    public BackendServer(int port, File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        BackendServer server = new BackendServer(Integer.parseInt(args[0]), new File(args[1]));
        server.start();
        System.out.println("backend on http://127.0.0.1:" + server.port() + " serving " + args[1]);
    }

    public void start() {
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
            if (path.equals("/appapi.php")) {
                Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                String action = query.get("c") + "/" + query.get("a");
                if (action.equals("Map/baiduToGcj02")) {
                    convert(exchange, form);
                } else if (action.equals("Deliver/new_index")) {
                    newIndex(exchange);
                } else {
                    answer(exchange, 404, "{\"errorCode\":404,\"errorMsg\":\"unknown action " + action + "\"}");
                }
            } else if (path.equals("/upload") && exchange.getRequestMethod().equals("POST")) {
                upload(exchange);
            } else {
                File file = new File(folder, path);
                if (file.isFile()) {
                    send(exchange, 200, Files.readAllBytes(file.toPath()));
                } else {
                    answer(exchange, 404, "{\"errorCode\":404,\"errorMsg\":\"not found\"}");
                }
            }
        } finally {
            exchange.close();
        }
    }

    private void convert(HttpExchange exchange, Map<String, String> form) throws IOException {
        if (form.get("baidu_lng") == null || form.get("baidu_lat") == null) {
            answer(exchange, 200, "{\"errorCode\":1,\"errorMsg\":\"baidu_lng and baidu_lat are required\"}");
            return;
        }
        double x = Double.parseDouble(form.get("baidu_lng")) - 0.0065;
        double y = Double.parseDouble(form.get("baidu_lat")) - 0.006;
        double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * X_PI);
        double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * X_PI);
        answer(exchange, 200, success("\"lat\":\"" + z * Math.sin(theta) + "\",\"lng\":\"" + z * Math.cos(theta) + "\""));
    }

    private void newIndex(HttpExchange exchange) throws IOException {
        Properties settings = new Properties();
        File file = new File(folder, "server.properties");
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                settings.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        }
        answer(exchange, 200, success("\"deliver_info\":{},"
                + "\"deliver_android_version\":" + settings.getProperty("deliver_android_version", "0") + ","
                + "\"deliver_android_vdes\":\"" + settings.getProperty("deliver_android_vdes", "") + "\","
                + "\"deliver_android_vcode\":\"" + settings.getProperty("deliver_android_vcode", "") + "\","
                + "\"deliver_android_url\":\"" + settings.getProperty("deliver_android_url", "") + "\""));
    }

    private void upload(HttpExchange exchange) throws IOException {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] body = exchange.getRequestBody().readAllBytes();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int boundaryAt = contentType == null ? -1 : contentType.indexOf("boundary=");
        int nameAt = text.indexOf("filename=\"");
        if (boundaryAt < 0 || nameAt < 0) {
            answer(exchange, 400, "{\"errorCode\":1,\"errorMsg\":\"no file in the post\"}");
            return;
        }
        String boundary = "\r\n--" + contentType.substring(boundaryAt + "boundary=".length());
        String name = new File(text.substring(nameAt + 10, text.indexOf('"', nameAt + 10))).getName();
        int start = text.indexOf("\r\n\r\n", nameAt) + 4;
        int end = text.indexOf(boundary, start);
        File uploads = new File(folder, "uploads");
        uploads.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(uploads, name))) {
            out.write(body, start, end - start);
        }
        answer(exchange, 200, success("\"name\":\"" + name + "\""));
    }

    private static String success(String result) {
        return "{\"errorCode\":0,\"errorMsg\":\"success\",\"result\":{" + result + "}}";
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(exchange, status, json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> values = new HashMap<>();
        if (form == null || form.isEmpty()) {
            return values;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }
}
