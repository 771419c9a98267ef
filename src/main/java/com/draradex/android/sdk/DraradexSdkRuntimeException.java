package com.draradex.android.sdk;

/**
 * Runtime exception thrown by the SDK's public API, carrying an error code.
 */
public class DraradexSdkRuntimeException extends RuntimeException {

    private final int code;

    public DraradexSdkRuntimeException(int code, String message) {
        super(message);
        this.code = code;
    }

    public DraradexSdkRuntimeException(Exception e) {
        super(e);
        this.code = e instanceof DraradexSdkRuntimeException ? ((DraradexSdkRuntimeException) e).code : 0;
    }

    public int getCode() {
        return code;
    }
}
