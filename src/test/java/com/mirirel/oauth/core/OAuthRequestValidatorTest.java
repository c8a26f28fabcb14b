/*
 * Tests how OAuthRequestValidator judges token-endpoint requests and how OAuthErrorResponse writes
 * the resulting OAuthException. tokenValidator() builds the rules: POST only, form content type,
 * grant_type and code required, an http(s) redirect_uri, and client credentials. request() wraps a
 * test request to fix the method, the Authorization header and the content type. One test
 * validates good and bad requests, then renders one error as a redirect query, a form body, JSON
 * with a Bearer challenge and XML. The other checks the exact description each broken request
 * gets.
 */
package com.mirirel.oauth.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.mirirel.TestSupport;
import com.mirirel.oauth.util.HTTP;

import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.junit.Test;

public final class OAuthRequestValidatorTest {

  /** What a token endpoint asks of a request. */
  private static OAuthRequestValidator tokenValidator() {
    // The method and content-type checks are passed in as a list, while the parameter rules are
    // chained on. redirect_uri must match https?://.+, so only http and https URIs pass.
    return new OAuthRequestValidator(Arrays.asList(
        new OAuthRequestValidator.AcceptedMethods("POST"),
        new OAuthRequestValidator.RequiredContentType("application/x-www-form-urlencoded")))
        .requires(OAuthParameter.grant_type, OAuthParameter.code)
        .matches(OAuthParameter.redirect_uri, "https?://.+")
        .with(OAuthRequestValidator.RequiresClientCredentials.class);
  }

  @Test
  public void validateAndWriteErrorInEachFormat() throws Exception {
    String basic = HTTP.toBasicAuth("app1", "s3cret");
    OAuthRequest ok = request("POST", basic, "grant_type", "authorization_code", "code", "abc",
        "redirect_uri", "https://client.test/cb");
    // Validating a good request also fills in the client id and secret from the Basic header.
    tokenValidator().validate(ok);
    assertEquals("app1", ok.getClientId());
    assertEquals("s3cret", ok.getClientSecret());

    OAuthRequest bad = request("POST", basic, "grant_type", "authorization_code",
        "redirect_uri", "https://client.test/cb?x=1", "state", "st");
    OAuthException ex = null;
    try {
      tokenValidator().validate(bad);
      fail("code is missing");
    } catch (OAuthException e) {
      // The state parameter is attached to the exception so that the error response can echo it to
      // the client.
      ex = e.state(bad.getParameter(OAuthParameter.state));
    }
    assertEquals(OAuthErrorType.invalid_request, ex.getError());
    // The redirect URI is kept because it met its pattern. A URI that fails the pattern is
    // dropped, as the second test shows.
    assertEquals("https://client.test/cb?x=1", ex.getRedirectURI());

    // Query: a redirection to the client's URI
    String[] location = new String[1];
    // sendRedirect is overridden to record the location instead of sending it.
    HttpServletResponse res = new HttpServletResponseWrapper(TestSupport.response()) {
      @Override public void sendRedirect(String l) { location[0] = l; }
    };
    new OAuthErrorResponse(302).error(ex).location(ex.getRedirectURI()).toQueryMessage(res);
    // The redirect URI already has a query, x=1, so the error parameters follow with an ampersand
    // instead of a question mark.
    assertTrue(location[0], location[0].startsWith("https://client.test/cb?x=1&"));
    // The description is form-encoded, so its spaces appear as plus signs.
    assertTrue(location[0].contains("error=invalid_request") && location[0].contains("state=st")
        && location[0].contains("error_description=Missing+code+parameter+value"));

    // Body
    res = TestSupport.response();
    // The response status comes from the exception, and invalid_request gives 400.
    new OAuthErrorResponse(ex.getResponseStatus()).error(ex).toBodyMessage(res);
    assertEquals(400, res.getStatus());
    assertTrue(TestSupport.output(res).contains("error=invalid_request"));
    assertEquals(null, res.getHeader("WWW-Authenticate"));

    // JSON, with the Bearer challenge of a 401
    OAuthException client = OAuthException.error(OAuthErrorType.invalid_client, "Unknown client");
    res = TestSupport.response();
    // invalid_client maps to 401, and a 401 carries a Bearer challenge naming the realm set here.
    new OAuthErrorResponse(client.getResponseStatus()).error(client).setRealm("api").toJSONMessage(res);
    assertEquals(401, res.getStatus());
    assertTrue(res.getHeader("WWW-Authenticate").startsWith("Bearer realm=\"api\","));
    assertTrue(TestSupport.output(res).contains("\"error\":\"invalid_client\""));
    assertTrue(TestSupport.output(res).contains("\"error_description\":\"Unknown client\""));

    // XML
    res = TestSupport.response();
    new OAuthErrorResponse(400).error(ex).toXMLMessage(res);
    String xml = TestSupport.output(res);
    // Error fields are written as attributes of a single empty oauth element.
    assertTrue(xml, xml.startsWith("<oauth ") && xml.endsWith("/>") && xml.contains(" error=\"invalid_request\""));
  }

  @Test
  public void constraintsRejectBadRequests() {
    String basic = HTTP.toBasicAuth("app1", "s3cret");
    // no client credentials, neither in a header nor as parameters
    assertRejected(request("POST", null, "grant_type", "x", "code", "c"),
        "Missing parameters: client_id client_secret");
    // a Basic header without its password does not count
    assertRejected(request("POST", HTTP.toBasicAuth("app1", ""), "grant_type", "x", "code", "c", "client_id", "app1"),
        "Missing parameters: client_secret");
    // GET breaks the accepted-methods rule before any parameter is checked.
    assertRejected(request("GET", basic, "grant_type", "x", "code", "c"), "Method not correct.");
    assertRejected(request("POST", basic, "grant_type", "x", "code", "c", "redirect_uri", "ftp://x"),
        "Invalid redirect_uri parameter value");
    // An empty value is reported as missing, just like an absent parameter.
    assertRejected(request("POST", basic, "grant_type", "", "code", "c"), "Missing grant_type parameter value");
    // the error does not carry a redirect_uri that failed its constraint
    try {
      tokenValidator().validate(request("POST", basic, "grant_type", "x", "code", "c", "redirect_uri", "ftp://x"));
      fail("ftp://x");
    } catch (OAuthException ex) {
      assertEquals(null, ex.getRedirectURI());
    }
  }

  /**
   * Every rejection here must be invalid_request, with exactly the expected description.
   */
  private static void assertRejected(OAuthRequest req, String description) {
    try {
      tokenValidator().validate(req);
      fail(description);
    } catch (OAuthException ex) {
      assertEquals(OAuthErrorType.invalid_request, ex.getError());
      assertEquals(description, ex.getDescription());
    }
  }

  private static OAuthRequest request(String method, String authorization, String... parameters) {
    // Every header other than Authorization reads as null. The content type includes a charset and
    // still has to pass the form content-type rule.
    HttpServletRequest req = new HttpServletRequestWrapper(TestSupport.request(parameters)) {
      @Override public String getHeader(String name) { return "Authorization".equals(name) ? authorization : null; }
      @Override public String getMethod() { return method; }
      @Override public String getContentType() { return "application/x-www-form-urlencoded;charset=UTF-8"; }
    };
    return new OAuthRequest(req) {};
  }
}
