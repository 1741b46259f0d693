package com.tormetia.asm.settings.utils;

/**
 * Validation exception for a schema.
 */

public class MokiASMSchemaValidationException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * Instantiates a new moki application settings view schema validation exception.
     *
     * @param format the format
     * @param args   the args
     */
    public MokiASMSchemaValidationException(String format, Object... args) {
        // The message is built once with String.format, so format placeholders such as %s must
        // line up with args.
        super(String.format(format, args));
    }
}
