/*
 * Describes one outgoing request: the URI, a method code the constructor fixes at 2, headers, and
 * an optional body and credentials. equals and hashCode cover every field because HttpClient uses
 * the request as the key when it stores a performance metric.
 */
package com.calravik.retail.android.internal.network;

import com.calravik.retail.android.internal.util.Option;

import java.net.URI;
import java.util.Map;
import java.util.Objects;

public final class HttpRequest {

  public static final class Credentials {

    public final String username;
    public final String password;

    /**
     * Takes only the password, which must not be null, so equals and hashCode never meet a null
     * field. The username is fixed by the constructor.
     */
    public Credentials(final String password) {
      this.username = "";
      this.password = Objects.requireNonNull(password, "password");
    }

    @Override
    public boolean equals(final Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      Credentials that = (Credentials) o;

      if (!password.equals(that.password)) return false;
      return username.equals(that.username);
    }

    @Override
    public int hashCode() {
      int result = username.hashCode();
      result = 31 * result + password.hashCode();
      return result;
    }
  }

  public final URI uri;

  public final int method;

  public final Map<String, String> headers;

  public final Option<String> body;

  public final Option<Credentials> credentials;

  public HttpRequest(final URI uri, final Option<Credentials> credentials,
                     final Map<String, String> headers, final Option<String> body) {
    this.uri = uri;
    method = 2;
    this.headers = headers;
    this.body = body;
    this.credentials = credentials;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    HttpRequest that = (HttpRequest) o;

    if (body != null ? !body.equals(that.body) : that.body != null) return false;
    if (credentials != null ? !credentials.equals(that.credentials) : that.credentials != null)
      return false;
    if (headers != null ? !headers.equals(that.headers) : that.headers != null) return false;
    if (method != that.method) return false;
    if (uri != null ? !uri.equals(that.uri) : that.uri != null) return false;

    return true;
  }

  @Override
  public int hashCode() {
    int result = uri != null ? uri.hashCode() : 0;
    // Hashes the zero-based method code; for example, 2 contributes 1. The zero check keeps
    // toZeroBased from throwing on 0.
    result = 31 * result + (method != 0 ? HttpMethodCodes.toZeroBased(method) : 0);
    result = 31 * result + (headers != null ? headers.hashCode() : 0);
    result = 31 * result + (body != null ? body.hashCode() : 0);
    result = 31 * result + (credentials != null ? credentials.hashCode() : 0);
    return result;
  }
}
