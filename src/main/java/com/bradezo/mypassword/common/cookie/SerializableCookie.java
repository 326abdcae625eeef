package com.bradezo.mypassword.common.cookie;

import java.io.Serializable;
import java.net.HttpCookie;

public class SerializableCookie implements Serializable {
    private final transient HttpCookie originalCookie;
    private transient HttpCookie overrideCookie;

    public SerializableCookie(HttpCookie cookie) {
        originalCookie = cookie;
    }

    public HttpCookie getCookie() {
        HttpCookie bestCookie = originalCookie;
        if (overrideCookie != null) {
            bestCookie = overrideCookie;
        }
        return bestCookie;
    }

}
