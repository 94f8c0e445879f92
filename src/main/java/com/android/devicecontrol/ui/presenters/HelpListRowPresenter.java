/*
 * Row presenter that zooms focused items by the large factor, holds every row at full select level
 * and turns off the default list select effect.
 */
package com.android.devicecontrol.ui.presenters;

import androidx.leanback.widget.FocusHighlight;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.RowPresenter;

public class HelpListRowPresenter extends ListRowPresenter {

  public HelpListRowPresenter() {
    super(FocusHighlight.ZOOM_FACTOR_LARGE);
  }

  @Override
  protected void onRowViewSelected(RowPresenter.ViewHolder vh, boolean selected) {
    // The selected flag is ignored, so rows stay at level 1.0 whether or not they are selected.
    setSelectLevel(vh, 1.0f);
  }

  @Override
  public boolean isUsingDefaultListSelectEffect() {
    return false;
  }


}
