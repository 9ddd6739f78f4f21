package com.garrobex.common.settings;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.View;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import app.device2.LayoutResourceIds;
import app.device2.ViewResourceIds;

/**
 * A selectable preference with a colored circle, or an icon when no color is set.
 */
@Deprecated
public class ColorPreferenceCompat extends Preference {

   private int tintColor;

   /**
    * Constructor
    *
    * @param context The app context
    * @param attrs   The attribute set
    */
   public ColorPreferenceCompat(Context context, AttributeSet attrs) {
      super(context, attrs);

      // Layout holding the colored circle and the icon
      setWidgetLayoutResource(LayoutResourceIds.LAYOUT_RES_ID);
   }

   @Override
   public void onBindViewHolder(PreferenceViewHolder holder) {
      super.onBindViewHolder(holder);

        /*
        The view inside this content holds all the widgetry for the colored circle. Collect
        references to what we need: the circle's view and the opposite icon.
         */
      View view = holder.itemView;
      View circleView = view.findViewById(ViewResourceIds.FIRST_VIEW_RES_ID);
      View oppositeIcon = view.findViewById(ViewResourceIds.SECOND_VIEW_RES_ID);
      if (tintColor == 0) {
         // Hide the colored circle, show the icon
         circleView.setVisibility(View.GONE);
         oppositeIcon.setVisibility(View.VISIBLE);
      } else {
         // Show the colored circle, hide the icon
         circleView.setVisibility(View.VISIBLE);
         circleView.getBackground().setColorFilter(tintColor, PorterDuff.Mode.SRC_ATOP);
         oppositeIcon.setVisibility(View.GONE);
      }
   }
}
