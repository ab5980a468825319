package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * STAND-IN for the vendor's support server, which receives the plug-in's problem reports
 * (CMReportProblem, "Report a bug"). It prints each report it receives and answers 200. The
 * plug-in reaches it through -Dcom.nortetix.support.url=http://127.0.0.1:PORT/report.
 * <p>
 * Start: java -cp ... stubs.SupportServer [port]
 */
public class SupportServer {
    private final HttpServer server;

    public SupportServer(int port, PrintStream out) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                byte[] body = exchange.getRequestBody().readAllBytes();
                Map<String, String> report = Params.of(null, body, exchange.getRequestHeaders().getFirst("Content-Type"));
                synchronized (out) {
                    out.println("Problem report received at " + exchange.getRequestURI() + ":");
                    report.forEach((key, value) -> out.println("  " + key + ": " + value));
                }
                byte[] answer = "Thank you".getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, answer.length);
                exchange.getResponseBody().write(answer);
            }
        });
        server.start();
    }

    /** The URL for the setting com.nortetix.support.url. */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/report";
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        SupportServer server = new SupportServer(args.length > 0 ? Integer.parseInt(args[0]) : 0, System.out);
        System.out.println("Support server stand-in listening at " + server.getUrl());
    }
}
