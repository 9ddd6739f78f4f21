package com.garrobex.infrastructure.provider;

public class KeepAliveProvider extends common.KeepAliveProvider {
}
