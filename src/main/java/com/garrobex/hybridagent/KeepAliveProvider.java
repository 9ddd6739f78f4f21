package com.garrobex.hybridagent;

public class KeepAliveProvider extends app.common.KeepAliveProvider {

}
