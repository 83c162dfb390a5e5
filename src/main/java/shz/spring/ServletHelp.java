/*
 * Static helpers for servlet requests and responses. They fetch the current request or response
 * from Spring's thread-bound request attributes, find a client address from proxy headers, read a
 * request body, and write JSON, HTML, images and file downloads. Every writing method starts with
 * initHeaders, which either applies the caller's headers or fills in default JSON and cross-origin
 * headers. The method then adjusts the content type and streams the payload. I/O failures are
 * rethrown wrapped by PRException.of.
 */
package shz.spring;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.util.ContentCachingRequestWrapper;

import shz.FileHelp;
import shz.IOHelp;
import shz.PRException;
import shz.RegexHelp;
import shz.Response;
import shz.ToMap;
import shz.Validator;
import shz.msg.FailureMessage;
import shz.msg.ServerFailure;

/**
 * {@code Servlet}帮助类
 *
 * @see javax.servlet.http.HttpServletRequest
 * @see javax.servlet.http.HttpServletResponse
 */
public final class ServletHelp {
    /**
     * 从{@link RequestContextHolder}上下文中获取{@code HttpServletRequest}
     *
     * @return HttpServletRequest or null
     */
    public static HttpServletRequest getRequest() {
        // Returns null on a thread with no bound request attributes; the cast expects servlet
        // request attributes.
        ServletRequestAttributes attributes = (ServletRequestAttributes)RequestContextHolder.getRequestAttributes();
        if (attributes == null)
            return null;
        return attributes.getRequest();
    }

    /**
     * 从{@link RequestContextHolder}上下文中获取{@code HttpServletResponse}
     *
     * @return HttpServletResponse or null
     */
    public static HttpServletResponse getResponse() {
        // Uses the same lookup as getRequest; the response may also be null when the attributes
        // were created without one.
        ServletRequestAttributes attributes = (ServletRequestAttributes)RequestContextHolder.getRequestAttributes();
        if (attributes == null)
            return null;
        return attributes.getResponse();
    }

    // 获取ip
    public static String getIp(HttpServletRequest request) {
        String ip;
        if (isIp(ip = request.getHeader("x-forwarded-for")))
            return ip.split(",")[0].trim();
        if (isIp(ip = request.getHeader("proxy-client-ip")))
            return ip;
        if (isIp(ip = request.getHeader("wl-proxy-client-ip")))
            return ip;
        if (isIp(ip = request.getHeader("http_client_ip")))
            return ip;
        if (isIp(ip = request.getHeader("http_x_forwarded_for")))
            return ip.split(",")[0].trim();
        // Falls back to the socket's remote address and cuts it at the first comma; the result can
        // be null.
        if ((ip = request.getRemoteAddr()) != null && ip.contains(","))
            return ip.substring(0, ip.indexOf(",")).trim();
        return ip;
    }

    private static boolean isIp(String ip) {
        // Rejects only null, empty and the literal unknown, in any case; the value's address
        // format is not checked.
        return ip != null && ip.length() > 0 && !"unknown".equalsIgnoreCase(ip);
    }

    // 是否是ajax请求
    public static boolean isAjax(HttpServletRequest request) {
        // An Accept header containing application/json, or an X-Requested-With header containing
        // XMLHttpRequest, marks the request as AJAX.
        String header = request.getHeader("accept");
        if (header != null && header.contains("application/json"))
            return true;

        header = request.getHeader("x-requested-with");
        return header != null && header.contains("XMLHttpRequest");
    }

    /**
     * 获取请求体
     *
     * @return 请求体字符串
     */
    public static String getRequestBody(HttpServletRequest request) {
        if (request == null)
            return null;

        String header = request.getHeader("content-type");
        // JSON bodies are read from the input stream. The request's charset is used only when the
        // content type names one; otherwise UTF-8 is used.
        if (header != null && header.contains("application/json")) {
            try {
                StringWriter sw = new StringWriter();
                IOHelp.read(IOHelp.getBr(request.getInputStream(), header.contains("charset") ? Charset.forName(request.getCharacterEncoding()) : StandardCharsets.UTF_8), sw);
                return sw.toString();
            } catch (IOException e) {
                throw PRException.of(e);
            }
        }

        // 尝试从查询参数解析
        String queryString = request.getQueryString();
        // Without a JSON content type, a non-blank query string becomes a JSON object of its
        // pairs, and a key without = maps to an empty string. For example, a=1&b gives
        // {"a":"1","b":""}. Only the text between the first and second = is kept as the value.
        if (Validator.nonBlank(queryString)) {
            String[] array = queryString.split("&");
            return JSON.toJSONString(
                ToMap.explicitCollect(Arrays.stream(array).map(s -> s.split("=")), kv -> kv[0], kv -> kv.length > 1 ? kv[1] : "", array.length));
        }

        // 尝试从ContentCachingRequestWrapper中获取
        ContentCachingRequestWrapper requestWrapper = (ContentCachingRequestWrapper)request;
        // As a last resort, this reads the bytes that ContentCachingRequestWrapper has cached,
        // which are only those already read from the body. The cast requires the request to be
        // such a wrapper.
        try {
            return new String(requestWrapper.getContentAsByteArray(), requestWrapper.getCharacterEncoding());
        } catch (UnsupportedEncodingException e) {
            throw PRException.of(e);
        }
    }

