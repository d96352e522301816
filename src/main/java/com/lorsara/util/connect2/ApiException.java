package com.lorsara.util.connect2;

public final class ApiException extends Exception
{
    /**
     * Exception Type Enumerations.
     */
    public enum ExceptionType
    {
        NULL_PARAMS,
        ILLEGAL_PARAMS,
        BUSY_CONN,

        ILLEGAL_ANNO,
        ILLEGAL_REQ,
        ILLEGAL_REQN,
        
        FAILED_CONN,
        NULL_RES,
        COWORK_FAILED,
        
        NG_RES,
        NONJSON_RES,
        ILLEGAL_RES,

        UNKNOWN
    }
    
    public final String errorMessage;
    public final ExceptionType errorType;
    public final Object errorCause;
    
    /**
     * This is the ApiException constructor.
     * @param type Exception type.
     * @param message Exception error message.
     * @param cause Exception cause.
     */
    public ApiException(ExceptionType type, String message, Object cause)
    {
        errorType = type;
        errorMessage = message;
        errorCause = cause;
    }
}
