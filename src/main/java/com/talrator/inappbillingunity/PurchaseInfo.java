/*
 * Plain holder for one purchase record, with every string field starting empty and purchaseTime at
 * zero.
 */
package com.talrator.inappbillingunity;

public class PurchaseInfo
{
    public String orderId = "";
    public String productId = "";
    public String purchaseState = "";
    public String purchasePayload = "";
    public long purchaseTime = 0;
    public String signature = "";
    public String purchaseInfo = "";
}
