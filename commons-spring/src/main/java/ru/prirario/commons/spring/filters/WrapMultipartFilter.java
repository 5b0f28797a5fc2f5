/*
 * Servlet filter that parses multipart requests with one shared CommonsMultipartResolver, sends
 * the parsed request down the chain and cleans up its parsed data afterwards. Non-multipart
 * requests pass through untouched. If parsing fails, the error is logged and the original request
 * is forwarded instead.
 */
package ru.prirario.commons.spring.filters;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.multipart.commons.CommonsMultipartResolver;

public class WrapMultipartFilter implements Filter {

    private static final Logger logger = LoggerFactory.getLogger(WrapMultipartFilter.class);
    /**
     * One resolver serves all instances and requests, and its encoding is set once in the static
     * block.
     */
    private static final CommonsMultipartResolver COMMONS_MULTIPART_RESOLVER = new CommonsMultipartResolver();

    static {
        // UTF-8 is used when a request declares no character encoding.
        COMMONS_MULTIPART_RESOLVER.setDefaultEncoding(StandardCharsets.UTF_8.name());
    }

    @Override
    public void init(FilterConfig filterConfig) {
        logger.debug("Initiating WrapMultipartFilter");
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest httpReq = (HttpServletRequest) request;
        if (COMMONS_MULTIPART_RESOLVER.isMultipart(httpReq)) {
            ServletRequest wrapped = wrapMultipartRequestSilently(httpReq);
            try {
                chain.doFilter(wrapped, response);
            } finally {
                // Cleanup runs only for a wrapper created here. When parsing failed or the request
                // was already multipart, the original object comes back and this identity check
                // skips it.
                if (wrapped != request) {
                    COMMONS_MULTIPART_RESOLVER.cleanupMultipart((MultipartHttpServletRequest) wrapped);
                }
            }
        } else {
            chain.doFilter(request, response);
        }
    }

    /**
     * Returns the request itself when it is already a MultipartHttpServletRequest, so it is not
     * parsed twice, or when resolving throws.
     */
    private ServletRequest wrapMultipartRequestSilently(HttpServletRequest request) {
        try {
            if (request instanceof MultipartHttpServletRequest) {
                return request;
            } else {
                return COMMONS_MULTIPART_RESOLVER.resolveMultipart(request);
            }
        } catch (Exception ex) {
            logger.info("Can't parse multipart form data.", ex);
        }
        return request;
    }

    @Override
    public void destroy() {
        logger.debug("Destroying WrapMultipartFilter");
    }
}
