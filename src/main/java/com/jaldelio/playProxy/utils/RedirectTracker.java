/*
 * Apache HttpClient redirect handler that keeps the default redirect rules and records whether any
 * redirect was requested. HttpRequester builds one for each attempt and copies redirected into its
 * StreamResult.
 */
package com.jaldelio.playProxy.utils;

import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.ProtocolException;
import org.apache.http.impl.client.DefaultRedirectHandler;
import org.apache.http.protocol.HttpContext;

public final class RedirectTracker extends DefaultRedirectHandler {
    public RedirectTracker() {
        redirected = false;
    }

    public boolean redirected;

    @Override
    public final boolean isRedirectRequested(HttpResponse response, HttpContext context) {
        // Once true it stays true for this instance, so a later response that is not a redirect
        // doesn't reset it.
        boolean isRedirect = super.isRedirectRequested(response, context);
        if (isRedirect) {
            redirected = true;
        }

        return isRedirect;
    }

    @Override
    public final URI getLocationURI(HttpResponse response, HttpContext context) throws ProtocolException {
        return super.getLocationURI(response, context);
    }
}