    /**
     * 响应Json
     */
    public static void responseJson(HttpServletResponse response, Map<String, String> headers, Response<?> result) {
        initHeaders(response, headers);

        // A blank content type is set to JSON in UTF-8, while a non-JSON type gets a second
        // content-type header added instead of being replaced.
        String contentType = response.getContentType();
        if (Validator.isBlank(contentType))
            response.setHeader("content-type", "application/json; charset=utf-8");
        else if (!contentType.contains("application/json"))
            response.addHeader("content-type", "application/json");

        try {
            PrintWriter writer = response.getWriter();
            writer.write(JSON.toJSONString(result));
            writer.flush();
            // Closing the writer after flushing commits the response, so nothing more can be
            // written to it.
            writer.close();
            response.flushBuffer();
        } catch (IOException e) {
            throw PRException.of(e);
        }
    }

    /**
     * 初始化Headers，未指定headers时补全默认值
     */
    public static void initHeaders(HttpServletResponse response, Map<String, String> headers) {
        // When the caller passes headers, they are set as given and none of the defaults below are
        // applied, so that map must carry every header the response needs.
        if (Validator.nonBlank(headers))
            headers.forEach(response::setHeader);
        else {
            // Each default is set only while its header is still blank, so values already on the
            // response are kept.
            if (Validator.isBlank(response.getHeader("content-type")))
                response.setHeader("content-type", "application/json; charset=utf-8");

            if (Validator.isBlank(response.getHeader("access-control-allow-origin")))
                response.setHeader("access-control-allow-origin", "*"); // 跨域请求

            if (Validator.isBlank(response.getHeader("access-control-allow-headers")))
                response.setHeader("access-control-allow-headers", "*");

            if (Validator.isBlank(response.getHeader("access-control-allow-methods")))
                response.setHeader("access-control-allow-methods", "GET, HEAD, POST, PUT, PATCH, DELETE, OPTIONS, TRACE, CONNECT");

            if (Validator.isBlank(response.getHeader("access-control-allow-credentials")))
                response.setHeader("access-control-allow-credentials", "true");

            if (Validator.isBlank(response.getHeader("connection")))
                response.setHeader("connection", "keep-alive");
        }
    }

    /**
     * 响应Json
     *
     * @param t a exception
     * @param orErrorConsumer t为服务级别异常时的处理
     */
    public static void responseJson(HttpServletResponse response, Map<String, String> headers, Throwable t,
        Consumer<String> orErrorConsumer) {
        // ServerFailure.INTERNAL_ERROR.fail turns the throwable into a FailureMessage. Only when
        // the result is a ServerFailure are its code and message passed to orErrorConsumer, in the
        // form code:<code>,msg:<msg>.
        FailureMessage fail = ServerFailure.INTERNAL_ERROR.fail(t);
        if (fail instanceof ServerFailure && orErrorConsumer != null)
            orErrorConsumer.accept(String.format("code:%d,msg:%s", fail.code(), fail.msg()));

        Response<?> result = Response.fail(fail);
        // The failure's code also serves as the HTTP status.
        response.setStatus(result.getCode());

        String connection = response.getHeader("connection");
        // Forces the connection to close after the error: a keep-alive value is replaced, and any
        // other value gets a second connection header.
        if (connection != null && connection.contains("keep-alive"))
            response.setHeader("connection", "close");
        else response.addHeader("connection", "close");

        responseJson(response, headers, result);
    }

