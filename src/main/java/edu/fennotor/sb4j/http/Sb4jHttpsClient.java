package edu.fennotor.sb4j.http;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.codec.binary.Base64;

/** 
 * A generic, lightweight HTTPS client
 *
 */
public class Sb4jHttpsClient
{

  /** SSL Socket Factory */
  private SSLSocketFactory secureFactory;

  /** SSL Socket Factory (trust they are who they say they are) */
  private SSLSocketFactory relaxedFactory;

  /** Server ip/name */
  private String server;

  /** Basic Authorization string */
  private String authorization;

  /** JSESSIONID */
  private String session;

  /** Connection port number */
  private int port;

  /** Connection timeout */
  private int timeOut = 30000;

  /** Debug mode flag */
  private volatile boolean debug;

  /**
   * Relaxed trust manager, audits nothing
   *
   */
  private static class RelaxedTrustManager implements X509TrustManager
  {
    /**
     * Constructor
     * @throws Exception
     */
    RelaxedTrustManager() throws Exception
    {
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType)
        throws CertificateException
    {
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType)
        throws CertificateException
    {
    }

    @Override
    public X509Certificate[] getAcceptedIssuers()
    {
      return new X509Certificate[0];
    }
  }

  /**
   * Hostname verifier that always returns true.
   * For use with SSL connections.
   *
   */
  private class AlwaysReturnTrueVerifier implements HostnameVerifier
  {
    @Override
    public boolean verify(String urlHostName, SSLSession session)
    {
      return true;
    }
  }

  /**
   * Create SSL socket factory *without* standard certificate validation.
   * Accepts all certificate exchanges
   * @return SSLSocketFactory SSL factory
   * @throws Exception
   */
  private static SSLSocketFactory createRelaxedFactory() throws Exception
  {
    RelaxedTrustManager tm = new RelaxedTrustManager();

    TrustManager[] tms = new TrustManager[] { tm };

    SSLContext sc = SSLContext.getInstance("TLS");

    sc.init(null, tms, null);

    return sc.getSocketFactory();
  }

  /**
   * Creates a SSL Socket Factory *with* standard certificate validation.
   * @param keyStore
   * Path to key store
   * @param keyPass
   * Key store password
   * @return SSLSocketFactory
   * @throws Exception
   */
  private static SSLSocketFactory createSecureFactory(String keyStore, String keyPass)
      throws Exception
  {
    // The keystore file is read with the platform's default keystore type. A wrong password or a
    // missing file throws, and the constructor wraps that with status 600.
    InputStream is = new FileInputStream(keyStore);
    KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
    ks.load(is, keyPass.toCharArray());
    is.close();

    // The keystore serves only as trust material here. Its certificates decide which servers the
    // connection accepts.
    TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    tmf.init(ks);

    TrustManager[] tms = tmf.getTrustManagers();

    SSLContext sc = SSLContext.getInstance("TLS");

    sc.init(null, tms, null);

    return sc.getSocketFactory();
  }

  /**
   * Establish HTTPS connection using information provided in
   * <code>Sb4jHttpRequest</code> object 
   * 
   * @param url
   * The URL object
   * @param request
   * The Sb4jHttpRequest object
   * @return
   * HttpsURLConnection
   * @throws Exception
   * Connection problem / client failure
   */
  private HttpsURLConnection establishHttpsConnection(URL url, Sb4jHttpRequest request)
      throws Exception
  {
    HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
    // The timeout uses this client's own timeOut field. The request's timeout is ignored.
    con.setConnectTimeout(timeOut);

    if(request.getBody() != null)
      con.setDoOutput(true);

    con.setRequestMethod(request.getMethod());

    // Each constructor sets exactly one factory. The keystore constructor sets secureFactory, and
    // the no-argument constructor sets relaxedFactory.
    if(secureFactory != null)
      con.setSSLSocketFactory(secureFactory);
    else
    {
      con.setSSLSocketFactory(relaxedFactory);
      con.setHostnameVerifier(new AlwaysReturnTrueVerifier());
    }

    // Request headers are set first. The Authorization and Cookie lines below replace headers with
    // the same name.
    for(String header : request.getHeaders())
      con.setRequestProperty(header, request.getHeader(header));
    
    if(authorization != null)
      con.setRequestProperty(
          "Authorization",
          "Basic " + authorization);

    // The session is sent as a JSESSIONID cookie on every request once setSession has been called.
    if(session != null)
      con.setRequestProperty("Cookie", "JSESSIONID=" + session);

    // The socket factory, hostname verifier, method and headers must all be set before connect().
    // Changing them afterwards throws IllegalStateException.
    con.connect();
    return con;
  }

