/*
 * Static helpers over the Apache HTTP classes: one builds proxy-aware HTTP clients and the other
 * attaches HTTP Basic credentials to requests.
 */
package com.melbevan.fordowners.core.net;

import android.content.Context;

import org.apache.http.Header;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.auth.BasicScheme;

/**
 * Helpers for creating proxy-aware HTTP clients and adding basic authentication.
 */
public class NetUtil {
    /**
     * Creates a new client wrapped in an {@link HttpClientProxy}.
     *
     * @param context
     * @return
     */
    public synchronized static HttpClientProxy getHttpClient(Context context) {
        // A fresh wrapped client is made on every call; nothing is cached, so each caller gets a
        // separate client.
        EMAPHttpClient client = new EMAPHttpClient();

        return new HttpClientProxy(client, context);
    }



    public static HttpRequestBase auth(HttpRequestBase request, String username, String password){
        UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(username,
                                                                  password);

        BasicScheme scheme = new BasicScheme();
        Header head = null;
        try {
            // BasicScheme turns the username and password into an authentication header for this
            // request.
            head = scheme.authenticate(credentials, request);
        } catch (AuthenticationException e) {
            e.printStackTrace();
        }

        request.addHeader(head);

        // The same request object is returned, already carrying the header, so calls can be
        // chained.
        return request;
    }
}
