/*
 * Serializable value object for one row of table_order, with one field per column. OrderDao fills
 * it from cursor rows and reads it when inserting. Every field is a String, including orderId,
 * matching the text order_id key. It has only getters and setters and no checks on values.
 */
package com.lanvelin.reservecar.model;

import java.io.Serializable;

/**
 * 订单类
 */
public class Order implements Serializable {

    /**
     * Primary key of table_order; OrderDao compares and sorts these as text.
     */
    private String orderId; // 订单号
    private String userFace;// 用户头像
    private String userName;// 用户名字
    private String createTime;// 订单创建时间
    private String orderType;// 订单类型
    /**
     * getOrders keeps one row per distinct userId.
     */
    private String userId;// 用户id
    /**
     * OrderDao.getOrders selects orders by this value.
     */
    private String openfireUid;// 用户在openfire服务器上的用户名
    /**
     * bak1 to bak5 map to order_bak1 through order_bak5.
     */
    private String bak1;
    private String bak2;
    private String bak3;
    private String bak4;
    private String bak5;

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getUserFace() {
        return userFace;
    }

    public void setUserFace(String userFace) {
        this.userFace = userFace;
    }

    public String getOrderType() {
        return orderType;
    }

    public void setOrderType(String orderType) {
        this.orderType = orderType;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getOpenfireUid() {
        return openfireUid;
    }

    public void setOpenfireUid(String openfireUid) {
        this.openfireUid = openfireUid;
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
}
