package com.hd.fashion.loader2;

/**
 * Why an image load failed: the loader's failure type (e.g. IO_ERROR, DECODING_ERROR) and the
 * exception behind it, if any.
 */
public class FailReason {

    private final String type;
    private final Throwable cause;

    public FailReason(String type, Throwable cause) {
        this.type = type;
        this.cause = cause;
    }

    @Override
    public String toString() {
        return type + (cause != null ? ": " + cause : "");
    }
}
