/*
 * Builds the rows of a certificate details list: a block with the certificate's common name,
 * issuer common name and expiry date, and, when the activity holds validation details, a second
 * row showing the validation status. The constructor reads the validation details, UI action and
 * certificate from the activity once. getView inflates a fresh layout for each row and, while
 * drawing the status row, hands the OK, Ignore and status text views back to the activity.
 */
package com.garrobex.security.galsarel;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrobex.security.trustmgr.ValidationStatus;

import app.galsarel.ui.ChainValidation;
import app.galsarel.ui.LayoutRes;
import app.galsarel.ui.StringRes;
import app.galsarel.ui.ValidationDisplay;
import app.galsarel.ui.ViewId;

public class CertListAdapter extends BaseAdapter {
   /**
    * Validation details captured at construction; null means the certificate is shown on its own,
    * and the status row reads its status from here.
    */
   private final ChainValidation details;
   private LayoutInflater inflater;
   private CertificateInfo certItem;
   /**
    * UI action from the activity; -1 means no action was requested, while 10, 20 and 40 select
    * which controls the status row wires up.
    */
   private int listMode;
   private CertificateActivity activity;

   public CertListAdapter(CertificateActivity activity) {
      this.activity = activity;
      this.details = this.activity.getValidationInfo();
      this.listMode = this.activity.getUiAction();
      // With validation details, the shown certificate is the first entry of the validated chain;
      // without them it is the activity's own certificate info.
      if (this.details == null) {
         this.certItem = this.activity.getCertificateInfo();
      } else {
         this.certItem = this.activity.getValidationInfo().getChain().get(0);
      }

      this.inflater = (LayoutInflater)this.activity.getSystemService("layout_inflater");
   }

   public int getCount() {
      // Two rows (certificate block and status) when validation info is present, otherwise just
      // the certificate block.
      return this.activity.getValidationInfo() != null?2:1;
   }

   public Object getItem(int position) {
      return null;
   }

   public long getItemId(int position) {
      return (long)position;
   }

   public boolean hasStableIds() {
      return false;
   }

   public View getView(int position, View convertView, ViewGroup parent) {
      // convertView is never reused: every call inflates a new layout with no parent root.
      View vi = null;
      if(position == 0) {  //Draw the first item, the cert item block
         vi = this.inflater.inflate(LayoutRes.cert_item, (ViewGroup)null);
         TextView cnt = (TextView)vi.findViewById(ViewId.common_name);
         cnt.setText(this.certItem.getCommonName());
         TextView notAfter = (TextView)vi.findViewById(ViewId.not_after_label);
         notAfter.setText(StringRes.not_after_label);
         TextView notAfterData = (TextView)vi.findViewById(ViewId.issuer_label);
         notAfterData.setText(StringRes.issuer_label);
         TextView issuer = (TextView)vi.findViewById(ViewId.issuer_name);
         // Only the common name entry of the issuer's name map is shown.
         issuer.setText(this.certItem.getIssuerNames().get(CertificateInfo.CertificateField.CommonName));
         TextView notAfterDataCnt = (TextView)vi.findViewById(ViewId.not_after_date);
         notAfterDataCnt.setText(ValidationDisplay.formatDate(this.certItem.getNotAfter()));
      } else {   //Draw the second list item with status
         ValidationStatus valView;
         valView = this.details.getStatus();
         // With no action requested, a warning gets a layout whose OK button is passed to the
         // activity, and any other status gets a plain status layout.
         if(this.listMode == -1) {    //No action requested: show the status only
            if(valView == ValidationStatus.WARNING) {
               vi = this.inflater.inflate(LayoutRes.status_warning_item, (ViewGroup)null);
               Button statusButton = (Button)vi.findViewById(ViewId.ok_button);
               statusButton.setText(StringRes.ok);
               this.activity.setOkButton(statusButton);
            } else {
               vi = this.inflater.inflate(LayoutRes.status_item, (ViewGroup)null);
            }
         } else {
            vi = this.inflater.inflate(LayoutRes.status_action_item, (ViewGroup)null);
            TextView statusDesc;
            // For a warning, modes 20 and 40 register only the status text, mode 10 shows and
            // registers OK and Ignore buttons plus the status text, and any other mode registers
            // nothing. Any other status registers just the status text, so listMode 10 with a
            // non-warning status shows no buttons.
            if(valView == ValidationStatus.WARNING) {  //Display mode based upon warning or error
               int mode = this.listMode;
               if(mode != 20 && mode != 40) {
                  if(mode == 10) {
                     Button okButton = (Button)vi.findViewById(ViewId.ok_button);
                     okButton.setText(StringRes.ok);
                     okButton.setVisibility(0);
                     Button varIgnore = (Button)vi.findViewById(ViewId.cancel_button);
                     varIgnore.setText(StringRes.ignore);
                     varIgnore.setVisibility(0);
                     TextView statusDic = (TextView)vi.findViewById(ViewId.status_text);
                     this.activity.setOkButton(okButton);
                     this.activity.setCancelButton(varIgnore);
                     this.activity.setStatusText(statusDic);
                  }
               } else {
                  statusDesc = (TextView)vi.findViewById(ViewId.status_text);
                  this.activity.setStatusText(statusDesc);
               }
            } else {
               statusDesc = (TextView)vi.findViewById(ViewId.status_text);
               this.activity.setStatusText(statusDesc);
            }
         }

         // Icon, tint, title and summary are filled for the status row whichever branch inflated
         // its layout.
         ImageView statusIcon = (ImageView)vi.findViewById(ViewId.status_icon);
         statusIcon.setImageResource(ValidationDisplay.getStatusIcon(valView));
         statusIcon.setColorFilter(ValidationDisplay.getStatusColor(valView).intValue());
         statusIcon.setAlpha(0.9F);

         TextView statusLabel = (TextView)vi.findViewById(ViewId.status_title);
         statusLabel.setText(ValidationDisplay.getStatusTitle(valView).intValue());
         statusLabel = (TextView)vi.findViewById(ViewId.status_summary);
         Integer temp = ValidationDisplay.getStatusSummary(valView);
         // A status may have no summary; the label then keeps whatever text the layout defines.
         if(temp != null) {
            statusLabel.setText(temp.intValue());
         }
      }

      return vi;
   }
}
