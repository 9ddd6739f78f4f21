package com.garrobex.hybridagent;

import renmelor.CrossProfileReceiverActivity;

public class CrossProfileReceiverActivityManaged extends CrossProfileReceiverActivity {
}