    /**
     * 响应视图
     */
    public static void responseView(HttpServletResponse response, Map<String, String> headers, byte[] bytes) {
        initHeaders(response, headers);

        String contentType = response.getContentType();
        // A blank or JSON content type, for example one left by the initHeaders defaults, is
        // replaced with HTML in UTF-8.
        if (Validator.isBlank(contentType) || contentType.contains("application/json"))
            response.setHeader("content-type", "text/html; charset=utf-8");
        else if (!contentType.contains("text/html"))
            response.addHeader("content-type", "text/html");

        try {
            PrintWriter writer = response.getWriter();
            // Takes the charset from the final content type via the regex's second group, so
            // text/html; charset=utf-8 yields utf-8. The name is upper-cased before lookup, and
            // UTF-8 is used when none is found.
            String charset = RegexHelp.find(response.getContentType(), 0, "(\"|;)\\s*charset=\\s*([\\w-]+)", 2);

            String msg;
            if (Validator.isBlank(charset))
                msg = new String(bytes, StandardCharsets.UTF_8);
            else msg = new String(bytes, Charset.forName(charset.toUpperCase(Locale.ENGLISH)));

            writer.write(msg);
            writer.flush();
            writer.close();
            response.flushBuffer();
        } catch (IOException e) {
            throw PRException.of(e);
        }
    }

    /**
     * 响应图像
     */
    public static void responseImage(HttpServletResponse response, Map<String, String> headers, String type,
        InputStream is) {
        initHeaders(response, headers);

        // Without a type, the image format is sniffed from the stream only if it supports mark, so
        // that reading the header can be undone; otherwise jpg is assumed.
        if (Validator.isBlank(type))
            type = is.markSupported() ? FileHelp.getFileType(is) : "jpg";
        OutputStream os = null;
        try {
            response.setContentType(getContentType(type));
            os = response.getOutputStream();
            // ImageIO decodes the image and re-encodes it in the given format, so type must name a
            // format that ImageIO can write.
            ImageIO.write(ImageIO.read(is), type, os);
        } catch (IOException e) {
            throw PRException.of(e);
        } finally {
            // Both streams are closed whether or not writing succeeded.
            IOHelp.close(os, is);
        }
    }

    // 获取contentType
    public static String getContentType(String type) {
        // Matching is exact and case-sensitive, so JPG falls through to the octet-stream default,
        // and a null type makes the switch throw NullPointerException.
        switch (type) {
            case "doc":
            case "docx":
                return "application/msword";
            case "xls":
            case "xlsx":
                return "application/vnd.ms-excel";
            case "pdf":
                return "application/pdf";
            case "ppt":
                return "application/vnd.ms-powerpoint";
            case "img":
                return "application/x-img";
            case "bmp":
                return "application/x-bmp";
            case "jpg":
            case "jpeg":
                return "image/jpeg";
            case "gif":
                return "image/gif";
            case "png":
                return "image/png";
            case "svg":
                return "text/html";
            default:
                return "application/octet-stream;charset=ISO8859-1";
        }
    }

    /**
     * 响应图像
     *
     * @param pre 模糊文件类型
     * @param realPath 真实路径
     */
    public static void responseImage(HttpServletResponse response, String pre, String realPath) {
        // requireNonNull turns a file that FileHelp cannot find into a NullPointerException; the
        // image type is left to pre.
        File file = Objects.requireNonNull(FileHelp.findFile(realPath));
        responseImage(response, null, pre, IOHelp.getBis(file));
    }

    /**
     * 下载文件数据
     */
    public static void download(HttpServletResponse response, Map<String, String> headers, String type, String name,
        InputStream is, long limit) {
        initHeaders(response, headers);

        if (Validator.isBlank(type))
            type = is.markSupported() ? FileHelp.getFileType(is) : "*";
        try {
            // The declared length is the smaller of the bytes available right now and limit, so
            // 5000 available with a limit of 1024 declares 1024. For some streams, available is
            // only an estimate.
            response.setContentLength((int)Math.min(is.available(), limit));
            response.setContentType(getContentType(type));
            response.setHeader("Content-Disposition", "attachment; filename=" + name);
            // Streams the data to the response output through IOHelp.read, passing the same limit.
            IOHelp.read(is, limit, 0L, response.getOutputStream(), 1024, null, null);
        } catch (IOException e) {
            throw PRException.of(e);
        }
    }

    /**
     * 下载文件
     *
     * @param pre 模糊文件类型
     * @param realPath 真实路径
     */
    public static void download(HttpServletResponse response, String pre, String realPath, long limit) {
        File file = Objects.requireNonNull(FileHelp.findFile(realPath));
        download(response, null, pre, file.getName(), IOHelp.getBis(file), limit);
    }

    private ServletHelp() {
        // Throwing here blocks instantiation even when the constructor is called through
        // reflection.
        throw new IllegalStateException();
    }
}
