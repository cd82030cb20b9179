/*
 * Declares tenant administration: creating and editing tenants keyed by mobile number, granting
 * industries, switching features with a log, checking what is active now, keeping the per-industry
 * feature registry, and cascading removal.
 */
package com.telnelin.tenant.service;

import com.telnelin.tenant.entity.IndustryFeatureRow;
import com.telnelin.tenant.entity.TenantFeatureRow;
import com.telnelin.tenant.entity.TenantRow;

import java.time.LocalDateTime;
import java.util.List;

/**
 * 租户管理与功能开关服务。
 */
public interface TenantAdminService {

    /**
     * durationDays sets the initial subscription length; the shown implementation treats
     * non-positive values as 365 and replaces tenantCode with a generated one.
     */
    TenantRow create(String tenantCode, String name, String contactPhone, int durationDays);

    /** 编辑客户：姓名/手机等，不改租户编号。 */
    TenantRow update(long tenantId, String name, String contactPhone);

    /** 重置该客户登录：记录登录失效基准时间。 */
    void resetLogin(long tenantId);

    /**
     * Returns null for an unknown id instead of throwing.
     */
    TenantRow get(long id);

    List<TenantRow> list();

    /** 行业开通/续期。 */
    void grantIndustry(long tenantId, String industryCode, LocalDateTime expireAt);

    /** 手动开关功能并写 grant_log。 */
    void grantFeature(long tenantId, String industryCode, String featureCode, boolean enable,
            String operator, String reason);

    /** 租户在某行业下当前生效功能（ON 且未过期）。 */
    List<String> activeFeatures(long tenantId, String industryCode);

    /** 校验行业 ACTIVE，否则抛 6020；已到期抛 6027。 */
    void assertIndustryActive(long tenantId, String industryCode);

    IndustryFeatureRow registerFeature(String industryCode, String featureCode, String name);

    List<IndustryFeatureRow> registry(String industryCode);

    /**
     * A null tenantId or a blank industryCode widens the query instead of failing.
     */
    List<TenantFeatureRow> matrix(Long tenantId, String industryCode);

    /** 删除客户：级联清功能/行业/订阅/开关日志与租户行。 */
    void remove(long tenantId);
}
