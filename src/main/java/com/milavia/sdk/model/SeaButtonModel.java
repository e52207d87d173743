/*
 * Data for one platform button; GameModel.getUrlString matches its key ignoring case and returns
 * its contentUrl.
 */
package com.milavia.sdk.model;

public class SeaButtonModel {
  public String key;
  public String title;
  public String effectTime;
  public String expireTime;
  public boolean isNew;
  public String time;
  public String langs;
  public String iconUrl;
  public String contentUrl;
}
