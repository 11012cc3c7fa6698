/*
 * Serializable holder for one chat message, with one field per table_msg column. MessageDao fills
 * it from cursor rows and reads it when inserting. Besides the column-named accessors, it offers
 * alias getters that return the same fields under other names.
 */
package com.lanvelin.reservecar.model;

import java.io.Serializable;

public class Message2 implements Serializable{

    /**
     * Set by MessageDao from msg_id; this class has a setter for it but no getter.
     */
    private int msgId;// 消息id
    private String from;// 消息来源
    private String to;//消息去向
    private String type;// 消息类型
    private String content;// 消息内容
    /**
     * Stored in the integer msg_iscoming column and also returned by getDirection.
     */
    private int isComing;// 收到或者发出的消息
    /**
     * Kept as the text that is stored in msg_date; getTime returns it unchanged.
     */
    private String date;// 接收或发出的消息时间
    /**
     * A String, not a boolean, matching the text msg_isreaded column.
     */
    private String isReaded;
    /**
     * bak1 to bak6 fill msg_bak1 through msg_bak6; bak2 is also read through getVoiceLength.
     */
    private String bak1;//备用字段
    private String bak2;
    private String bak3;
    private String bak4;
    private String bak5;
    private String bak6;

    public void setId(int id) {
        this.msgId = id;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getIsComing() {
        return isComing;
    }

    public void setIsComing(int isComing) {
        this.isComing = isComing;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getBak1() {
        return bak1;
    }

    public void setBak1(String bak1) {
        this.bak1 = bak1;
    }

    public String getBak2() {
        return bak2;
    }

    public void setBak2(String bak2) {
        this.bak2 = bak2;
    }

    public String getBak3() {
        return bak3;
    }

    public void setBak3(String bak3) {
        this.bak3 = bak3;
    }

    public String getBak4() {
        return bak4;
    }

    public void setBak4(String bak4) {
        this.bak4 = bak4;
    }

    public String getBak5() {
        return bak5;
    }

    public void setBak5(String bak5) {
        this.bak5 = bak5;
    }

    public String getBak6() {
        return bak6;
    }

    public void setBak6(String bak6) {
        this.bak6 = bak6;
    }

    /** The names ChatAdapter reads: direction is isComing, time is date, msgType is type, voiceLength is bak2. */
    public int getDirection() { return isComing; }
    public String getTime() { return date; }
    public String getMsgType() { return type; }
    public String getVoiceLength() { return bak2; }

    public void setIsReaded(String isReaded) {
        this.isReaded = isReaded;
    }

    public String getIsReaded() {
        return isReaded;
    }
}
