/*
 * Click listener for one row of a place list: it holds the adapter and the row position, and
 * removes that place through PlaceSearch, passing a nested callback built from this listener.
 */
package com.garrobex.common.connectionpicker;

import android.view.View;

import com.garrobex.lbs.places.PlaceSearch;
import com.garrobex.lbs.places.UnifiedPlace;

class EditConnectionActivity$PlaceListAdapter$1
  implements View.OnClickListener
{
  final EditConnectionActivity.PlaceListAdapter adapter;
  final int position;

  EditConnectionActivity$PlaceListAdapter$1(EditConnectionActivity.PlaceListAdapter paramPlaceListAdapter, int paramInt)
  {
    this.adapter = paramPlaceListAdapter;
    this.position = paramInt;
  }
  
  @Override
  public void onClick(View paramView)
  {
    // Skips stale positions past the end of the list.
    if (this.position < this.adapter.places.size()) {
      new PlaceSearch(this.adapter.mContext).removePlace((UnifiedPlace)this.adapter.places.get(this.position), new EditConnectionActivity$PlaceListAdapter$1$1(this));
    }
  }
}
