/*
 * Lets a java.net.HttpCookie, which is not Serializable, travel through Java serialization by
 * writing its fields one by one and rebuilding a new cookie when read back; getCookie then serves
 * the rebuilt copy.
 */
package com.bradezo.mypassword.common.cookie;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.HttpCookie;

public class SerializableCookie implements Serializable {
    /**
     * Transient and final, so after deserialization it holds null and only overrideCookie carries
     * the cookie.
     */
    private final transient HttpCookie originalCookie;
    /**
     * Set only by readObject; when non-null it wins over the constructor's cookie.
     */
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

    /**
     * The write order here is the exact read order in readObject; changing one without the other
     * misaligns every later field.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        HttpCookie cookie = getCookie();
        out.writeObject(cookie.getName());
        out.writeObject(cookie.getValue());
        out.writeObject(cookie.getComment());
        out.writeObject(cookie.getCommentURL());
        out.writeObject(cookie.getDomain());
        out.writeLong(cookie.getMaxAge());
        out.writeObject(cookie.getPath());
        out.writeObject(cookie.getPortlist());
        out.writeInt(cookie.getVersion());
        out.writeBoolean(cookie.getSecure());
        out.writeBoolean(cookie.getDiscard());
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Java evaluates constructor arguments left to right, so the first read is the name and
        // the second the value.
        overrideCookie = new HttpCookie((String) in.readObject(), (String) in.readObject());
        overrideCookie.setComment((String) in.readObject());
        overrideCookie.setCommentURL((String) in.readObject());
        overrideCookie.setDomain((String) in.readObject());
        overrideCookie.setMaxAge(in.readLong());
        overrideCookie.setPath((String) in.readObject());
        overrideCookie.setPortlist((String) in.readObject());
        overrideCookie.setVersion(in.readInt());
        overrideCookie.setSecure(in.readBoolean());
        overrideCookie.setDiscard(in.readBoolean());
    }

}
