package com.hp.indi.bdi.client;

/**
 * Raised when a call to the BDI server fails: the request could not be sent, or the server answered
 * with a status other than 200, which the message then carries with the server's text.
 */
public class ClientException extends RuntimeException {
    ClientException(String msg, Exception cause) {
        super(msg, cause);
    }

    ClientException(String msg) {
        super(msg);
    }

}
