package com.dravivik.util.file;

import java.io.IOException;

/**
 * IOException that carries the failure that caused it.
 */
public class NestedIOException extends IOException
{
    /**
     * The cause stays reachable through getCause().
     */
    public NestedIOException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
