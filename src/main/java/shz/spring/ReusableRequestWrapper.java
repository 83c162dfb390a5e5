/*
 * Request wrapper that reads the whole body into a byte array when it is built and returns a fresh
 * stream over those bytes on every getInputStream or getReader call, so the body can be read many
 * times. Parameters are copied into its own map, optionally merged with extra values, and both
 * parameter getters read only that map.
 */
package shz.spring;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Map;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

import org.springframework.web.util.ContentCachingRequestWrapper;

import shz.IOHelp;
import shz.PRException;
import shz.ToMap;
import shz.Validator;

/**
 * 可重用{@code HttpServletRequest}
 *
 */
public class ReusableRequestWrapper extends ContentCachingRequestWrapper {
    /**
     * Taken from the request's character encoding and used by getReader to decode the cached body.
     */
    private final Charset charset;
    private final byte[] body;

    /**
     * Stays null when the request had no parameters and no extras were given, and the getters then
     * return null.
     */
    private Map<String, String[]> parameterMap;

    public ReusableRequestWrapper(HttpServletRequest request) {
        super(request);
        charset = Charset.forName(getCharacterEncoding());
        // Parameters are read before the body is consumed, because for form posts the container
        // may parse them from the body, which the read below exhausts.
        Map<String, String[]> parameterMap = super.getParameterMap();
        if (Validator.nonEmpty(parameterMap)) {
            this.parameterMap = ToMap.<String, String[]>get(parameterMap.size()).build();
            this.parameterMap.putAll(parameterMap);
        }

        try {
            // The original stream is read to its end exactly once, here in the constructor; every
            // later read is served from this array.
            body = IOHelp.read(super.getInputStream());
        } catch (IOException e) {
            throw PRException.of(e);
        }
    }

    public ReusableRequestWrapper(HttpServletRequest request, Map<String, Object> extraParams) {
        this(request);
        if (Validator.nonEmpty(extraParams)) {
            Map<String, String[]> requestParams = parameterMap;
            // The map is rebuilt with room for both sets, and extras are added after the request
            // parameters, so an extra with the same name replaces them. Example: request a=1 plus
            // extra a=2 gives a=[2].
            parameterMap = ToMap.<String, String[]>get((Validator.nonEmpty(parameterMap) ? parameterMap.size() : 0) + extraParams.size()).build();
            if (Validator.nonEmpty(requestParams))
                parameterMap.putAll(requestParams);
            extraParams.forEach(this::addParameter);
        }
    }

    /**
     * Null values are dropped; a String becomes a one-element array and any other object is stored
     * as its String.valueOf text, so Integer 5 becomes ["5"].
     */
    private void addParameter(String name, Object value) {
        if (value != null) {
            if (value instanceof String[])
                parameterMap.put(name, (String[])value);
            else if (value instanceof String)
                parameterMap.put(name, new String[] {(String)value});
            else parameterMap.put(name, new String[] {String.valueOf(value)});
        }
    }

    @Override
    public final ServletInputStream getInputStream() {
        // Each call wraps the same byte array in a new stream that starts at position zero.
        return new ReusableServletInputStream(body);
    }

    public static final class ReusableServletInputStream extends ServletInputStream {
        private final ByteArrayInputStream bais;

        ReusableServletInputStream(byte[] body) {
            bais = new ByteArrayInputStream(body);
        }

        @Override
        public boolean isFinished() {
            return false;
        }

        @Override
        public boolean isReady() {
            return false;
        }

        @Override
        public void setReadListener(ReadListener readListener) {
        }

        @Override
        public int read() {
            // Returns -1 once the cached bytes are used up, as ByteArrayInputStream does.
            return bais.read();
        }
    }

    @Override
    public final BufferedReader getReader() {
        return IOHelp.getBr(getInputStream(), charset);
    }

    @Override
    public final String getParameter(String name) {
        // Returns only the first value, and an empty array counts as absent.
        if (Validator.isEmpty(parameterMap))
            return null;
        String[] values = parameterMap.get(name);
        if (Validator.isEmpty(values))
            return null;
        return values[0];
    }

    @Override
    public final String[] getParameterValues(String name) {
        if (Validator.isEmpty(parameterMap))
            return null;
        String[] values = parameterMap.get(name);
        if (Validator.isEmpty(values))
            return null;
        return values;
    }
}
