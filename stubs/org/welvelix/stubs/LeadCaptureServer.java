// Stand-in for the lead-capture server: answers pings on any path, and at
// rest/LeadCaptionService/save/ appends a lead to a file and answers its validation key,
// a UUID computed from it: never the MD5 that the start-up check compares with.
// Run: java -cp target/classes org.welvelix.stubs.LeadCaptureServer PORT [LEADS_FILE]
package org.welvelix.stubs;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.UUID;

import com.sun.net.httpserver.HttpServer;

public class LeadCaptureServer {

  public static void main(String[] args) throws Exception {
    start(Integer.parseInt(args[0]), Paths.get(args.length > 1 ? args[1] : "leads.txt"));
  }

  public static HttpServer start(int port, Path leads) throws Exception {
    HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
    server.createContext("/", exchange -> {
      String answer = "OK";
      if (exchange.getRequestURI().getPath().endsWith("rest/LeadCaptionService/save/")) {
        String lead = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        answer = "Error: an email is required";
        for (String pair : lead.split("&")) {
          if (pair.startsWith("email=") && !URLDecoder.decode(pair.substring(6), "UTF-8").trim().isEmpty()) {
            Files.write(leads, (lead + "\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            answer = UUID.nameUUIDFromBytes(lead.getBytes(StandardCharsets.UTF_8)).toString();
          }
        }
      }
      byte[] body = answer.getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    server.start();
    return server;
  }
}
