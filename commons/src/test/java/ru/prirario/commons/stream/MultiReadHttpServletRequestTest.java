/*
 * Checks that the request wrapper lets the body be read more than once, as a byte stream, through
 * a reader and as a string, each time giving the whole body.
 */
package ru.prirario.commons.stream;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.util.StreamUtils;

public class MultiReadHttpServletRequestTest {

    @Test
    public void bodyCanBeReadTwice() throws Exception {
        MockHttpServletRequest original = new MockHttpServletRequest("POST", "/pay");
        original.setCharacterEncoding("UTF-8");
        original.setContent("amount=100".getBytes(StandardCharsets.UTF_8));

        MultiReadHttpServletRequest request = new MultiReadHttpServletRequest(original);
        // A plain servlet request refuses getReader after getInputStream, so reading in this order
        // is what the wrapper must make work.
        assertEquals("amount=100", StreamUtils.copyToString(request.getInputStream(), StandardCharsets.UTF_8));
        assertEquals("amount=100", request.getReader().readLine());
        assertEquals("amount=100", request.getRequestBody());
    }

    @Test
    public void bodyWithoutCharset() throws Exception {
        MockHttpServletRequest original = new MockHttpServletRequest("POST", "/pay");
        // No charset is set here, and ASCII bytes read the same in UTF-8, so this case does not
        // fix which charset the wrapper falls back to.
        original.setContent("amount=100".getBytes(StandardCharsets.US_ASCII));

        assertEquals("amount=100", new MultiReadHttpServletRequest(original).getRequestBody());
    }
}
