/*
 * Holds one payment record (order) for the payment history: order id, product, amount, status,
 * payer, pay type, paid years and order date. Every value, including the amount and the year
 * count, is a String, so nothing is parsed or checked here. It is Serializable for passing between
 * components.
 */
package com.wy.soundcardapp.beans;

import java.io.Serializable;

/**
 * 缴费记录（订单）
 */
public class PayRecordBean implements Serializable {
    /**
     * 记录id
     */
    private String id;
    /**
     * 订单号
     */
    private String orderId;
    /**
     * 产品id
     */
    private String productId;
    /**
     * 产品名称（流量费、空间服务费）
     */
    private String productName;
    /**
     * 缴费金额（元）
     */
    private String payAmount;
    /**
     * 订单状态
     */
    private String status;
    /**
     * 用户id
     */
    private String userId;
    /**
     * 支付方式
     */
    private String payType;
    /**
     * 缴费年数
     */
    private String timeLength;
    /**
     * 下单时间
     */
    private String createDate;

    public void setId(String id) {
        this.id = id;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    /**
     * The amount in yuan comes back as stored text. Parse it, for instance with BigDecimal, before
     * adding or comparing amounts.
     */
    public String getPayAmount() {
        return payAmount;
    }

    public void setPayAmount(String payAmount) {
        this.payAmount = payAmount;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setPayType(String payType) {
        this.payType = payType;
    }

    public void setTimeLength(String timeLength) {
        this.timeLength = timeLength;
    }

    /**
     * The order date is kept as received and no format is enforced, so parse it before sorting or
     * comparing.
     */
    public String getCreateDate() {
        return createDate;
    }

    public void setCreateDate(String createDate) {
        this.createDate = createDate;
    }
}
