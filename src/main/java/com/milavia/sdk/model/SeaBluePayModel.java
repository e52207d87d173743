/*
 * Parses a JSON argument string into the fields of one payment request, one field per key of the
 * same name.
 */
package com.milavia.sdk.model;

import org.json.JSONException;
import org.json.JSONObject;

public class SeaBluePayModel {
  public String method;
  public String publisher;
  public String transactionId;
  public String currency;
  public String price;
  public String customId;
  public String propsName;
  public String cardNo;
  public String serialNo;

  public String scheme;

  /**
   * optString fills missing keys with empty strings, but malformed JSON is caught and logged,
   * leaving every field null.
   */
  public SeaBluePayModel(String argsStr) {
    try {
      JSONObject json = new JSONObject(argsStr);
      method = json.optString("method");
      publisher = json.optString("publisher");
      transactionId = json.optString("transactionId");
      currency = json.optString("currency");
      price = json.optString("price");
      customId = json.optString("customId");
      propsName = json.optString("propsName");
      cardNo = json.optString("cardNo");
      serialNo = json.optString("serialNo");
      scheme = json.optString("scheme");

    } catch (JSONException e) {
      e.printStackTrace();
    }
  }
}
