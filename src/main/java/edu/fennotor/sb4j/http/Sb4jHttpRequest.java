/*
 * Holds the parts of an HTTP request (host, port, path, method, headers, body, timeout and scheme)
 * and rebuilds a URL string from them. The string constructor splits a URL into those parts,
 * setters return this so calls can chain, and the clients read everything back through getters.
 */
package edu.fennotor.sb4j.http;

import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/** 
 * Sb4j HTTP request
 *
 */
public class Sb4jHttpRequest
{
  private String host;
  
  private int port;
  
  private String method;
  
  private String path;

  private String body;

  private final Map<String, String> headers = new HashMap<String, String>();

  private int timeOut;

  private boolean secure;
  
  public Sb4jHttpRequest()
  {
    // Connect timeout in milliseconds, the unit setConnectTimeout takes when the client passes it
    // on.
    timeOut = 30000;
    secure = false;
  }
  
  public Sb4jHttpRequest(String url) throws Sb4jHttpException
  {
    timeOut = 30000;
    try
    {
      URL tmp = new URL(url);
      host = tmp.getHost();
      port = tmp.getPort();
      path = tmp.getPath();
      
      if(tmp.getQuery() != null)
        path = path+"?"+tmp.getQuery();
      
      // Only the scheme "https" sets secure; any other scheme leaves it false.
      if(tmp.getProtocol().equals("https"))
        secure = true;
    }
    catch(Exception e)
    {
      throw new Sb4jHttpException("The argument URL could not be parsed", 1, e);
    }
  }

  public Sb4jHttpRequest setHost(String host)
  {
    this.host = host;
    return this;
  }

  public Sb4jHttpRequest setPort(int port)
  {
    this.port = port;
    return this;
  }

  public Sb4jHttpRequest setPath(String path)
  {
    // A missing leading slash is added, so "docs" becomes "/docs" and getURL's host:port plus path
    // stays well formed.
    if(!path.startsWith("/"))
      path = "/"+path;
    
    this.path = path;
    return this;
  }

  public Sb4jHttpRequest setMethod(String method)
  {
    this.method = method;
    return this;
  }

  public Sb4jHttpRequest setHeader(String key, String value)
  {
    headers.put(key, value);
    return this;
  }

  public Sb4jHttpRequest setBody(String data)
  {
    body = data;
    return this;
  }
  
  public Sb4jHttpRequest setBody(Map<String,String> data) throws Sb4jHttpException
  {
    try
    {
      StringBuilder form = new StringBuilder();
      
      for(String key : data.keySet())
      {
        
        String val = data.get(key);
        // Each key and value is URL-encoded as UTF-8 and followed by "&"; a map {"a b":"1"} yields
        // "a+b=1&".
        form.append(URLEncoder.encode(key, "UTF-8")); form.append("="); form.append(URLEncoder.encode(val, "UTF-8"));form.append("&");
      }

      // Drops the trailing "&", so "a+b=1&" becomes "a+b=1"; an empty map leaves an empty,
      // non-null body.
      if(form.length() > 0)
        form.deleteCharAt(form.length() - 1);
      
      body = form.toString();
    }
    catch(Exception e)
    {
      throw new Sb4jHttpException("The argument Map could not be converted to a URL encoded form body", 1, e);
    }
    
    return this;
  }

  public Sb4jHttpRequest setTimeOut(int timeOut)
  {
    this.timeOut = timeOut;
    return this;
  }

  public Sb4jHttpRequest setSecure(boolean secure)
  {
    this.secure = secure;
    return this;
  }
  
  public String getHost()
  {
    return host;
  }
  
  public int getPort()
  {
    return port;
  }
  
  public String getPath()
  {
    return path;
  }
  
  
  public String getURL()
  {
    String protocol = "http";
    
    if(secure)
      protocol = "https";
    
    return String.format("%s://%s:%d%s", protocol, host, port, path);
  }

  public String getMethod()
  {
    return method;
  }

  public Set<String> getHeaders()
  {
    // The header map's live key set is returned; the client loops over it and looks up each value
    // with getHeader.
    return headers.keySet();
  }

  public String getHeader(String name)
  {
    return headers.get(name);
  }

  public String getBody()
  {
    return body;
  }

  public int getTimeOut()
  {
    return timeOut;
  }
  
}
