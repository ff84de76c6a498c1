package edu.fennotor.sb4j.http;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;

/** 
 * A generic, lightweight HTTP/1.1 client
 *
 */
public class Sb4jHttpClient
{
  /** Basic Authorization string */
  private String authorization;
  
  /** Debug mode flag */
  private volatile boolean debug;
  
  /**
   * Establish HTTP connection using information provided in
   * <code>Sb4jHttpRequest</code> object 
   * 
   * @param url
   * The URL object
   * @param request
   * The Sb4jHttpRequest object
   * @return
   * HttpURLConnection
   * @throws Exception
   * Connection problem / client failure
   */
  private HttpURLConnection establishHttpConnection(URL url, Sb4jHttpRequest request)
      throws Exception
  {
    // The connect timeout comes from the request, which is 30000 ms unless changed. No read
    // timeout is set, so a server that accepts the connection but never answers is not cut off
    // here.
    HttpURLConnection con = (HttpURLConnection) url.openConnection();
    con.setConnectTimeout(request.getTimeOut());

    // Output has to be enabled before connect(). Only requests with a non-null body get it, so
    // GET, DELETE and HEAD never open an output stream.
    if(request.getBody() != null)
      con.setDoOutput(true);

    // HttpURLConnection throws a ProtocolException for a method it does not know. send reports
    // that as a connection failure.
    con.setRequestMethod(request.getMethod());

    // Request headers are set first. When credentials are set, the Authorization line below
    // replaces any Authorization header the request carried.
    for(String header : request.getHeaders())
      con.setRequestProperty(header, request.getHeader(header));

    if(authorization != null)
      con.setRequestProperty(
          "Authorization",
          "Basic " + authorization);

    // The method and all headers must be set before connect(). Changing them afterwards throws
    // IllegalStateException.
    con.connect();
    return con;
  }

  /**
   * Create Sb4jHttpException
   * 
   * @param con
   * HttpURLConnection object
   * @param e
   * Java exception
   * @return
   * a <code>Sb4jHttpException</code> object with inner exception
   *
   */
  private Sb4jHttpException newException(HttpURLConnection con, Exception e)
  {
    // Status rule: the server's response code if the connection exists and answers, 1 if there is
    // no connection, and 2 if reading the code itself fails. The initial -1 is always overwritten.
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
    catch(Exception ne) {
      status = 2;
    }

    return new Sb4jHttpException(message, status, e);
  }

  /**
   * Send an HTTP request; this is the basic service hub
   * servicing all HTTP requests, with <code>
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
    HttpURLConnection con = null;
    
    /* Buffer for reading the server response and error streams */
    byte[] buffer = new byte[1024];
    
    /* The URL object */
    URL url;
     
    // A URL that fails to parse is reported with status 1, because con is still null at this
    // point.
    try
    {
      url = new URL(request.getURL());
    }
    catch(Exception e)
    {
      throw newException(con , e);
    }

    /* Try to establish connection */
    try
    {
      con = establishHttpConnection(url, request);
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
        // The loop stops only at -1, the end of the stream. A zero-length read just loops again.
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
   * Create <code>Sb4jHttpClient</code> object.
   * Manager for HTTP requests
   *
   */
  public Sb4jHttpClient()
  {

  }

  /**
   * Send HTTP GET request
   * 
   * @param url
   * The <code>url</code>
   * @return
   * a <code>Sb4jHttpResponse</code> object containing 
   * HTTP response or error
   * @throws Sb4jHttpException
   * A connection problem occurred, or the server responded with an error
   */
  public Sb4jHttpResponse get(String url) throws Sb4jHttpException
  {
    // Building the request parses the URL. A malformed URL throws with status 1 before any
    // connection is made.
    Sb4jHttpRequest request = new Sb4jHttpRequest(url);
    request.setMethod("GET");
    return send(request);
  }

  /**
   * <code>PUT</code> request to <code>url</code> with a string body
   * @param url
   * The <code>URL</code>
   * @param data
   * The request body
   * 
   * @return
   * a <code>Sb4jHttpResponse</code> object containing
   * HTTP response or error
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
   * <code>POST</code> request to <code>url</code> with key-value data
   * @param url
   * The <code>URL</code>
   * @param data
   * The key-value data
   * 
   * @return
   * a <code>Sb4jHttpResponse</code> object containing
   * HTTP response or error
   * @throws Sb4jHttpException
   * A connection problem occurred, or the server responded with an error
   */
  public Sb4jHttpResponse post(String url, Map data)
      throws Sb4jHttpException
  {
    Sb4jHttpRequest request = new Sb4jHttpRequest(url);
    request.setMethod("POST");
    // The map is turned into a URL-encoded form body, so keys and values are expected to be
    // Strings.
    request.setBody(data);
    return send(request);
  }
  
  /**
   * <code>DELETE</code> request to <code>url</code>
   * @param url
   * The <code>URL</code>
   * 
   * @return
   * a <code>Sb4jHttpResponse</code> object containing
   * HTTP response or error
   * @throws Sb4jHttpException
   * A connection problem occurred, or the server responded with an error
   */
  public Sb4jHttpResponse delete(String url) throws Sb4jHttpException
  {
    Sb4jHttpRequest request = new Sb4jHttpRequest(url);
    request.setMethod("DELETE");
    return send(request);
  }
  
  /**
   * Send HTTP HEAD request
   * 
   * @param url
   * The <code>URL</code>
   * @return
   * a <code>Sb4jHttpResponse</code> object containing 
   * HTTP response or error
   * @throws Sb4jHttpException
   * A connection problem occurred, or the server responded with an error
   */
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
  
  /**
   * Get the Basic Authorization string
   * 
   * @return the Base64-encoded credentials, or null if not set
   */
  public String getAuthorization()
  {
    return authorization;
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
   * Demo entry point that sends a HEAD request and prints either the headers or the exception.
   */
  public static void main(String[] args) throws Exception
  {
    try
    {
      Sb4jHttpClient client = new Sb4jHttpClient();
      Sb4jHttpResponse doc = client.head("http://lab.example:80/index.html");
      doc.print();
    }
    catch(Sb4jHttpException e)
    {
      e.print();
    }
  }
}
