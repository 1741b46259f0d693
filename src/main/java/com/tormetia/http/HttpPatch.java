/*
 * Sends PATCH by reusing HttpPost, so the request keeps an entity body; getMethod supplies the
 * verb.
 */
package com.tormetia.http;

import java.net.URI;

import org.apache.http.client.methods.HttpPost;

public class HttpPatch extends HttpPost {
    public final static String METHOD_NAME = "PATCH";

    public HttpPatch(String uri){
        setURI(URI.create(uri));
    }

    public String getMethod() {
        return HttpPatch.METHOD_NAME;
    }
}
