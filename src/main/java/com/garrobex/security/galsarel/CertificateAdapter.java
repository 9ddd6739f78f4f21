/*
 * Feeds a list view with the detail rows of one certificate chosen from a list. Rows for each
 * certificate are built on first selection and cached by index. buildRows turns a CertificateInfo
 * into an ordered run of section separators and value rows. getCount, getItem and getView all read
 * the cached list at selectedIndex, so selectCertificate must fill that slot before it switches
 * the index. The rows are display-only.
 */
package com.garrobex.security.galsarel;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garrobex.security.galsarel.CertificateInfo.CertificateField;

import app.galsarel.ui.LayoutRes;
import app.galsarel.ui.StringRes;
import app.galsarel.ui.ValidationDisplay;
import app.galsarel.ui.ViewId;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedList;
import java.util.List;

public class CertificateAdapter extends BaseAdapter
{
    /**
     * Decides which layout getView inflates and which DetailRow fields it reads. SEPARATOR and
     * SINGLE_VALUE_RES show resId, SINGLE_VALUE_STRING shows text, and DOUBLE_VALUE shows a resId
     * label beside text. buildRows never creates SINGLE_VALUE_RES; getView's final else branch
     * handles it.
     */
    public static enum RowType { SEPARATOR, SINGLE_VALUE_RES, SINGLE_VALUE_STRING, DOUBLE_VALUE };
    
    private final LinkedList<CertificateInfo> certificates;
    /**
     * One slot per certificate, at the same index as in certificates. Null means that
     * certificate's rows are not built yet.
     */
    private ArrayList<ArrayList<DetailRow>> rowCache;
    private int selectedIndex;
    private Context context;
    
    public CertificateAdapter(Context context, LinkedList<CertificateInfo> certificates) {
    	this.context = context;
        this.certificates = certificates;
        // getFirst throws NoSuchElementException on an empty list, so the adapter needs at least
        // one certificate.
        CertificateInfo certificate = certificates.getFirst();
        this.selectedIndex = 0;

        // Rows are built lazily per certificate
        this.rowCache = new ArrayList<ArrayList<DetailRow>>(certificates.size());
        // The slots are pre-filled with null so that set(i, ...) works at any index; the capacity
        // argument alone leaves the size at 0.
        for (int i = 0; i < certificates.size(); i++) {
            rowCache.add(null);
        }
        
        // The first certificate is built eagerly so getCount works before any selection is made.
        rowCache.set(selectedIndex, buildRows(certificate));
    }
    
    /**
     * i must be a valid index into certificates. Reselecting an already built certificate reuses
     * its cached rows, and notifyDataSetChanged makes the list query getCount and getView again.
     */
    public void selectCertificate(int i) {
        if (rowCache.get(i) == null) {
            // certificates is a LinkedList, so get(i) walks the list; thanks to the cache this
            // happens once per certificate.
            CertificateInfo cert = certificates.get(i);
            rowCache.set(i, buildRows(cert));
        }

        selectedIndex = i;
        notifyDataSetChanged();
    }


