package com.garrobex.hybridagent;

import renmelor.CrossProfileReceiverActivity;

public class CrossProfileReceiverActivityPrimary extends CrossProfileReceiverActivity {
}
