// Stand-in for the object-storage SDK's OSSException: a failed storage request.
package com.aliyun.mbaas.oss.model;

public class OSSException extends Exception {
    private static final long serialVersionUID = 1L;

    public OSSException(String message) {
        super(message);
    }

    public OSSException(String message, Throwable cause) {
        super(message, cause);
    }
}
