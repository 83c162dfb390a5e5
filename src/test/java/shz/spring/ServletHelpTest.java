/*
 * Checks ServletHelp against Spring's servlet mocks. The tests cover thread-bound request and
 * response lookup, client IP from proxy headers, Ajax detection, and request bodies read from
 * JSON, query strings or plain text. They also cover JSON, HTML, image and download responses
 * written with given or default headers, including how a throwable is turned into a code and
 * message and what reaches the reporting callback.
 */
package shz.spring;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import shz.Response;
import shz.msg.FailureMessage;
import shz.msg.ServerFailure;

class ServletHelpTest {
    /**
     * Because this exception is itself a FailureMessage, its own code 403 reaches the response
     * instead of the internal-error default.
     */
    static final class Denied extends RuntimeException implements FailureMessage {
        public int code() {
            return 403;
        }

        public String msg() {
            return "denied";
        }
    }

    @Test
    void currentRequestAndResponse() {
        // With no attributes bound to the thread, both lookups give null.
        assertNull(ServletHelp.getRequest());
        assertNull(ServletHelp.getResponse());
        MockHttpServletRequest request = new MockHttpServletRequest();
        MockHttpServletResponse response = new MockHttpServletResponse();
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request, response));
        try {
            assertSame(request, ServletHelp.getRequest());
            assertSame(response, ServletHelp.getResponse());
        } finally {
            // Resetting in finally clears the thread-bound attributes so that later tests start
            // with none.
            RequestContextHolder.resetRequestAttributes();
        }
    }

    @Test
    void getIpFollowsProxyHeaders() {
        MockHttpServletRequest request = new MockHttpServletRequest();
        // The mock's remote address is used when no proxy header is present.
        assertEquals("127.0.0.1", ServletHelp.getIp(request));
        request.addHeader("proxy-client-ip", "unknown");
        request.addHeader("wl-proxy-client-ip", "10.0.0.2");
        // proxy-client-ip holds unknown, which is passed over in favour of the next header.
        assertEquals("10.0.0.2", ServletHelp.getIp(request));
        request.addHeader("x-forwarded-for", "10.0.0.1, 10.0.0.9");
        // x-forwarded-for takes precedence over both other headers, and only its first
        // comma-separated entry is returned.
        assertEquals("10.0.0.1", ServletHelp.getIp(request));
    }

    @Test
    void isAjax() {
        MockHttpServletRequest request = new MockHttpServletRequest();
        assertFalse(ServletHelp.isAjax(request));
        request.addHeader("x-requested-with", "XMLHttpRequest");
        assertTrue(ServletHelp.isAjax(request));
        request = new MockHttpServletRequest();
        request.addHeader("accept", "application/json");
        // Either the XMLHttpRequest marker or a JSON Accept header is enough to mark a request as
        // Ajax.
        assertTrue(ServletHelp.isAjax(request));
    }

    @Test
    void getRequestBody() {
        MockHttpServletRequest json = new MockHttpServletRequest("POST", "/");
        json.addHeader("content-type", "application/json;charset=GBK");
        json.setContent("{\"a\":\"值\"}".getBytes(Charset.forName("GBK")));
        // The body is decoded with the charset named in content-type, here GBK.
        assertEquals("{\"a\":\"值\"}", ServletHelp.getRequestBody(json));
        json = new MockHttpServletRequest("POST", "/");
        json.addHeader("content-type", "application/json");
        json.setContent("{\"a\":\"值\"}".getBytes(StandardCharsets.UTF_8));
        // No charset is declared here, yet the UTF-8 bytes must still decode to the same text.
        assertEquals("{\"a\":\"值\"}", ServletHelp.getRequestBody(json));
        json.setContent("{\"a\":\"值\"}".getBytes(StandardCharsets.UTF_8));
        // Fresh content is set before wrapping, and reading through the wrapper must give the same
        // text.
        assertEquals("{\"a\":\"值\"}", ServletHelp.getRequestBody(new ReusableRequestWrapper(json)));

        MockHttpServletRequest query = new MockHttpServletRequest("GET", "/");
        query.setQueryString("b=2&a=1&c");
        // A GET without a body is rendered from its query string as a JSON object in query order,
        // so b=2&a=1&c gives b, then a, then c with an empty value.
        assertEquals("{\"b\":\"2\",\"a\":\"1\",\"c\":\"\"}", ServletHelp.getRequestBody(query));

        MockHttpServletRequest text = new MockHttpServletRequest("POST", "/");
        text.setCharacterEncoding("UTF-8");
        text.addHeader("content-type", "text/plain");
        text.setContent("纯文本".getBytes(StandardCharsets.UTF_8));
        assertEquals("纯文本", ServletHelp.getRequestBody(new ReusableRequestWrapper(text)));
    }

    @Test
    void responseJsonWithGivenOrDefaultHeaders() throws Exception {
        MockHttpServletResponse response = new MockHttpServletResponse();
        ServletHelp.responseJson(response, Collections.singletonMap("x-trace", "7"), Response.fail(ServerFailure.INTERNAL_ERROR));
        // Given headers replace the defaults: x-trace is set, but no CORS header appears.
        assertEquals("7", response.getHeader("x-trace"));
        assertNull(response.getHeader("access-control-allow-origin"));
        assertTrue(response.getContentType().startsWith("application/json"));
        assertEquals("{\"code\":500,\"msg\":\"服务器内部错误\"}", response.getContentAsString(StandardCharsets.UTF_8));

        response = new MockHttpServletResponse();
        ServletHelp.responseJson(response, null, Response.fail(ServerFailure.INTERNAL_ERROR));
        assertEquals("*", response.getHeader("access-control-allow-origin"));
        // With null headers the defaults apply, including a wildcard CORS origin and keep-alive.
        assertEquals("keep-alive", response.getHeader("connection"));
    }

    @Test
    void responseJsonForThrowable() throws Exception {
        List<String> reported = new ArrayList<>();
        MockHttpServletResponse response = new MockHttpServletResponse();
        ServletHelp.responseJson(response, null, new IllegalStateException("boom"), reported::add);
        // A throwable that is not a FailureMessage becomes INTERNAL_ERROR, and its code 500 also
        // becomes the HTTP status.
        assertEquals(500, response.getStatus());
        assertEquals("close", response.getHeader("connection"));
        // This call answers with connection close and hands the reporter one line of the form
        // code:500,msg:...
        assertEquals(Collections.singletonList("code:500,msg:服务器内部错误"), reported);

        response = new MockHttpServletResponse();
        ServletHelp.responseJson(response, null, new Denied(), reported::add);
        assertEquals(403, response.getStatus());
        assertEquals("{\"code\":403,\"msg\":\"denied\"}", response.getContentAsString());
        // The denied call added nothing, so the reporter received only the internal error's line.
        assertEquals(1, reported.size());
    }

    @Test
    void responseViewUsesResponseCharset() throws Exception {
        MockHttpServletResponse response = new MockHttpServletResponse();
        ServletHelp.responseView(response, null, "<p>中文</p>".getBytes(StandardCharsets.UTF_8));
        // Null headers give an HTML content type, and the bytes are written unchanged.
        assertTrue(response.getContentType().startsWith("text/html"));
        assertEquals("<p>中文</p>", response.getContentAsString(StandardCharsets.UTF_8));

        Charset gbk = Charset.forName("GBK");
        response = new MockHttpServletResponse();
        ServletHelp.responseView(response, Collections.singletonMap("content-type", "text/html; charset=GBK"), "中文".getBytes(gbk));
        // A content-type header naming GBK is applied, and the GBK bytes pass through without
        // re-encoding.
        assertArrayEquals("中文".getBytes(gbk), response.getContentAsByteArray());
    }

    @Test
    void responseImageFromStreamOrPath() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", png);

        MockHttpServletResponse response = new MockHttpServletResponse();
        // With no type given, the type is detected from the stream's content, and no
        // Content-Length header is set.
        ServletHelp.responseImage(response, null, null, new ByteArrayInputStream(png.toByteArray()));
        assertTrue(response.getContentType().startsWith("image/png"));
        assertNull(response.getHeader("Content-Length"));
        assertEquals(3, ImageIO.read(new ByteArrayInputStream(response.getContentAsByteArray())).getWidth());

        File file = File.createTempFile("shz", ".png");
        file.deleteOnExit();
        Files.write(file.toPath(), png.toByteArray());
        response = new MockHttpServletResponse();
        // The declared jpg type produces image/jpeg even though the file holds PNG data, and the
        // output still decodes to an image 3 pixels wide.
        ServletHelp.responseImage(response, "jpg", file.getPath());
        assertTrue(response.getContentType().startsWith("image/jpeg"));
        assertEquals(3, ImageIO.read(new ByteArrayInputStream(response.getContentAsByteArray())).getWidth());
    }

    @Test
    void downloadStreamOrFile() throws Exception {
        byte[] pdf = "%PDF-1.4 content".getBytes(StandardCharsets.US_ASCII);
        MockHttpServletResponse response = new MockHttpServletResponse();
        // The limit of 4 cuts the body to its first 4 bytes and sets a matching content length.
        // The type is detected from the content, and the file name goes into Content-Disposition.
        ServletHelp.download(response, null, null, "a.pdf", new ByteArrayInputStream(pdf), 4);
        assertTrue(response.getContentType().startsWith("application/pdf"));
        assertEquals("attachment; filename=a.pdf", response.getHeader("Content-Disposition"));
        assertEquals("%PDF", response.getContentAsString());
        assertEquals(4, response.getContentLength());

        File file = File.createTempFile("shz", ".txt");
        file.deleteOnExit();
        Files.write(file.toPath(), pdf);
        response = new MockHttpServletResponse();
        // The path overload takes the file's own name, and Long.MAX_VALUE as the limit sends the
        // whole file.
        ServletHelp.download(response, "txt", file.getPath(), Long.MAX_VALUE);
        assertEquals("attachment; filename=" + file.getName(), response.getHeader("Content-Disposition"));
        assertArrayEquals(pdf, response.getContentAsByteArray());
    }
}
