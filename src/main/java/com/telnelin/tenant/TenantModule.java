/*
 * Holds the tenant module's name constant; the private constructor prevents instantiation.
 */
package com.telnelin.tenant;

/**
 * 租户模块常量。
 */
public final class TenantModule {

    public static final String NAME = "tenant";

    private TenantModule() {
    }
}
