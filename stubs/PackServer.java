import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the game's server that map packs are downloaded from, which can't be had: serves
 * the files of one folder over HTTP on 127.0.0.1. A request gets the file named by the last part
 * of its path, with its length; an unknown name gets 404. The MIDlet reaches it as its HTTP proxy
 * (http.proxyHost, http.proxyPort), so the URL in the code stays as it is.
 *
 * Usage: java -cp target/classes PackServer FOLDER PORT
 */
public class PackServer
{
  public static HttpServer start(final File folder, int port) throws IOException
  {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", new HttpHandler()
    {
      public void handle(HttpExchange exchange) throws IOException
      {
        String path = exchange.getRequestURI().getPath();
        File file = new File(folder, path.substring(path.lastIndexOf('/') + 1));
        System.out.println("PackServer: " + exchange.getRequestURI());
        if (file.isFile())
        {
          byte[] bytes = Files.readAllBytes(file.toPath());
          exchange.sendResponseHeaders(200, bytes.length);
          exchange.getResponseBody().write(bytes);
        } else
        {
          exchange.sendResponseHeaders(404, -1);
        }
        exchange.close();
      }
    });
    server.start();
    return server;
  }

  public static void main(String[] args) throws IOException
  {
    HttpServer server = start(new File(args[0]), Integer.parseInt(args[1]));
    System.out.println("PackServer: " + args[0] + " on 127.0.0.1:" + server.getAddress().getPort());
  }
}
