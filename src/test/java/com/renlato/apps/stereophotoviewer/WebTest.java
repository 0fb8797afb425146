/*
 * Checks that the viewer turns web addresses into albums. A local HttpServer answers each request
 * with the bytes that the `site` map holds for its path. Each test fills `site`, launches the
 * viewer, gives it an address by scan, paste or the menu, and then reads the eyes' pixels, the
 * shown text or the toast message. The gallery test runs SmugMugServer over a temporary folder
 * instead. The menu test inspects the scanner and market intents the viewer starts.
 */
package com.renlato.apps.stereophotoviewer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.KeyEvent;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import smugmug.SmugMugServer;

@RunWith(RobolectricTestRunner.class)
public class WebTest extends ViewerCase {
  /**
   * Request path to response body, written by the tests and read by the server's handler; a path
   * missing from it gets a 404.
   */
  private final Map<String, byte[]> site = new HashMap<String, byte[]>();
  private HttpServer server;
  private String host;

  @Before
  public void serve() throws IOException {
    // Port 0 lets the system pick a free port, which is read back two lines below, so no fixed
    // port is needed.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      byte[] body = site.get(path);
      // The type comes from the path and the first byte: ".mpo" gives image/mpo, a body starting
      // with '<' gives text/html, and anything else gives image/png, so "/cam/image" is served as
      // PNG without an extension.
      exchange.getResponseHeaders().set("Content-Type",
          path.endsWith(".mpo") ? "image/mpo" : body != null && body[0] == '<' ? "text/html" : "image/png");
      // A length of -1 sends the 404 with no body; a 200 carries the exact byte count.
      exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        if (body != null) out.write(body);
      }
    });
    server.start();
    host = "http://127.0.0.1:" + server.getAddress().getPort();
    // The assertions below expect p1 to show red in the left eye and blue in the right, and p2 to
    // show green and yellow.
    site.put("/photos/p1.png", image("png", 64, 24, false, 0xff0000, 0x0000ff));
    site.put("/photos/p2.png", image("png", 64, 24, false, 0x00ff00, 0xffff00));
  }

  @After
  public void stop() {
    server.stop(0);
  }

  private void page(String path, String html) {
    site.put(path, html.getBytes(StandardCharsets.UTF_8));
  }

  @Test
  public void webListingsOfEachKindBecomeTheAlbum() {
    // The second link is relative and upper-case, so it resolves to /href/p2.png, which the next
    // line serves.
    page("/href/index.html", "<a href=\"/photos/p1.png\">1</a> <a HREF=\"p2.png\">2</a>");
    site.put("/href/p2.png", site.get("/photos/p2.png"));
    // The first data-src is absolute and points at p2, so this listing opens on green, as
    // firstColors expects.
    page("/ds/", "<img data-src=\"" + host + "/photos/p2.png\"><img data-src=\"p1.png\">");
    // One listing entry is given as a folder, name and size string, and the next as an object with
    // r_uri and fname; both name the P1.PNG files served below.
    page("/DCIM", "<script>wlansd[0]=\"/DCIM,P1.PNG,1234,32,0,0\";</script>");
    page("/DCIM2", "<script>wlansd.push({\"r_uri\":\"/DCIM2\", \"fname\":\"P1.PNG\", \"fsize\":1});</script>");
    page("/cam", "<a href=\"/image?id=1\">1</a>");
    site.put("/DCIM/P1.PNG", site.get("/photos/p1.png"));
    site.put("/DCIM2/P1.PNG", site.get("/photos/p1.png"));
    site.put("/cam/image", site.get("/photos/p1.png"));
    launch();
    scan(host + "/href/index.html");
    // The listing opens on p1: red on the left, blue on the right; SPACE then moves on to p2's
    // green.
    assertEquals(0xffff0000, pixel(viewer.leftEye, 1, 1));
    assertEquals(0xff0000ff, pixel(viewer.rightEye, 1, 1));
    press(KeyEvent.KEYCODE_SPACE);
    assertEquals(0xff00ff00, pixel(viewer.leftEye, 1, 1));
    String[] links = {"/ds/", "/DCIM", "/DCIM2", "/cam"};
    // This holds each listing's expected first colour; the link passed as the assertion message
    // names the listing that fails.
    int[] firstColors = {0xff00ff00, 0xffff0000, 0xffff0000, 0xffff0000};
    for (int i = 0; i < links.length; i++) {
      scan(host + links[i]);
      assertEquals(links[i], firstColors[i], pixel(viewer.leftEye, 1, 1));
    }
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void photoLinksLoadSinglesMposAndPairsOrSayWhyNot() throws IOException {
    site.put("/photos/a.mpo", mpo(0xff0000, 0x0000ff));
    site.put("/pair/x_l.png", image("png", 64, 32, false, 0x00ff00));
    site.put("/pair/x_r.png", image("png", 64, 32, false, 0xffff00));
    // A folder page holding two separate images, x_l and x_r, which the test expects to become a
    // left and right pair.
    page("/pair/", "<a href=\"x_l.png\"></a><a href=\"x_r.png\"></a>");
    launch("rotate_left", "90");
    scan(host + "/photos/p2.png");
    assertEquals(0xff00ff00, pixel(viewer.leftEye, 1, 1));
    assertEquals(0xffffff00, pixel(viewer.rightEye, 1, 1));
    scan(host + "/photos/a.mpo");
    assertColor(0xffff0000, pixel(viewer.leftEye, 1, 1));
    assertColor(0xff0000ff, pixel(viewer.rightEye, 1, 1));
    scan(host + "/pair/");
    // each view is scaled to half the sketch width, and the left one turned by rotate_left
    int half = viewer.width / 2;
    // The 2:1 pair image fills half the width. For example, width 1000 gives half 500, so the
    // right view is "photo 500x250" and the left, turned 90 degrees, is "photo 250x500".
    assertEquals("photo " + half / 2 + "x" + half, shown(viewer.leftEye));
    assertEquals("photo " + half + "x" + half / 2, shown(viewer.rightEye));
    assertEquals(0xffffff00, pixel(viewer.rightEye, 1, 1));
    // Not in `site`, so the server answers 404 with no body, and the toast reads "Not Found".
    scan(host + "/photos/missing.png");
    // the loading mark and the failure follow each other at once: read the message the viewer holds
    assertEquals("Not Found", viewer.toastMessage);
    int closedPort;
    // Binding port 0 and closing the socket at once leaves a port with nothing listening, so the
    // request below is refused.
    try (ServerSocket socket = new ServerSocket(0)) {
      closedPort = socket.getLocalPort();
    }
    scan("http://127.0.0.1:" + closedPort + "/photos/p1.png");
    assertEquals("Unavailable Web Server", viewer.toastMessage);
  }

  @Test
  public void aSmugMugGalleryIsReadThroughItsApi() throws IOException {
    // Each sub-folder is one gallery: "holiday" holds a single side-by-side PNG, green and yellow.
    File galleries = java.nio.file.Files.createTempDirectory("galleries").toFile();
    new File(galleries, "holiday").mkdir();
    write(new File(galleries, "holiday/IMG_1.PNG"), image("png", 64, 24, false, 0x00ff00, 0xffff00));
    HttpServer smugmug = SmugMugServer.start(galleries, 0);
    String api = "http://127.0.0.1:" + smugmug.getAddress().getPort();
    try {
      // The smugmug_api setting points the viewer at the local server instead of the service.
      launch("smugmug_api", api);
      scan(api + "/holiday");
      assertEquals(0xff00ff00, pixel(viewer.leftEye, 1, 1));
      assertEquals(0xffffff00, pixel(viewer.rightEye, 1, 1));
      // No "nowhere" folder exists, so the server's weburilookup answers 404, and the viewer
      // reports that it has no data.
      scan(api + "/nowhere");
      assertEquals("No Smugmug Server Data", viewer.toastMessage);
    } finally {
      smugmug.stop(0);
    }
  }

  @Test
  public void pasteOpensAFolderOrAWebListingOnTheClipboard() {
    write(new File(folder("pasted"), "a.png"), image("png", 64, 24, false, 0x0000ff, 0xff0000));
    page("/list/", "<a href=\"/photos/p2.png\">2</a>");
    launch();
    // Nothing has been copied yet, so paste shows only the not-available message.
    press(KeyEvent.KEYCODE_PASTE);
    assertEquals("photo 32x24 \"Clipboard Link Not Available\"", shown(viewer.leftEye));
    // Points at the folder created above; its a.png opens blue on the left.
    Launch.copy("file://pasted");
    press(KeyEvent.KEYCODE_PASTE);
    assertEquals(0xff0000ff, pixel(viewer.leftEye, 1, 1));
    Launch.copy(host + "/list/");
    press(KeyEvent.KEYCODE_PASTE);
    assertEquals(0xff00ff00, pixel(viewer.leftEye, 1, 1));
  }

  @Test
  public void theMenuAsksTheScannerOrTheMarketForOne() {
    launch();
    press(KeyEvent.KEYCODE_MENU);
    assertEquals("\"QR Code\"", shown(viewer.leftEye));
    assertEquals("\"QR Code\"", shown(viewer.rightEye));
    press(KeyEvent.KEYCODE_ENTER);
    // ENTER on the menu starts the scanner for a result; the intent is read from the shadow
    // without running anything.
    Intent scan = shadowOf(viewer).peekNextStartedActivityForResult().intent;
    assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
    assertEquals("QR_CODE_MODE", scan.getStringExtra("SCAN_MODE"));
    // A null answer stands for a cancelled scan and leaves the cancelled message on screen.
    Launch.answerScan(viewer, null);
    assertEquals("photo 32x24 \"QR Code Cancelled\"", shown(viewer.leftEye));

    Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.zxing.client.android"));
    ResolveInfo store = new ResolveInfo();
    store.activityInfo = new ActivityInfo();
    store.activityInfo.packageName = "store";
    store.activityInfo.name = "store.Details";
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(market, store);
    // From here, startActivity fails for any intent that no activity resolves. The scanner is
    // absent, and only the market intent resolves, through the entry added above, so the viewer
    // must fall back to the market page.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    // Opens the menu and confirms in one call, which starts the market intent.
    press(KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_ENTER);
    assertEquals(market.getData(), shadowOf(viewer).getNextStartedActivity().getData());
  }
}
