/*
 * Serializable chat message with an integer user id, a string message id, the text and a Date
 * time.
 */
package ru.synovia.formycar.model;

import java.io.Serializable;
import java.util.Date;

public class ChatModel implements Serializable {


    public int userId;
    public String id;
    public String message;
    public Date time;

}
