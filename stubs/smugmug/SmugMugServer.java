/*
 * Stand-in for SmugMug (a photo service's site and API; not reachable here). It serves each
 * sub-folder of one folder as a gallery, in the forms the viewer reads: the gallery page with the
 * site's mark, the weburilookup and album images answers as JSON inside <pre> with &quot;, and
 * each photo at WebUri/0/X3/name-X3.ext.
 * Start: java -cp target/classes smugmug.SmugMugServer FOLDER PORT
 */
package smugmug;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

public class SmugMugServer {
  /**
   * The HTML entity for a double quote: every JSON answer is sent as text/html inside a pre
   * element with its quotes written this way, the form the viewer reads.
   */
  private static final String Q = "&quot;";

  public static void main(String[] args) throws IOException {
    HttpServer server = start(new File(args[0]), Integer.parseInt(args[1]));
    System.out.println("Galleries of " + args[0] + " at http://127.0.0.1:" + server.getAddress().getPort() + "/NAME");
  }

  /**
   * Binds to the loopback address only; with port 0 the system picks a free port, which
   * server.getAddress() then reports.
   */
  public static HttpServer start(File folder, int port) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    // Built from the bound port, so links in the answers stay right even when port 0 was asked
    // for.
    String site = "http://127.0.0.1:" + server.getAddress().getPort();
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      String query = exchange.getRequestURI().getQuery();
      if (path.equals("/api/v2!weburilookup")) {
        String webUri = query.substring(query.indexOf("WebUri=") + 7).split("&")[0];
        String name = webUri.substring(webUri.lastIndexOf('/') + 1);
        if (!new File(folder, name).isDirectory()) {
          send(exchange, 404, "text/html", "<pre>{" + Q + "Code" + Q + ":404}</pre>");
          return;
        }
        // Points the viewer at the images list of the same name, which the next branch answers.
        send(exchange, 200, "text/html", "<html><pre>{" + Q + "Response" + Q + ":{" + Q + "Album" + Q + ":{"
            + Q + "Uris" + Q + ":{" + Q + "AlbumImages" + Q + ":{" + Q + "Uri" + Q + ":"
            + Q + "/api/v2/album/" + name + "!images" + Q + "}}}}}</pre></html>");
      } else if (path.startsWith("/api/v2/album/") && path.endsWith("!images")) {
        // Cuts the 14 characters of /api/v2/album/ and the 7 of !images:
        // /api/v2/album/Trips!images gives Trips.
        String name = path.substring(14, path.length() - 7);
        StringBuilder images = new StringBuilder();
        // A missing gallery folder yields no photos, so the answer is an empty AlbumImage array,
        // not a 404.
        for (String file : photos(new File(folder, name))) {
          if (images.length() > 0) images.append(",");
          // Each WebUri is the gallery page, to which the viewer appends /0/X3/ and the X3 file
          // name.
          images.append("{" + Q + "FileName" + Q + ":" + Q + file + Q + "," + Q + "WebUri" + Q + ":"
              + Q + site + "/" + name + Q + "}");
        }
        send(exchange, 200, "text/html", "<html><pre>{" + Q + "Response" + Q + ":{" + Q + "AlbumImage" + Q
            + ":[" + images + "]}}</pre></html>");
      } else if (path.contains("/0/X3/")) {
        // /gallery/0/X3/name-X3.ext holds the photo name.ext of that gallery
        File gallery = new File(folder, path.substring(1, path.indexOf("/0/X3/")));
        // IMG_1-X3.jpg becomes IMG_1.jpg, then is matched against the photos ignoring case.
        String wanted = path.substring(path.lastIndexOf('/') + 1).replace("-X3.", ".");
        for (String file : photos(gallery)) {
          if (file.equalsIgnoreCase(wanted)) {
            byte[] photo = Files.readAllBytes(new File(gallery, file).toPath());
            // Only .png is sent as image/png; .jpg, .jpeg, .mpo and .jps all go out as image/jpeg.
            send(exchange, 200, file.toLowerCase().endsWith(".png") ? "image/png" : "image/jpeg", photo);
            return;
          }
        }
        send(exchange, 404, "text/html", "Not Found");
      } else {
        send(exchange, 200, "text/html", "<html><body>Gallery <a href=\"https://www.smugmug.com/services/\">"
            + "www.smugmug.com/services/</a></body></html>");
      }
    });
    server.start();
    return server;
  }

  private static String[] photos(File gallery) {
    // The regex filters by extension in any case; list gives null when the folder is missing or
    // unreadable.
    String[] files = gallery.list((dir, file) -> file.matches("(?i).*\\.(jpe?g|png|mpo|jps)"));
    if (files == null) return new String[0];
    Arrays.sort(files, String.CASE_INSENSITIVE_ORDER);
    return files;
  }

  private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
    send(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
  }

  private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", type);
    // A zero length here would make HttpServer send a chunked body; closing the stream below ends
    // the exchange.
    exchange.sendResponseHeaders(status, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }
}
