// Stand-in for the DOIA algorithm platform's Dubbo API (com.ixnodor.doia.platform), which no registry serves: only the members the services call.
package com.ixnodor.doia.platform.model;

import lombok.Getter;

/**
 * Error raised by the platform's RPC calls; unchecked, callers catch it next to their own BaseException.
 */
@Getter
public class BaseException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final String code;

    public BaseException(String code, String message) {
        super(message);
        this.code = code;
    }
}
