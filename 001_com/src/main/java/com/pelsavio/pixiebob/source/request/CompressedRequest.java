/*
 * Wraps an incoming request so its body is read through gzip decompression, while the other
 * request methods pass straight to the wrapped request.
 */
package com.pelsavio.pixiebob.source.request;

import java.io.IOException;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class CompressedRequest extends HttpServletRequestWrapper {
    public CompressedRequest(HttpServletRequest request) {
        super(request);
    }

    @Override
    public ServletInputStream getInputStream() throws IOException {
        return new WrappedServletInputStream(super.getInputStream());
    }
}
