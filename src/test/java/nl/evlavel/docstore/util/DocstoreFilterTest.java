/*
 * Runs the webapp from src/main/webapp in embedded Jetty, with stubs/web.xml as override
 * descriptor, and checks over HTTP how multipart uploads, GETs and urlencoded POSTs come through:
 * what reaches the servlet behind the filter and what lands under target/docstore. The shared
 * server starts once, before all tests, on the port of the configured DocstoreFilter.baseurl; one
 * test starts a second server on a free port with the baseurl pointed at a closed port. Helpers
 * return status and body as one string for exact comparison.
 */
package nl.evlavel.docstore.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.Random;

import nl.knowledgeplaza.util.ConfigurationProperties;
import nl.knowledgeplaza.util.IOUtil;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/*
 * The webapp as web.xml joins it, with the stand-ins of stubs/web.xml, in embedded Jetty on the port of DocstoreFilter.baseurl.
 */
public class DocstoreFilterTest
{
    /**
     * Used both in the Content-Type header and in the body delimiters, which must match.
     */
    private static final String BOUNDARY = "----DocstoreFilterTest";
    /**
     * Created in startServer and stopped in stopServer; every test but the last uses it.
     */
    private static Server cServer;

    private static Server start(int port) throws Exception
    {
        WebAppContext lWebAppContext = new WebAppContext("src/main/webapp", "/");
        // Applied on top of the webapp's own web.xml, adding or replacing its servlets and
        // mappings.
        lWebAppContext.setOverrideDescriptor("stubs/web.xml");
        // Classes on the test classpath load from the parent loader first, so the webapp shares
        // the ConfigurationProperties instance this test changes.
        lWebAppContext.setParentLoaderPriority(true);
        // Port 0 lets the system pick a free port; request reads the real one from the connector.
        Server lServer = new Server(port);
        lServer.setHandler(lWebAppContext);
        lServer.start();
        return lServer;
    }

    @BeforeClass
    public static void startServer() throws Exception
    {
        // The baseurl must name its port explicitly; URL.getPort gives -1 otherwise.
        cServer = start(new URL(ConfigurationProperties.get().getProperty("DocstoreFilter.baseurl")).getPort());
    }

    @AfterClass
    public static void stopServer() throws Exception
    {
        cServer.stop();
    }

    /*
     * The status and the body of the answer, after a blank line
     */
    private static String request(Server server, String path, String contentType, byte[] body) throws IOException
    {
        HttpURLConnection lConnection = (HttpURLConnection)new URL("http://localhost:" + server.getConnectors()[0].getLocalPort() + path).openConnection();
        // A hanging server then fails the test after ten seconds instead of blocking it.
        lConnection.setReadTimeout(10000);
        if (body != null)
        {
            lConnection.setDoOutput(true);
            lConnection.setRequestProperty("Content-Type", contentType);
            lConnection.getOutputStream().write(body);
        }
        int lStatus = lConnection.getResponseCode();
        // For status 400 and up getInputStream throws, so the error stream is read; it can be null
        // when there is no body.
        InputStream lInputStream = lStatus < 400 ? lConnection.getInputStream() : lConnection.getErrorStream();
        ByteArrayOutputStream lAnswer = new ByteArrayOutputStream();
        if (lInputStream != null) IOUtil.copy(lInputStream, lAnswer);
        // Status 200 with body "a=1,2\n" gives "200\n\na=1,2\n".
        return lStatus + "\n\n" + lAnswer.toString("UTF-8");
    }