  /**
   * Create Sb4jHttpException
   * 
   * @param con
   * HttpsURLConnection object
   * @param e
   * Java exception
   * @return
   * a <code>Sb4jHttpException</code> object with inner exception
   */
  private Sb4jHttpException newException(HttpsURLConnection con, Exception e)
  {
    // Status rule: the server's response code if the connection exists and answers, 1 if there is
    // no connection, and 2 if reading the code itself fails.
    int status = -1;

    String message = "none";
    
    // With a null cause the message stays "none".
    if(e != null)
      message = e.getMessage();

    try
    {
      if(con != null)
        status = con.getResponseCode();
      else
        status = 1;
    }
    catch(Exception ne)
    {
      status = 2;
    }

    return new Sb4jHttpException(message, status, e);
  }

  /**
   * Send an HTTPS request; this is the basic service hub
   * servicing all HTTPS requests, with <code>
   * setMethod(&lt;GET | PUT | POST | DELETE | HEAD&gt;)
   * </code> setting the behavior of the service hub.<br>
   *
   * @param request
   * Sb4jHttpRequest object
   *
   * @return
   * Sb4jHttpResponse object
   *
   * @throws Sb4jHttpException
   * Indicates error in establishing connection or a transaction failure.
   */
  private Sb4jHttpResponse send(Sb4jHttpRequest request)
      throws Sb4jHttpException
  {

    /* Parse the request and package the response*/
    Sb4jHttpResponse httpResponse = new Sb4jHttpResponse();
    
    /* Http(s) URL connection */
    HttpsURLConnection con = null;
    
    /* Buffer for reading the server response and error streams */
    byte[] buffer = new byte[1024];
    
    /* The URL object */
    URL url;
     
    try
    {
      // A URL that fails to parse is reported with status 1, because con is still null at this
      // point.
      url = new URL(request.getURL());
    }
    catch(Exception e)
    {
      throw newException(con , e);
    }

    /* Try to establish connection */
    try
    {
      // A URL that is not https opens a plain connection, so the cast fails and is reported with
      // status 1.
      con = establishHttpsConnection(url, request);
    }
    catch(Exception e)
    {
      throw newException(con, e);
    }

    /* Try to read input stream */
    InputStream in;
    InputStream err;

    try
    {
      // The body is written after connect(). It is encoded with the platform default charset.
      if(request.getBody() != null)
      {
        OutputStream out = con.getOutputStream();
        out.write(request.getBody().getBytes());
        out.close();
      }

      in = con.getInputStream();
      // For a response status of 400 or above, getInputStream throws before this line. The failure
      // then goes through newException, which carries the server's status.
      err = con.getErrorStream();

    }
    catch(Exception e)
    {
      throw newException(con, e);
    }

    /* Define buffers for writing server response and server error response */
    ByteArrayOutputStream responseBytes = new ByteArrayOutputStream();
    ByteArrayOutputStream errorBytes = new ByteArrayOutputStream();

    String response;
    String error;

    /* Try to read buffers from input stream */
    try
    {
      int len;

      if(in != null)
      {
        // The loop stops only at -1, the end of the stream.
        while ((len = in.read(buffer)) > -1)
        {
          responseBytes.write(buffer, 0, len);
        }
      }
      
      if(err != null)
      {
        while ((len = err.read(buffer)) > -1)
        {
          errorBytes.write(buffer, 0, len);
        }
      }
      
      // Bytes are decoded with the platform default charset.
      response = responseBytes.toString();
      error = errorBytes.toString();
    }
    catch(Exception e)
    {
      // The exception is built before disconnect() so that newException can still read the
      // response code.
      Sb4jHttpException ex = newException(con, e);
      con.disconnect();
      throw ex;
    }

    /* Try to close input stream */
    try
    {
      if(in != null) 
        in.close();
    }
    catch(Exception e)
    {
      // A failure while closing is reported with a fixed status of 500, not the server's status.
      throw new Sb4jHttpException("Closing input stream resulted in error", 500, e);
    }

    /* If the server wrote to the error stream, throw it */
    if(!error.equals("")) 
      throw new Sb4jHttpException(error, 500);

    /* Set the response in httpResponse */
    httpResponse.setBody(response);
    
    /* Set the headers in httpResponse */
    httpResponse.setHeaders(con.getHeaderFields());

    return httpResponse;
  }

