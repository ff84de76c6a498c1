package edu.fennotor.sb4j.http;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.Scanner;

import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * In-process test server on 127.0.0.1: records the last request, answers
 * "answer to METHOD" (or the request body, for the path /echo) with the
 * header Answered: yes, and the status that a path /status/NNN names, else 200
 *
 */
class TestServer implements HttpHandler
{
  /**
   * Package-visible so test classes can stop it.
   */
  final HttpServer server;

  /**
   * Volatile because the handler runs on a server thread while tests read on theirs; each request
   * overwrites the last.
   */
  volatile String method;

  volatile String body;

  volatile Headers headers;

  private TestServer(HttpServer server)
  {
    this.server = server;
    server.createContext("/", this);
    server.start();
  }

  static TestServer http() throws IOException
  {
    // Port 0 takes any free port; url reads back the one bound.
    return new TestServer(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
  }

  static TestServer https(SSLContext context) throws IOException
  {
    HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(context));
    return new TestServer(server);
  }

  String url(String path)
  {
    String scheme = server instanceof HttpsServer ? "https" : "http";
    return scheme + "://127.0.0.1:" + server.getAddress().getPort() + path;
  }

  @Override
  public void handle(HttpExchange exchange) throws IOException
  {
    headers = exchange.getRequestHeaders();
    // With "\A" as delimiter the whole stream is one token; an empty body has none, hence "".
    Scanner in = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A");
    body = in.hasNext() ? in.next() : "";
    method = exchange.getRequestMethod();

    String path = exchange.getRequestURI().getPath();
    // substring(8) skips "/status/"; a non-numeric tail throws here.
    int status = path.startsWith("/status/") ? Integer.parseInt(path.substring(8)) : 200;
    byte[] answer = (path.equals("/echo") ? body : "answer to " + method).getBytes("UTF-8");
    boolean head = method.equals("HEAD");

    exchange.getResponseHeaders().set("Answered", "yes");
    // -1 announces no body, as HEAD requires; otherwise the length is in bytes, not chars.
    exchange.sendResponseHeaders(status, head ? -1 : answer.length);
    if(!head)
      exchange.getResponseBody().write(answer);
    exchange.close();
  }

  /**
   * Assert that the last request had this method and body, and that the
   * response holds the server's answer and header
   */
  void assertAnswered(Sb4jHttpResponse response, String method, String body)
  {
    assertEquals(method, this.method);
    assertEquals(body, this.body);
    // A HEAD response has no body, so the client must give "".
    assertEquals(method.equals("HEAD") ? "" : "answer to " + method, response.getBody());
    assertEquals(Collections.singletonList("yes"), response.getHeader("Answered"));
  }

  /**
   * Run <code>print</code> and return what it wrote to System.out
   */
  static String printed(Runnable print)
  {
    PrintStream out = System.out;
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buffer, true));
    try
    {
      print.run();
    }
    finally
    {
      // Restored in finally so a failing print does not leave System.out captured.
      System.setOut(out);
    }
    return buffer.toString();
  }
}
