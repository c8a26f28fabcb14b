/*
 * Checks how `GeneratorFactory` turns class names into generators, and how `RequireErrorID`
 * reports unmet requirements before a generator runs. The helper `run` asks the factory for an
 * instance, checks its `@Requires` against the request, and then either records an error on the
 * in-memory `Response` or calls `process`. The three tests cover three cases: a working generator
 * and its cached instance; names the factory cannot serve (status 503 with a formatted error id);
 * and missing parameters, group, URI or database.
 */
package com.mirirel.generator;

import com.mirirel.db.Group;
import com.mirirel.db.URI;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collections;

import javax.servlet.http.HttpServletRequest;

import org.junit.Assert;
import org.junit.Test;
import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;

/**
 * Runs generators by class name as the service layer does: factory, requirement check, process.
 */
public class GeneratorFactoryTest {

  /** A generator that greets the member named in the request. */
  @Requires(parameters = {"name"})
  public static final class Greeting implements Generator, Initializable {
    // Only `init` sets this field, so the expected output beginning with "Hello" shows that the
    // factory initialises the instance before handing it out.
    private String greeting;
    @Override public void init() { this.greeting = "Hello"; }
    @Override public void destroy() {}
    @Override public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
      res.getXMLWriter().element("greeting", this.greeting + " " + req.getParameter("name"));
      // Without the flush, the element might not yet be in the `StringWriter` that the test reads
      // through `res.out`.
      res.getXMLWriter().flush();
    }
  }

  /** Needs a group, a URI and a database. */
  @Requires(parameters = {"a", "b"}, group = true, uri = true, database = true)
  public static final class Demanding implements Generator {
    // The tests never reach this method: `run` stops at the failed requirement, and the third case
    // calls `check` directly.
    @Override public void process(GeneratorRequest req, GeneratorResponse res) {}
  }

  /** Fails to initialise. */
  public static final class Broken implements Generator, Initializable {
    /**
     * The test expects the factory to catch this and hand back an unavailable generator, with the
     * third error code listed in `testUnavailableGenerators`.
     */
    @Override public void init() { throw new IllegalStateException("no"); }
    @Override public void destroy() {}
    @Override public void process(GeneratorRequest req, GeneratorResponse res) {}
  }

  /** Cannot be instantiated. */
  public abstract static class Abstract implements Generator {}

  /**
   * Takes its arguments as name/value pairs, each put as its own map. For example,
   * ("a","1","b","2") yields a=1 and b=2. Because the loop needs i + 1 < length, a trailing
   * unpaired argument is ignored, and no arguments yield no parameters.
   */
  static final class Request extends GeneratorRequestBase {
    Request(String... params) {
      for (int i = 0; i + 1 < params.length; i += 2) putParameters(Collections.singletonMap(params[i], params[i + 1]));
    }
    /**
     * Neither generator shown calls these three methods, so fixed null or zero answers are enough.
     */
    @Override public int getTimezone() { return 0; }
    @Override public HttpServletRequest getHttpServletRequest() { return null; }
    @Override public String getContent() { return null; }
  }

  /**
   * Everything written through either the printer or the XML writer ends up in `out`, which the
   * tests read as the response body.
   */
  static final class Response extends GeneratorResponseBase {
    final StringWriter out = new StringWriter();
    /**
     * Field initialisers run in declaration order, so `out` already exists when the XML writer
     * wraps it; swapping the two fields would wrap null.
     */
    private final XMLWriter xml = new XMLWriterImpl(this.out);
    @Override public PrintWriter getPrinter() { return new PrintWriter(this.out); }
    @Override public XMLWriter getXMLWriter() { return this.xml; }
  }

  /** What the service layer does with a generator class name and a request. */
  private static Response run(GeneratorFactory factory, String classname, GeneratorRequest req) throws Exception {
    // For an unknown, abstract or failing class this still returns a generator, which the
    // unavailable cases rely on.
    Generator generator = factory.getInstance(classname);
    Response res = new Response();
    // A null result means every requirement of the generator's `@Requires` is met by the request.
    RequireErrorID missing = RequireErrorID.check(generator, req);
    if (missing != null) {
      // Not-found ids become `NOT_FOUND` and all others `BAD_REQUEST`; `process` is skipped, so
      // nothing is written to the body.
      res.setError(RequireErrorID.isNotFoundError(missing.id()) ? GeneratorStatus.NOT_FOUND : GeneratorStatus.BAD_REQUEST, missing);
    } else {
      generator.process(req, res);
    }
    return res;
  }

  @Test
  public void testRunGeneratorByClassName() throws Exception {
    GeneratorFactory factory = new GeneratorFactory();
    Response res = run(factory, Greeting.class.getName(), new Request("name", "Ann"));
    Assert.assertEquals(GeneratorStatus.OK, res.getStatus());
    Assert.assertEquals("<greeting>Hello Ann</greeting>", res.out.toString());
    // The initialised instance is kept
    Assert.assertSame(factory.getInstance(Greeting.class.getName()), factory.getInstance(Greeting.class.getName()));
  }

  @Test
  public void testUnavailableGenerators() throws Exception {
    GeneratorFactory factory = new GeneratorFactory();
    // Each row pairs a class name with the expected formatted error id: a missing class, an
    // abstract class and a class whose `init` throws.
    String[][] cases = {
        {"com.mirirel.generator.NoSuchGenerator", "0600"},
        {Abstract.class.getName(), "0601"},
        {Broken.class.getName(), "0602"}};
    for (String[] c : cases) {
      // `check` passes for the substitute generator with an empty request (asserted at the end of
      // `testRequiredErrors`), so the 503 status is set by its own `process`.
      Response res = run(factory, c[0], new Request());
      Assert.assertEquals(c[0], GeneratorStatus.UNAVAILABLE, res.getStatus());
      Assert.assertEquals(503, res.getStatus().toHttpCode());
      Assert.assertEquals(c[1], GeneratorErrors.format(res.getErrorID().id()));
      Assert.assertEquals(res.getErrorID().message(), res.getMessage());
    }
    // Asking again for the missing class still yields the `Unavailable` substitute rather than
    // failing.
    Assert.assertTrue(factory.getInstance(cases[0][0]) instanceof Unavailable);
  }

  @Test
  public void testRequiredErrors() throws Exception {
    GeneratorFactory factory = new GeneratorFactory();
    // A missing parameter is a bad request naming it
    Response res = run(factory, Greeting.class.getName(), new Request("other", "x"));
    Assert.assertEquals(GeneratorStatus.BAD_REQUEST, res.getStatus());
    Assert.assertEquals(0x0201, res.getErrorID().id());
    Assert.assertEquals("Missing required parameter parameter 'name'", res.getMessage());
    // The body stays empty because `run` never called `process`.
    Assert.assertEquals("", res.out.toString());
    // A missing group wins over the rest and is a not-found error; the flags add up
    res = run(factory, Demanding.class.getName(), new Request());
    Assert.assertEquals(GeneratorStatus.NOT_FOUND, res.getStatus());
    Assert.assertEquals(0x028B, res.getErrorID().id());
    Assert.assertEquals("Group not found", res.getMessage());
    // Only the database missing: neither a not-found error nor a parameter error
    Request req = new Request("a", "1", "b", "2");
    // Group and URI objects created without a database satisfy the group and URI requirements, and
    // the request carries both parameters.
    req.setGroup(Group.create(null));
    req.setURI(URI.create(null));
    // `check` is called directly here, so the id can be inspected without building a response.
    RequireErrorID id = RequireErrorID.check(factory.getInstance(Demanding.class.getName()), req);
    Assert.assertEquals(0x0280, id.id());
    Assert.assertEquals("No database connection available", id.message());
    Assert.assertFalse(RequireErrorID.isNotFoundError(id.id()));
    // `Unavailable` declares no requirements, so even an empty request passes.
    Assert.assertNull(RequireErrorID.check(new Unavailable(), new Request()));
  }

}
