/*
 * Platform menu state: the button and tip lists start empty, and checkHasNew derives isNew from
 * the buttons.
 */
package com.milavia.sdk.model;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

public class SeaPlatformModel {
  public Rect margin;
  public boolean isShow;
  public boolean isNew;
  public List<SeaButtonModel> buttonslist;
  public List<SeaButtonModel> tips;


  SeaPlatformModel() {
    buttonslist = new ArrayList<>();
    tips = new ArrayList<>();
  }

  /**
   * i reaches the list size only when no button had isNew set, and then isNew becomes false; an
   * empty list also gives false.
   */
  public void checkHasNew() {
    int i = 0;
    for (SeaButtonModel buttonModel : buttonslist) {
      if (buttonModel.isNew) {
        isNew = true;
        break;
      }
      i++;
    }
    if (i == buttonslist.size()) {
      isNew = false;
    }
  }
}
