// Stand-in for the provisioning server, which can't be had here. It answers GET
// /config?opcode=CODE&type=N from a data file of operation codes and their configurations
// (stubs/provisioning.csv): the configuration as XML with the message "Success", or the reason it
// refuses. Run: java -cp target/classes provisioning.ProvisioningServer [port] [data file]
package provisioning;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public class ProvisioningServer {
    /** operation code -> configuration type -> "address,port,minInSec" */
    private final Map<String, Map<String, String[]>> configurations = new HashMap<>();
    private final HttpServer server;

    public ProvisioningServer(int port, Path dataFile) throws IOException {
        for (String line : Files.readAllLines(dataFile)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split(",");
            configurations.computeIfAbsent(f[0].trim(), k -> new HashMap<>())
                    .put(f[1].trim(), new String[]{f[2].trim(), f[3].trim(), f[4].trim()});
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/config", this::answer);
    }

    public ProvisioningServer start() {
        server.start();
        return this;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        String code = query.getOrDefault("opcode", "");
        String type = query.getOrDefault("type", "0");
        Map<String, String[]> types = configurations.get(code);
        String body;
        if (types == null) {
            body = "<message>Unknown operation code " + escape(code) + "</message>";
        } else if (!types.containsKey(type)) {
            body = "<message>Configuration " + escape(type) + " is not offered for operation code " + escape(code) + "</message>";
        } else {
            String[] c = types.get(type);
            body = "<message>Success</message><sipIp>" + c[0] + "</sipIp><sipPort>" + c[1]
                    + "</sipPort><minInSec>" + c[2] + "</minInSec>";
        }
        byte[] bytes = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><configuration>" + body + "</configuration>")
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/xml");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        Path data = Path.of(args.length > 1 ? args[1] : "stubs/provisioning.csv");
        ProvisioningServer server = new ProvisioningServer(port, data).start();
        System.out.println("provisioning stand-in on http://127.0.0.1:" + server.getPort() + "/config");
    }
}