  /**
   * Create <code>Sb4jHttpsClient</code> object trusting the specified
   * KeyStore
   * 
   * @param keyStore
   * Key store
   * @param keyPass
   * Key store password
   * @throws Sb4jHttpException
   * Creation of SSLSocketFactory failed
   */
  public Sb4jHttpsClient(String keyStore, String keyPass) throws Sb4jHttpException
  {
    try
    {
      secureFactory = createSecureFactory(keyStore, keyPass);
    }
    catch(Exception e)
    {
      // Factory creation failures are wrapped with status 600 and keep the original message.
      throw new Sb4jHttpException(e.getMessage(), 600, e);
    }
  }
  
  /**
   * Create <code>Sb4jHttpsClient</code> object trusting any and all
   * connection requests. Not recommended for production environments
   * 
   * @throws Sb4jHttpException
   * Creation of SSLSocketFactory failed
   */
  public Sb4jHttpsClient() throws Sb4jHttpException
  {
    try
    {
      relaxedFactory = createRelaxedFactory();
    }
    catch(Exception e)
    {
      throw new Sb4jHttpException(e.getMessage(), 600, e);
    }
  }
  
  /**
   * Send HTTP GET request
   * 
   * @return
   * a <code>Sb4jHttpResponse</code> object containing 
   * HTTP response or error
   * @throws Sb4jHttpException
   * A connection problem occurred, or the server responded with an error
   */
  public Sb4jHttpResponse get(String url) throws Sb4jHttpException
  {
    Sb4jHttpRequest request = new Sb4jHttpRequest(url);
    request.setMethod("GET");
    return send(request);
  }
  
  /**
   * Send HTTP PUT request 
   * @throws Sb4jHttpException
   * A connection problem occurred, or the server responded with an error
   */
  public Sb4jHttpResponse put(String url, String data)
      throws Sb4jHttpException
  {
    Sb4jHttpRequest request = new Sb4jHttpRequest(url);
    request.setMethod("PUT");
    request.setBody(data);
    return send(request);
  }
  
  /**
   * The map is turned into a URL-encoded form body, so keys and values are expected to be Strings.
   */
  public Sb4jHttpResponse post(String url, Map data)
      throws Sb4jHttpException
  {
    Sb4jHttpRequest request = new Sb4jHttpRequest(url);
    request.setMethod("POST");
    request.setBody(data);
    return send(request);
  }
  
  public Sb4jHttpResponse delete(String url) throws Sb4jHttpException
  {
    Sb4jHttpRequest request = new Sb4jHttpRequest(url);
    request.setMethod("DELETE");
    return send(request);
  }
  
  public Sb4jHttpResponse head(String url) throws Sb4jHttpException
  {
    Sb4jHttpRequest request = new Sb4jHttpRequest(url);
    request.setMethod("HEAD");
    return send(request);
  }
  
  /**
   * Set Basic Authorization
   * 
   * @param username
   * username
   * @param password
   * password
   */
  public void setAuthorization(String username, String password)
  {
    // Credentials are joined as "user:pass" and Base64-encoded, e.g. "a:b" → "YTpi". The bytes use
    // the platform default charset.
    authorization = Base64.encodeBase64String((username + ":" + password).getBytes());
  }
  
  public String getAuthorization()
  {
    return authorization;
  }
  
  /**
   * Set session
   * 
   * @param token
   * the JSESSIONID value sent as a cookie
   */
  public void setSession(String token)
  {
    this.session = token;
  }
  
  /**
   * Get session
   * 
   * @return token
   */
  public String getSession()
  {
    return session;
  }
  
  /**
   * Set debug mode
   * @param debug
   * the debug flag
   */
  public void setDebug(boolean debug)
  {
    this.debug = debug;
  }
  public boolean getDebug()
  {
    return debug;
  }

  /**
   * Demo entry point that sends a GET request with the no-argument constructor and prints either
   * the response or the exception.
   */
  public static void main(String[] args) throws Exception
  {
    try
    {
      Sb4jHttpsClient client = new Sb4jHttpsClient();
      Sb4jHttpResponse doc = client.get("https://lab.example/site/index.html");
      doc.print();
    }
    catch(Sb4jHttpException e)
    {
      e.print();
    }
  }
}