    private static String upload(Server server, String path, byte[] file) throws IOException
    {
        ByteArrayOutputStream lBody = new ByteArrayOutputStream();
        // Two plain fields, title and note, then the file part report.pdf, each opened by the
        // boundary and separated by CRLFs.
        lBody.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"title\"\r\n\r\nReport\r\n"
                + "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"note\"\r\n\r\nfirst\r\n"
                + "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"report.pdf\"\r\n"
                + "Content-Type: application/pdf\r\n\r\n").getBytes("UTF-8"));
        lBody.write(file);
        // The CRLF ends the file content; the trailing "--" closes the whole body.
        lBody.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
        return request(server, path, "multipart/form-data; boundary=" + BOUNDARY, lBody.toByteArray());
    }

    private static byte[] randomBytes(int size)
    {
        byte[] lBytes = new byte[size];
        // Random content lets the byte comparison show the file was stored whole and unchanged.
        new Random().nextBytes(lBytes);
        return lBytes;
    }

    @Test
    public void uploadIsStoredInTheDocstoreAndItsFieldsReachTheApp() throws Exception
    {
        byte[] lFile = randomBytes(3000);
        // Folder comes from the query; title, note and file from the body.
        assertEquals("200\n\nfile=report.pdf\nfolder=tests\nnote=first\ntitle=Report\n",
                upload(cServer, "/upload?folder=tests", lFile));
        assertArrayEquals(lFile, Files.readAllBytes(new File("target/docstore/tests/report.pdf").toPath()));
        // a value with & stays whole in the docstore url
        upload(cServer, "/upload?folder=R%26D", lFile);
        // %26 decodes to &, so the folder is "R&D".
        assertArrayEquals(lFile, Files.readAllBytes(new File("target/docstore/R&D/report.pdf").toPath()));
    }

    @Test
    public void getAndUrlencodedPostPassThroughUntouched() throws Exception
    {
        // The repeated parameter a reaches the app as both values, joined by a comma.
        assertEquals("200\n\na=1,2\n", request(cServer, "/upload?a=1&a=2", null, null));
        // Query and body parameters reach the app together.
        assertEquals("200\n\nq=3\nx=1\ny=2\n",
                request(cServer, "/upload?q=3", "application/x-www-form-urlencoded", "x=1&y=2".getBytes("UTF-8")));
    }

    @Test
    public void docstoreErrorAnswers500WithoutCallingTheApp() throws Exception
    {
        // no folder parameter: the docstore path keeps its %folder% token, which the docstore refuses
        assertEquals("500\n\n", upload(cServer, "/upload", randomBytes(3000)));
        // a body cut off in the file: the parse fails, and the docstore thread must not wait for the rest
        assertTrue(request(cServer, "/upload?folder=tests", "multipart/form-data; boundary=" + BOUNDARY, ("--" + BOUNDARY
                + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"cut.pdf\"\r\n\r\nabc").getBytes("UTF-8")).startsWith("500\n"));
        // Waits at most 50 times 100 ms, five seconds, leaving early once no such thread is left.
        for (int i = 0; i < 50 && docstoreThreadReadsThePipe(); i++) Thread.sleep(100);
        assertFalse(docstoreThreadReadsThePipe());
    }

    private static boolean docstoreThreadReadsThePipe()
    {
        for (Map.Entry<Thread, StackTraceElement[]> lEntry : Thread.getAllStackTraces().entrySet())
        {
            // Arrays.toString spells each frame as class.method, so the text search finds a thread
            // named DocstoreServlet... that sits in a pipe read.
            if (lEntry.getKey().getName().startsWith("DocstoreServlet") && Arrays.toString(lEntry.getValue()).contains("PipedInputStream.read")) return true;
        }
        return false;
    }

    @Test
    public void unreachableDocstoreAnswers500() throws Exception
    {
        // Binding port 0 and closing it gives a port that nothing listens on now.
        ServerSocket lClosed = new ServerSocket(0);
        lClosed.close();
        String lBaseurl = ConfigurationProperties.get().getProperty("DocstoreFilter.baseurl");
        // Set before the second server starts; the finally block restores it for the tests that
        // follow.
        ConfigurationProperties.get().setProperty("DocstoreFilter.baseurl", "http://localhost:" + lClosed.getLocalPort());
        // A free port keeps it apart from cServer.
        Server lServer = start(0);
        try
        {
            // larger than the filter's pipe, so the parse waits on the docstore thread
            assertTrue(upload(lServer, "/upload?folder=tests", randomBytes(100000)).startsWith("500\n"));
        }
        finally
        {
            lServer.stop();
            ConfigurationProperties.get().setProperty("DocstoreFilter.baseurl", lBaseurl);
        }
    }
}
