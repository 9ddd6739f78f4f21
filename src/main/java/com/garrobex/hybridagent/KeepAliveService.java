package com.garrobex.hybridagent;

public class KeepAliveService extends app.common.KeepAliveService {
}
