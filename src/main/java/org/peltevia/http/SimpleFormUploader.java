/*
 * Posts a single string as the whole request body, encoded with the given charset name or with
 * UTF-8 by default.
 */
package org.peltevia.http;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.nio.charset.UnsupportedCharsetException;

import repack.org.apache.http.HttpEntity;
import repack.org.apache.http.entity.StringEntity;

public class SimpleFormUploader extends FormUploader {

    private StringEntity strEntity;

    public SimpleFormUploader(URI url, String content, String encode) throws UnsupportedEncodingException {
        super(url);
        strEntity = new StringEntity(content, encode);
    }


    public SimpleFormUploader(URI url, String content) {
        super(url);
        try {
            // If the charset is rejected, the trace is printed and strEntity stays null, so
            // getEntity returns null.
            strEntity = new StringEntity(content, UTF8_ENCODE);
        } catch (UnsupportedCharsetException e) {
            e.printStackTrace();
        }
    }


    @Override
    protected HttpEntity getEntity() {
        return strEntity;
    }
}
