/*
 * Servlet filter that rejects requests whose parameters cannot be parsed. It forces parameter
 * parsing up front, answers 400 on any exception and passes other requests on unchanged.
 */
package ru.prirario.commons.spring.filters;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;

public class ValidationFilter implements Filter {

    private static final Logger logger = LoggerFactory.getLogger(ValidationFilter.class);

    @Override
    public void init(FilterConfig filterConfig) {
        logger.debug("Initiating ValidationFilter");
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest httpReq = (HttpServletRequest) request;
        HttpServletResponse httpRes = (HttpServletResponse) response;
        try {
            // The result is discarded, since the call is made only to trigger parsing so failures
            // surface here rather than in later handlers.
            httpReq.getParameterMap();
        } catch (Exception ex) {
            logger.debug("Can't parse requestParameterMap. Request: {} rejected", httpReq.getRequestURL());
            httpRes.setStatus(HttpStatus.BAD_REQUEST.value());
            // Returning skips chain.doFilter, so only the 400 status is set here and no body is
            // written.
            return;
        }
        chain.doFilter(request, response);
    }

    @Override
    public void destroy() {
        logger.debug("Destroying ValidationFilter");
    }

}
