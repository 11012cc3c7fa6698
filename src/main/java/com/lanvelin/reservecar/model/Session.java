/*
 * Serializable holder for one conversation summary that SessionDao writes to table_session and
 * matches on. from and to identify the conversation, and type, time and content are the fields
 * updateSession rewrites.
 */
package com.lanvelin.reservecar.model;

import java.io.Serializable;

/**
 * 会话实体类
 */
public class Session implements Serializable{

    private String type;//会话类型
    private String from;

    public void setReserved(String reserved) {
        this.reserved = reserved;
    }

    /**
     * SessionDao does not write this field to table_session.
     */
    private String reserved;
    private String time;
    private String content;
    private String to;
    /**
     * Written to session_isdispose by insertSession; updateSession leaves that column as it is.
     */
    private String isDispose;

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getIsDispose() {
        return isDispose;
    }
}
