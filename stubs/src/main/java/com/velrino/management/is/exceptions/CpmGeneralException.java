/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.is.exceptions;

/**
 * The server's base exception: an error code, an optional message and details, and optionally a
 * message meant for the user. Unchecked: the plug-ins throw it from methods that do not declare it.
 */
public class CpmGeneralException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final String errorCode;
    private String messageForUser;

    public CpmGeneralException(String message) {
        this(null, message, null, null, null);
    }

    public CpmGeneralException(String errorCode, String message) {
        this(errorCode, message, null, null, null);
    }

    public CpmGeneralException(String errorCode, String message, Throwable cause) {
        this(errorCode, message, null, null, cause);
    }

    public CpmGeneralException(String errorCode, String message, String details) {
        this(errorCode, message, null, details, null);
    }

    public CpmGeneralException(String errorCode, String message, String details, Throwable cause) {
        this(errorCode, message, null, details, cause);
    }

    public CpmGeneralException(String errorCode, String message, String extra, String details, Throwable cause) {
        super(join(message, extra, details), cause);
        this.errorCode = errorCode;
    }

    private static String join(String... parts) {
        StringBuilder text = new StringBuilder();
        for (String part : parts) {
            if (part != null && !part.isEmpty()) {
                if (text.length() > 0) {
                    text.append(": ");
                }
                text.append(part);
            }
        }
        return text.toString();
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getMessageForUser() {
        return messageForUser;
    }

    public void setMessageForUser(String messageForUser) {
        this.messageForUser = messageForUser;
    }
}