    /**
     * Sections appear in this order: subject, issuer, alternative names, validity, serial, key
     * algorithm, key usage, extended key usage, basic constraints, signature algorithm,
     * fingerprints. Optional sections are skipped when their source is null or empty. For example,
     * a subject with only CN and O adds three rows: a header plus one DOUBLE_VALUE row per field,
     * in CertificateField order.
     */
    private ArrayList<DetailRow> buildRows(CertificateInfo certificate) {
        ArrayList<DetailRow> rows = new ArrayList<DetailRow>();

        EnumMap<CertificateField, String> subjectNames = certificate.getSubjectNames();
        if (!subjectNames.isEmpty()) {
            rows.add(new DetailRow(RowType.SEPARATOR, StringRes.header_subject));

            for (CertificateField key : subjectNames.keySet()) {
                String value = subjectNames.get(key);
                rows.add(new DetailRow(RowType.DOUBLE_VALUE, key.getResId(), value));
            }
        }

        EnumMap<CertificateField, String> issuerNames = certificate.getIssuerNames();
        if (!issuerNames.isEmpty()) {
            rows.add(new DetailRow(RowType.SEPARATOR, StringRes.header_issuer));

            for (CertificateField key : issuerNames.keySet()) {
                String value = issuerNames.get(key);
                rows.add(new DetailRow(RowType.DOUBLE_VALUE, key.getResId(), value));
            }
        }

        EnumMap<CertificateField, List<String>> altNames = certificate.getAltNameValues(); 
        // The map is null when the certificate has no alternative names or they failed to parse. A
        // non-null map holding only unmapped types still adds this header, with no rows under it.
        if (altNames != null) {
            rows.add(new DetailRow(RowType.SEPARATOR, StringRes.header_subject_alt_names));
            for (CertificateField key : altNames.keySet()) {
                List<String> values = altNames.get(key);

                // Each value gets its own row under the same label, so two DNS names give two
                // DnsName rows.
                for (String value : values) {
                    rows.add(new DetailRow(RowType.DOUBLE_VALUE, key.getResId(), value));
                }
            }
        }

        rows.add(new DetailRow(RowType.SEPARATOR, StringRes.header_validity));
        rows.add(new DetailRow(RowType.DOUBLE_VALUE, CertificateField.NotValidBefore.getResId(), ValidationDisplay.formatDate(certificate.getNotBefore())));
        rows.add(new DetailRow(RowType.DOUBLE_VALUE, CertificateField.NotValidAfter.getResId(), ValidationDisplay.formatDate(certificate.getNotAfter())));

        rows.add(new DetailRow(RowType.SEPARATOR, StringRes.header_serial_number));
        rows.add(new DetailRow(RowType.SINGLE_VALUE_STRING, certificate.getSerialNumber()));

        rows.add(new DetailRow(RowType.SEPARATOR, StringRes.header_key_algorithm));
        rows.add(new DetailRow(RowType.SINGLE_VALUE_STRING, certificate.getKeyAlgorithm()));

        String keyUsage = certificate.getKeyUsageText();
        // Null means the key usage extension is absent. An extension with no bits set yields an
        // empty string, which still adds the section.
        if (keyUsage != null) {
            rows.add(new DetailRow(RowType.SEPARATOR, StringRes.header_key_usage));
            rows.add(new DetailRow(RowType.SINGLE_VALUE_STRING, keyUsage));
        }

        String extendedKeyUsage = certificate.getExtendedKeyUsage();
        // The section is also skipped when the string is empty, which happens when none of the
        // certificate's OIDs are recognized.
        if (extendedKeyUsage != null && !extendedKeyUsage.isEmpty()) {
            rows.add(new DetailRow(RowType.SEPARATOR, StringRes.header_extended_key_usage));
            rows.add(new DetailRow(RowType.SINGLE_VALUE_STRING, extendedKeyUsage));
        }

        String basicConstraints = certificate.getBasicConstraintsText();
        if (basicConstraints != null) {
            rows.add(new DetailRow(RowType.SEPARATOR, StringRes.header_basic_constraints));
            rows.add(new DetailRow(RowType.SINGLE_VALUE_STRING, basicConstraints));
        }

        rows.add(new DetailRow(RowType.SEPARATOR, StringRes.header_signature_algorithm));
        rows.add(new DetailRow(RowType.SINGLE_VALUE_STRING, certificate.getSignatureAlgorithm()));

        rows.add(new DetailRow(RowType.SEPARATOR, StringRes.header_fingerprints));
        // The fingerprints were computed in the CertificateInfo constructor; each is an empty
        // string if encoding or hashing failed there.
        rows.add(new DetailRow(RowType.DOUBLE_VALUE, CertificateField.SHA1.getResId(), certificate.getSha1()));
        rows.add(new DetailRow(RowType.DOUBLE_VALUE, CertificateField.SHA256.getResId(), certificate.getSha256()));
        return rows;
    }
    

    /**
     * Relies on the slot at selectedIndex being filled; the constructor and selectCertificate
     * ensure this.
     */
    public int getCount() {
        return rowCache.get(selectedIndex).size();
    }


    public Object getItem(int position) {
        return rowCache.get(selectedIndex).get(position);
    }


    public long getItemId(int position) {
        // The position serves as the id, so ids refer to different rows after a certificate
        // switch.
        return position;
    }

    /**
     * A new view is inflated for every call and convertView is not reused; rowType picks the
     * layout and the fields that are filled in.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
    	LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        DetailRow row = rowCache.get(selectedIndex).get(position);

        View view;
        if (row.rowType == RowType.SEPARATOR) {
            view = inflater.inflate(LayoutRes.cert_detail_separator, null);
            TextView separatorText = (TextView) view.findViewById(ViewId.separator_text);
            separatorText.setText(row.resId);
        } else if (row.rowType == RowType.DOUBLE_VALUE) {
            view = inflater.inflate(LayoutRes.cert_detail_double_value, null);
            TextView labelText = (TextView) view.findViewById(ViewId.label_text);
            labelText.setText(row.resId);

            TextView valueText = (TextView) view.findViewById(ViewId.value_text);
            valueText.setText(row.text);
        } else if (row.rowType == RowType.SINGLE_VALUE_STRING) {
            view = inflater.inflate(LayoutRes.cert_detail_single_value, null);

            TextView valueText = (TextView) view.findViewById(ViewId.single_value_text);
            valueText.setText(row.text);
        } else {
            // Covers SINGLE_VALUE_RES: shows the resId string in the single-value layout.
            view = inflater.inflate(LayoutRes.cert_detail_single_value, null);

            TextView valueText = (TextView) view.findViewById(ViewId.single_value_text);
            valueText.setText(row.resId);
        }

        return view;
    }
    

    /**
     * Every row reports disabled, so none can be clicked or selected.
     */
    public boolean isEnabled(int position) {
        return false;
    }

    
    /**
     * Each constructor leaves the field it does not take at its default (resId 0 or text null);
     * getView never reads that field for the matching row types.
     */
    public static class DetailRow {
        public RowType rowType;
        public int resId;
        public String text;

        public DetailRow(RowType rowType, int resId) {
            this.rowType = rowType;
            this.resId = resId;
        }


        public DetailRow(RowType rowType, String text) {
            this.rowType = rowType;
            this.text = text;
        }


        public DetailRow(RowType rowType, int resId, String text) {
            this.rowType = rowType;
            this.resId = resId;
            this.text = text;
        }
    }
}
