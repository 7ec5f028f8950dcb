/*
 * Receives either the parsed result of a request or its RequestException.
 */
package ru.synovia.formycar.api;

public interface ICallBackTApi<T> {
    void onComplete(T data);

    void onException(RequestException e);
}
