/*
 * Carries failure details to the API callbacks: server metadata, an HTTP code and error code pair,
 * or flags for unknown-host and timeout failures. Each constructor fills one of these groups, and
 * the fields of the other groups keep their defaults (null, 0 or false).
 */
package ru.synovia.formycar.api;

import ru.synovia.formycar.model.MetaDataModel;

public class RequestException extends Exception {
    private MetaDataModel metaDataModel;
    public boolean isUnknownHostException;
    public boolean isTimeoutException;
    public int code;
    public int errorCode;


    public RequestException(String msg) {
        super(msg);
    }
    public RequestException(MetaDataModel metaDataModel, String msg) {
        super(msg);
        this.metaDataModel = metaDataModel;
    }
    public RequestException(String msg, int code,  int errorCode) {
        super(msg);
        this.code = code;
        this.errorCode = errorCode;
    }
    public RequestException(String msg, boolean isUnknownHostException, boolean isTimeoutException) {
        super(msg);
        this.isUnknownHostException = isUnknownHostException;
        this.isTimeoutException = isTimeoutException;
    }
    public MetaDataModel getMetaDataModel(){
        return metaDataModel;
    }
}
