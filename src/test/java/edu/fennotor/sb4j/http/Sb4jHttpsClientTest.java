/*
 * Checks the HTTPS client against an in-process TLS server whose self-signed certificate keytool
 * generates into a temporary directory before any test runs. A client built without arguments must
 * still complete requests to that server. A client built from a key store trusts only the
 * certificates in that store: the server's own store succeeds, while a second, separately
 * generated store fails. Constructing from a missing file fails at once with status 600. The
 * session and authorization setters are checked through the headers the server records.
 */
package edu.fennotor.sb4j.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.FileInputStream;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Collections;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Sb4jHttpsClientTest
{
  /**
   * Serves as both the store password and the key password, which KeyManagerFactory.init requires
   * to unlock the key.
   */
  private static final String PASS = "changeit";

  @TempDir
  static Path dir;

  /**
   * Kept so a test can build a client that trusts exactly the server's certificate.
   */
  private static String serverStore;

  private static TestServer server;

  /**
   * Make a key store with a new self-signed certificate for localhost and 127.0.0.1
   */
  private static String keyStore(String name) throws Exception
  {
    String file = dir.resolve(name + ".p12").toString();
    Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
        "-genkeypair", "-alias", name, "-keyalg", "RSA", "-dname", "CN=localhost",
        "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-validity", "2",
        "-keystore", file, "-storepass", PASS, "-keypass", PASS).inheritIO().start();
    // Waiting for exit code 0 ensures the store file is complete before anyone loads it.
    assertEquals(0, keytool.waitFor());
    return file;
  }

  @BeforeAll
  static void start() throws Exception
  {
    serverStore = keyStore("server");
    KeyStore store = KeyStore.getInstance("PKCS12");
    store.load(new FileInputStream(serverStore), PASS.toCharArray());
    KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keys.init(store, PASS.toCharArray());
    SSLContext context = SSLContext.getInstance("TLS");
    // Passing null trust managers and null randomness selects the defaults; the server only
    // presents its own key and asks nothing of the client.
    context.init(keys.getKeyManagers(), null, null);
    server = TestServer.https(context);
  }

  @AfterAll
  static void stop()
  {
    // Stops the server immediately, with no delay for open exchanges.
    server.server.stop(0);
  }

  @Test
  void trustingAnyServerSendsEachMethod() throws Exception
  {
    Sb4jHttpsClient client = new Sb4jHttpsClient();
    String url = server.url("/doc");

    server.assertAnswered(client.get(url), "GET", "");
    server.assertAnswered(client.put(url, "some text"), "PUT", "some text");
    server.assertAnswered(client.post(url, Collections.singletonMap("k", "v")), "POST", "k=v");
    server.assertAnswered(client.delete(url), "DELETE", "");
    server.assertAnswered(client.head(url), "HEAD", "");
    String text = String.join("", Collections.nCopies(1000, "\u20ac"));
    assertEquals(text, client.put(server.url("/echo"), text).getBody());
    // Error statuses arrive as exceptions over TLS just as over plain HTTP.
    assertEquals(404, assertThrows(Sb4jHttpException.class, () -> client.get(server.url("/status/404"))).getStatus());
  }

  @Test
  void trustsOnlyCertificatesOfKeyStore() throws Exception
  {
    String url = server.url("/doc");
    server.assertAnswered(new Sb4jHttpsClient(serverStore, PASS).get(url), "GET", "");

    // The "other" store holds a different self-signed certificate, so the handshake with the
    // server must fail and surface as Sb4jHttpException.
    Sb4jHttpsClient other = new Sb4jHttpsClient(keyStore("other"), PASS);
    assertThrows(Sb4jHttpException.class, () -> other.get(url));

    String missing = dir.resolve("missing.p12").toString();
    // The failure comes from the constructor itself, before any request is made.
    assertEquals(600, assertThrows(Sb4jHttpException.class, () -> new Sb4jHttpsClient(missing, PASS)).getStatus());
  }

  @Test
  void sendsSessionCookieAndBasicAuthorization() throws Exception
  {
    Sb4jHttpsClient client = new Sb4jHttpsClient();
    client.setSession("token1");
    client.setAuthorization("user", "pass");
    client.get(server.url("/doc"));
    // The session token set above is sent as the cookie JSESSIONID=token1.
    assertEquals("JSESSIONID=token1", server.headers.getFirst("Cookie"));
    assertEquals("Basic dXNlcjpwYXNz", server.headers.getFirst("Authorization"));
  }
}
