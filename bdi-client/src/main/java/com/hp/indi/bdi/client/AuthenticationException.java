/*
 * A ClientException subtype that only code in this package can construct, with or without a cause.
 */
package com.hp.indi.bdi.client;

public class AuthenticationException extends ClientException {
    AuthenticationException(String msg, Exception cause) {
        super(msg, cause);
    }

    AuthenticationException(String msg) {
        super(msg);
    }

}
