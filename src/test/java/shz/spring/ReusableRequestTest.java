/*
 * Tests ReusableRequestFilter and ReusableRequestWrapper. The filter hands the chain a wrapper
 * whose body can be read repeatedly, as bytes or as text. The wrapper merges extra parameters with
 * the request's own, and both form parameters and non-text bodies survive wrapping.
 */
package shz.spring;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletInputStream;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.util.StreamUtils;

class ReusableRequestTest {
    @Test
    void filterWrapsOnceAndBodyRereads() throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/");
        request.setCharacterEncoding("UTF-8");
        request.setContent("正文\nbody".getBytes(StandardCharsets.UTF_8));
        MockFilterChain chain = new MockFilterChain();
        new ReusableRequestFilter().doFilter(request, new MockHttpServletResponse(), chain);

        // MockFilterChain records the request it was called with, and that request must be the
        // wrapper.
        ReusableRequestWrapper wrapper = (ReusableRequestWrapper)chain.getRequest();
        assertEquals("正文\nbody", StreamUtils.copyToString(wrapper.getInputStream(), StandardCharsets.UTF_8));
        // A second full read returns the same text, so the body is cached rather than consumed.
        assertEquals("正文\nbody", StreamUtils.copyToString(wrapper.getInputStream(), StandardCharsets.UTF_8));
        // The reader decodes the cached bytes with the declared UTF-8 encoding.
        assertEquals("正文", wrapper.getReader().readLine());

        MockFilterChain again = new MockFilterChain();
        new ReusableRequestFilter().doFilter(wrapper, new MockHttpServletResponse(), again);
        // Filtering a request that is already a wrapper passes it on unchanged instead of nesting
        // another wrapper.
        assertSame(wrapper, again.getRequest());
    }

    @Test
    void extraParamsJoinRequestParams() {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/");
        request.setCharacterEncoding("UTF-8");
        request.addParameter("a", "1");
        Map<String, Object> extra = new HashMap<>();
        extra.put("b", 2);
        extra.put("c", new String[] {"x", "y"});
        extra.put("d", null);

        ReusableRequestWrapper wrapper = new ReusableRequestWrapper(request, extra);
        assertEquals("1", wrapper.getParameter("a"));
        // Non-string extras are exposed as strings, so Integer 2 becomes "2", while arrays keep
        // their elements.
        assertEquals("2", wrapper.getParameter("b"));
        assertArrayEquals(new String[] {"x", "y"}, wrapper.getParameterValues("c"));
        assertNull(wrapper.getParameter("d"));
        // A null extra value reads as absent through both accessors.
        assertNull(wrapper.getParameterValues("d"));
    }

    @Test
    void formParamsAndBinaryBodyKept() throws Exception {
        // 同容器：请求体一经读取，表单参数不再解析；未声明编码
        MockHttpServletRequest form = new MockHttpServletRequest("POST", "/") {
            boolean read;

            @Override
            public ServletInputStream getInputStream() {
                read = true;
                return super.getInputStream();
            }

            @Override
            public Map<String, String[]> getParameterMap() {
                return read ? Collections.emptyMap() : super.getParameterMap();
            }
        };
        form.setContentType("application/x-www-form-urlencoded");
        form.addParameter("a", "1");
        // This passes only if the wrapper still gets parameter a, even though the mock hides
        // parameters once getInputStream has been called.
        assertEquals("1", new ReusableRequestWrapper(form).getParameter("a"));

        MockHttpServletRequest binary = new MockHttpServletRequest("POST", "/");
        binary.setCharacterEncoding("UTF-8");
        // The last byte is not valid UTF-8, so an exact match proves the body is kept as raw bytes
        // and never decoded and re-encoded.
        byte[] bytes = {(byte)0x89, 'P', 'N', 'G', (byte)0xFF};
        binary.setContent(bytes);
        ReusableRequestWrapper wrapper = new ReusableRequestWrapper(binary);
        assertArrayEquals(bytes, StreamUtils.copyToByteArray(wrapper.getInputStream()));
        // A request without parameters gives null on lookup.
        assertNull(wrapper.getParameterValues("a"));
    }
}
