/*
 * Runnable that tells the held adapter its data changed, so list views using it redraw their rows.
 */
package com.garrobex.common.connectionpicker;

class EditConnectionActivity$PlaceListAdapter$2
  implements Runnable
{
  final EditConnectionActivity.PlaceListAdapter adapter;

  EditConnectionActivity$PlaceListAdapter$2(EditConnectionActivity.PlaceListAdapter paramPlaceListAdapter)
  {
    this.adapter = paramPlaceListAdapter;
  }
  
  @Override
  public void run()
  {
    this.adapter.notifyDataSetChanged();
  }
}
