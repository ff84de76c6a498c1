/*
 * Tests the plain HTTP client against one in-process server that all tests share, started before
 * and stopped after them. Each request goes to the server, which records the last method, body and
 * headers. The tests then check both that record and the response the client returns. Error cases
 * must surface as Sb4jHttpException with a status, and printing must produce the text shown.
 * Request building and form encoding are checked without any network call.
 */
package edu.fennotor.sb4j.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class Sb4jHttpClientTest
{
  /**
   * Holds only the most recent request, so each assertion on it must follow the request it
   * concerns.
   */
  private static TestServer server;

  @BeforeAll
  static void start() throws Exception
  {
    server = TestServer.http();
  }

  @AfterAll
  static void stop()
  {
    // A delay of 0 stops the server at once, without waiting for open exchanges.
    server.server.stop(0);
  }

  @Test
  void sendsEachMethodAndReturnsResponse() throws Exception
  {
    Sb4jHttpClient client = new Sb4jHttpClient();
    String url = server.url("/doc");

    server.assertAnswered(client.get(url), "GET", "");
    server.assertAnswered(client.put(url, "some text"), "PUT", "some text");
    // A single-entry map keeps the expected form body deterministic as k=v.
    server.assertAnswered(client.post(url, Collections.singletonMap("k", "v")), "POST", "k=v");
    server.assertAnswered(client.delete(url), "DELETE", "");
    server.assertAnswered(client.head(url), "HEAD", "");
    // Each euro sign takes three bytes in UTF-8, so 1000 of them make a 3000-byte body that /echo
    // must return unchanged, which checks the encoding both ways.
    String text = String.join("", Collections.nCopies(1000, "\u20ac"));
    assertEquals(text, client.put(server.url("/echo"), text).getBody());
  }

  @Test
  void sendsBasicAuthorization() throws Exception
  {
    Sb4jHttpClient client = new Sb4jHttpClient();
    client.setAuthorization("user", "pass");
    client.get(server.url("/doc"));
    // The Basic credential expected for user and pass, read from the headers of the request just
    // sent.
    assertEquals("Basic dXNlcjpwYXNz", server.headers.getFirst("Authorization"));
  }

  @Test
  void throwsOnErrorStatusOrBadUrlAndPrintsIt()
  {
    Sb4jHttpClient client = new Sb4jHttpClient();
    Sb4jHttpException e = assertThrows(Sb4jHttpException.class, () -> client.get(server.url("/status/404")));
    assertEquals(404, e.getStatus());
    // An unparseable URL fails with status 1, not an HTTP code.
    assertEquals(1, assertThrows(Sb4jHttpException.class, () -> client.get("no url")).getStatus());

    // The printout is the class name, message and status, then one stack frame per line;
    // startsWith means only the first two frames are compared.
    String expected = "Sb4jHttpException\nMessage:" + e.getMessage() + "\nStatus:404\nStack:\n"
        + e.getStackTrace()[0] + "\n" + e.getStackTrace()[1] + "\n";
    assertTrue(TestServer.printed(e::print).startsWith(expected));
  }

  @Test
  void buildsRequestUrlAndFormBody() throws Exception
  {
    Sb4jHttpRequest request = new Sb4jHttpRequest("http://example.org:8080/a/b?x=1");
    assertEquals("http://example.org:8080/a/b?x=1", request.getURL());
    // The chained setters switch the scheme to https and replace the port. The bare path "c"
    // becomes "/c", and the query x=1 is dropped from the URL.
    request.setSecure(true).setPort(8443).setPath("c");
    assertEquals("https://example.org:8443/c", request.getURL());

    // LinkedHashMap keeps insertion order, so the pairs join in a known order.
    Map<String, String> form = new LinkedHashMap<String, String>();
    form.put("name", "a b");
    form.put("q", "x&y=z");
    // Form encoding turns the space into +, & into %26 and = into %3D, so the value's separators
    // cannot split the pair.
    assertEquals("name=a+b&q=x%26y%3Dz", request.setBody(form).getBody());
  }

  @Test
  void printsResponseHeadersThenBody() throws Exception
  {
    Sb4jHttpResponse response = new Sb4jHttpClient().get(server.url("/doc"));
    String printed = TestServer.printed(response::print);
    assertTrue(printed.contains("Answered\t:\tyes\n"));
    // The headers come first, then a blank line, then the body with no trailing newline.
    assertTrue(printed.endsWith("\n\nanswer to GET"));
  }
}
