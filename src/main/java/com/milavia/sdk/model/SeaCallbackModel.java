/*
 * Generic result: a success flag, a message and an untyped data payload.
 */
package com.milavia.sdk.model;

public class SeaCallbackModel {
  public boolean isSuccess;
  public String message;
  public Object data;
}
