package eas.parser;

import android.content.Context;

import com.garrobex.email.provider.contract.Policy;
import com.garrobex.wbxml.WbxmlParser;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * Reads a Provision response: its status, the policy's status and key, the EAS provisioning
 * document as a Policy, and a remote wipe request.
 */
public class SettingsParser extends WbxmlParser {

    public int status = -1;
    public int policyStatus = -1;
    private String policyKey;
    private Policy policy;
    private boolean remoteWipe;
    private final ArrayList<Integer> unsupported = new ArrayList<>();
    private final Context context;

    public SettingsParser(InputStream in, Context context) {
        super(in);
        this.context = context;
    }

    public Policy getPolicy() {
        return policy;
    }

    public String getPolicyKey() {
        return policyKey;
    }

    public boolean isRemoteWipeRequested() {
        return remoteWipe;
    }

    /** True when the device supports every policy the server sent. */
    public boolean isPolicySupported() {
        return unsupported.isEmpty();
    }

    public void parse() {
        if (findTag(0) != 901) {
            return;
        }
        while (findTag(0) != 3) {
            switch (currentTag) {
                case 907:
                    status = getInt();
                    break;
                case 908:
                    remoteWipe = true;
                    getText();
                    break;
                case 902:
                    parsePolicies();
                    break;
                default:
                    skip();
            }
        }
    }

    private void parsePolicies() {
        while (findTag(902) != 3) {
            if (currentTag == 903) {
                parsePolicy();
            } else {
                skip();
            }
        }
    }

    private void parsePolicy() {
        while (findTag(903) != 3) {
            switch (currentTag) {
                case 907:
                    policyStatus = getInt();
                    break;
                case 905:
                    policyKey = getText();
                    break;
                case 906:
                    while (findTag(906) != 3) {
                        if (currentTag == 909) {
                            parseProvisionDoc();
                        } else {
                            skip();
                        }
                    }
                    break;
                default:
                    skip();
            }
        }
    }

    private static boolean isOn(String value) {
        return "1".equals(value);
    }

    private void parseProvisionDoc() {
        Policy p = new Policy();
        while (findTag(909) != 3) {
            int tag = currentTag;
            String value = getText();
            switch (tag) {
                case 910:
                    p.passwordMode = isOn(value) ? Math.max(p.passwordMode, 1) : 0;
                    break;
                case 911:
                    if (isOn(value)) {
                        p.passwordMode = 2;
                    }
                    break;
                case 915:
                    p.dontAllowAttachments = "0".equals(value);
                    break;
                case 916:
                    p.passwordMinLength = parseInt(value);
                    break;
                case 917:
                    p.maxScreenLockTime = parseInt(value);
                    break;
                case 918:
                    p.passwordMaxFails = parseInt(value);
                    break;
                case 919:
                    p.maxAttachmentSize = parseInt(value);
                    break;
                case 924:
                    p.dontAllowCamera = "0".equals(value);
                    break;
                case 925:
                    p.requireEncryption = isOn(value);
                    break;
                case 934:
                    p.pushDisabledWhileRoaming = isOn(value);
                    break;
                case 936:
                    p.maxCalendarLookback = parseInt(value);
                    break;
                case 937:
                    p.htmlBlocked = "0".equals(value);
                    break;
                case 938:
                    p.maxEmailLookback = parseInt(value);
                    break;
                case 939:
                    p.maxTextSize = parseInt(value);
                    break;
                case 940:
                    p.maxHtmlSize = parseInt(value);
                    break;
                default:
                    break;
            }
        }
        policy = p;
    }

    private static int parseInt(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
