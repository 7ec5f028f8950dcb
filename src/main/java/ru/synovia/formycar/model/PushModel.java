/*
 * Serializable push message with text, sender, send time and date, all strings.
 */
package ru.synovia.formycar.model;

import java.io.Serializable;

public class PushModel implements Serializable {

    public String message;
    public String sender;
    public String sendTime;
    public String date;

}
