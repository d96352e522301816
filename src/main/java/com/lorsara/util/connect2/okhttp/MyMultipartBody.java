/*
 * Builds an OkHttp multipart request body from a boundary and an ordered list of parts, each with
 * optional headers and its own RequestBody. Builder collects the boundary, a multipart media type
 * and the parts, and build() hands a copy of the list to the body. A single routine,
 * writeOrCountBytes, serves both writeTo and contentLength. In counting mode it writes the framing
 * into a scratch Buffer and adds each part's declared length instead of its bytes, so the counted
 * length matches what writeTo later emits. With abortLength set, contentLength returns -1 without
 * counting anything.
 */
package com.lorsara.util.connect2.okhttp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ByteString;

/**
 * A multipart request body (RFC 2046) like okhttp3.MultipartBody, which can also hide its length:
 * with abortLength(true) contentLength() is -1, so the body goes out chunked, without a
 * Content-Length header.
 */
public final class MyMultipartBody extends RequestBody {
    /**
     * Default type the Builder uses unless setType replaces it.
     */
    public static final MediaType FORM = MediaType.get("multipart/form-data");

    private static final byte[] CRLF = {'\r', '\n'};
    private static final byte[] DASHDASH = {'-', '-'};
    private static final byte[] COLONSPACE = {':', ' '};

    private final ByteString boundary;
    private final MediaType contentType;
    private final List<Part> parts;
    private final boolean abortLength;

    private MyMultipartBody(ByteString boundary, MediaType type, List<Part> parts, boolean abortLength) {
        this.boundary = boundary;
        // The boundary parameter is appended to the type, e.g. boundary "abc" gives
        // "multipart/form-data; boundary=abc"; it must match the delimiter lines writeOrCountBytes
        // writes.
        this.contentType = MediaType.get(type + "; boundary=" + boundary.utf8());
        this.parts = parts;
        this.abortLength = abortLength;
    }

    @Override
    public MediaType contentType() {
        return contentType;
    }

    @Override
    public long contentLength() throws IOException {
        // Nothing is cached, so each call recounts the framing; -1 also comes back when any part's
        // length is unknown.
        return abortLength ? -1L : writeOrCountBytes(null, true);
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        writeOrCountBytes(sink, false);
    }

    /**
     * Writes the body to sink, or only counts its bytes (countBytes, sink null). The count is -1
     * when a part does not know its length.
     */
    private long writeOrCountBytes(BufferedSink sink, boolean countBytes) throws IOException {
        long byteCount = 0L;
        Buffer counter = null;
        if (countBytes) {
            // In counting mode the sink is swapped for a scratch Buffer, so only framing lands
            // there and counter.size() gives its byte count; part bodies are never written to it.
            sink = counter = new Buffer();
        }
        for (Part part : parts) {
            // Each part opens with "--", the boundary and CRLF.
            sink.write(DASHDASH).write(boundary).write(CRLF);
            if (part.headers != null) {
                for (int h = 0; h < part.headers.size(); h++) {
                    sink.writeUtf8(part.headers.name(h)).write(COLONSPACE).writeUtf8(part.headers.value(h)).write(CRLF);
                }
            }
            MediaType type = part.body.contentType();
            if (type != null) {
                sink.writeUtf8("Content-Type: ").writeUtf8(type.toString()).write(CRLF);
            }
            // A part with unknown length (-1) makes counting give up, so the whole body is -1;
            // when writing, that part just gets no Content-Length line.
            long length = part.body.contentLength();
            if (length != -1) {
                sink.writeUtf8("Content-Length: ").writeDecimalLong(length).write(CRLF);
            } else if (countBytes) {
                counter.clear();
                return -1L;
            }
            // The empty line separates the part's headers from its body.
            sink.write(CRLF);
            if (countBytes) {
                // Adds the declared length, not bytes actually produced.
                byteCount += length;
            } else {
                part.body.writeTo(sink);
            }
            sink.write(CRLF);
        }
        // The closing delimiter is "--", the boundary, "--" and CRLF.
        sink.write(DASHDASH).write(boundary).write(DASHDASH).write(CRLF);
        if (countBytes) {
            // Example: boundary "b" and one header-free 5-byte part with no content type gives
            // framing 5 ("--b\r\n") + 19 ("Content-Length: 5\r\n") + 2 + 2 + 7 ("--b--\r\n") = 35,
            // plus 5 body bytes = 40.
            byteCount += counter.size();
            counter.clear();
        }
        return byteCount;
    }

    private static final class Part {
        final Headers headers;
        final RequestBody body;

        Part(Headers headers, RequestBody body) {
            this.headers = headers;
            this.body = body;
        }
    }

    public static final class Builder {
        private final ByteString boundary;
        private MediaType type = FORM;
        private final List<Part> parts = new ArrayList<>();
        private boolean abortLength = false;

        public Builder(String boundary) {
            // Stored UTF-8 encoded; the string is not checked here.
            this.boundary = ByteString.encodeUtf8(boundary);
        }

        public Builder setType(MediaType type) {
            // Only top-level type "multipart" is accepted; null is rejected too.
            if (type == null || !"multipart".equals(type.type())) {
                throw new IllegalArgumentException("multipart != " + type);
            }
            this.type = type;
            return this;
        }

        /**
         * The part's own Content-Type and Content-Length come from body, not from headers.
         */
        public Builder addPart(Headers headers, RequestBody body) {
            parts.add(new Part(headers, body));
            return this;
        }

        /**
         * True: the body reports no length (-1).
         */
        public Builder abortLength(boolean abort) {
            this.abortLength = abort;
            return this;
        }

        public MyMultipartBody build() {
            // A body with no parts is refused.
            if (parts.isEmpty()) {
                throw new IllegalStateException("Multipart body must have at least one part.");
            }
            // The copy keeps later addPart calls on this builder from changing bodies already
            // built.
            return new MyMultipartBody(boundary, type, new ArrayList<>(parts), abortLength);
        }
    }
}
