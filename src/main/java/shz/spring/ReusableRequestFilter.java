/*
 * Servlet filter that wraps each incoming request in a ReusableRequestWrapper so that later code
 * can read the body more than once. A request that is already such a wrapper is passed on as is,
 * so its body is never buffered a second time.
 */
package shz.spring;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

/**
 * 可重用{@code HttpServletRequest}的{@code Filter}
 *
 */
public final class ReusableRequestFilter implements Filter {
    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        if (servletRequest instanceof ReusableRequestWrapper)
            filterChain.doFilter(servletRequest, servletResponse);
        else filterChain.doFilter(new ReusableRequestWrapper((HttpServletRequest)servletRequest), servletResponse);
    }
}
