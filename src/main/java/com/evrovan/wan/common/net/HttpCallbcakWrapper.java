/*
 * Abstract source of the HttpCallback a request reports to; CommonHttpCallback implements
 * getHttpCallback by wrapping its typed methods.
 */
package com.evrovan.wan.common.net;

/**
 * Gives a transaction the low-level callback it reports each reply to.
 */
public abstract class HttpCallbcakWrapper {

    /**
     * Called on the main thread with the parsed reply; entity is null when there was no reply.
     */
    public interface HttpCallback {
        void onSuccess(int code, String msg, ResponseEntity entity);

        void onFailure(int code, String msg, ResponseEntity entity);
    }

    public abstract HttpCallback getHttpCallback();
}
