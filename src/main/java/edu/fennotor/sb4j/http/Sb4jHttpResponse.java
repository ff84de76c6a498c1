/*
 * Holds a response body and the header map taken from the connection, and prints every header
 * value before the body.
 */
package edu.fennotor.sb4j.http;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * HTTP response
 *
 */
public class Sb4jHttpResponse
{

  private Map<String, List<String>> headers;

  private String body;

  public void setHeaders(Map<String, List<String>> headers)
  {
    this.headers = headers;
  }

  public void setBody(String body)
  {
    this.body = body;
  }

  public Set<String> getHeaders()
  {
    return headers.keySet();
  }

  public List<String> getHeader(String name)
  {
    return headers.get(name);
  }

  public String getBody()
  {
    return body;
  }
  
  public void print()
  {
    for(String header : headers.keySet())
    {
      for(String value : headers.get(header))
      {
        // A header with several values prints one line per value; a header map can hold a null key
        // for the status line, printed as "null".
        System.out.printf("%s\t:\t%s\n", header, value);
      }
    }
    System.out.printf("\n\n%s", body);
  }
}
