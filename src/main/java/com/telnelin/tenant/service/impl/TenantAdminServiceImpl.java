/*
 * Implements tenant administration over six MyBatis-Plus mappers: a tenant row with one
 * subscription, per-industry grants, per-feature switches, a per-industry feature registry, and a
 * log row for each switch call. Tenants are keyed by a validated mobile number, which create and
 * update keep unique, and create derives the tenant code from the generated id. Industry grants
 * and feature switches are upserts looked up by their natural keys. The read checks in
 * activeFeatures and assertIndustryActive compare expiry against the current clock. remove clears
 * every tenant-keyed table and then the tenant row, inside one transaction.
 */
package com.telnelin.tenant.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.telnelin.common.support.BizException;
import com.telnelin.tenant.entity.FeatureGrantLogRow;
import com.telnelin.tenant.entity.IndustryFeatureRow;
import com.telnelin.tenant.entity.SubscriptionRow;
import com.telnelin.tenant.entity.TenantFeatureRow;
import com.telnelin.tenant.entity.TenantIndustryRow;
import com.telnelin.tenant.entity.TenantRow;
import com.telnelin.tenant.mapper.FeatureGrantLogMapper;
import com.telnelin.tenant.mapper.IndustryFeatureMapper;
import com.telnelin.tenant.mapper.SubscriptionMapper;
import com.telnelin.tenant.mapper.TenantFeatureMapper;
import com.telnelin.tenant.mapper.TenantIndustryMapper;
import com.telnelin.tenant.mapper.TenantRowMapper;
import com.telnelin.tenant.service.TenantAdminService;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class TenantAdminServiceImpl implements TenantAdminService {

    private final TenantRowMapper tenants;
    private final SubscriptionMapper subs;
    private final TenantIndustryMapper industries;
    private final TenantFeatureMapper features;
    /**
     * registry holds the feature definitions for each industry, while features holds each tenant's
     * switch state for those codes.
     */
    private final IndustryFeatureMapper registry;
    private final FeatureGrantLogMapper logs;

    public TenantAdminServiceImpl(TenantRowMapper tenants, SubscriptionMapper subs,
            TenantIndustryMapper industries, TenantFeatureMapper features,
            IndustryFeatureMapper registry, FeatureGrantLogMapper logs) {
        this.tenants = tenants;
        this.subs = subs;
        this.industries = industries;
        this.features = features;
        this.registry = registry;
        this.logs = logs;
    }

    @Override
    @Transactional
    public TenantRow create(String tenantCode, String name, String contactPhone, int days) {
        // 登录手机号必填 11 位，作为客户唯一标识。
        String phone = requireMobile(contactPhone);
        // Uniqueness is checked against the trimmed number that requireMobile returns, so inputs
        // that differ only in surrounding spaces still collide, and a hit aborts before anything
        // is written.
        TenantRow dup = tenants.selectOne(new LambdaQueryWrapper<TenantRow>()
                .eq(TenantRow::getContactPhone, phone));
        if (dup != null) {
            throw new BizException(1001, "该手机号已开过客户");
        }
        TenantRow t = new TenantRow();
        // A null or blank name falls back to the phone number, so every new tenant has a display
        // name.
        t.setName(name != null && !name.isBlank() ? name.trim() : phone);
        t.setContactPhone(phone);
        t.setStatus("ACTIVE");
        t.setCreatedAt(LocalDateTime.now());
        t.setUpdatedAt(LocalDateTime.now());
        // The caller's code, or the TMP placeholder, fills the column only for the insert. The
        // next step overwrites it once the generated id is known, so id 42 becomes KH42 and the
        // passed tenantCode never survives create.
        t.setTenantCode(tenantCode != null && !tenantCode.isBlank() ? tenantCode.trim() : "TMP");
        tenants.insert(t);
        t.setTenantCode("KH" + t.getId()); // 以自增 id 生成内部编号
        // Because the method is transactional and BizException is unchecked (no throws clause), a
        // failure here or in the subscription insert also rolls back the tenant insert.
        tenants.updateById(t);

        SubscriptionRow s = new SubscriptionRow();
        s.setTenantId(t.getId());
        s.setStatus("ACTIVE");
        // Non-positive durations default to a year: days 0 or -5 give now plus 365 days, while
        // days 30 gives now plus 30.
        s.setExpireAt(LocalDateTime.now().plusDays(days <= 0 ? 365 : days));
        s.setCreatedAt(LocalDateTime.now());
        s.setUpdatedAt(LocalDateTime.now());
        subs.insert(s);
        return t;
    }

    @Override
    @Transactional
    public TenantRow update(long id, String name, String contactPhone) {
        TenantRow t = tenants.selectById(id);
        if (t == null) {
            throw new BizException(1001, "客户不存在");
        }
        // A blank field means keep the current value, so an empty form field cannot clear the name
        // or the phone.
        if (name != null && !name.isBlank()) {
            t.setName(name.trim());
        }
        if (contactPhone != null && !contactPhone.isBlank()) {
            String phone = requireMobile(contactPhone);
            // Excluding the tenant's own id lets it resubmit its current number without tripping
            // the duplicate check.
            TenantRow dup = tenants.selectOne(new LambdaQueryWrapper<TenantRow>()
                    .eq(TenantRow::getContactPhone, phone).ne(TenantRow::getId, id));
            if (dup != null) {
                throw new BizException(1001, "该手机号已开过客户");
            }
            t.setContactPhone(phone);
        }
        t.setUpdatedAt(LocalDateTime.now());
        tenants.updateById(t);
        return t;
    }

    @Override
    @Transactional
    public void resetLogin(long id) {
        TenantRow t = tenants.selectById(id);
        if (t == null) {
            throw new BizException(1001, "客户不存在");
        }
        // 记录登录失效基准时间。
        t.setLoginResetAt(LocalDateTime.now());
        t.setUpdatedAt(LocalDateTime.now());
        tenants.updateById(t);
    }

    @Override
    public TenantRow get(long id) {
        // An unknown id yields null here, while update and resetLogin throw 1001.
        return tenants.selectById(id);
    }

    @Override
    public List<TenantRow> list() {
        // Rows are sorted by id descending, so with the auto-increment ids that create relies on,
        // the newest tenants come first.
        return tenants.selectList(new LambdaQueryWrapper<TenantRow>()
                .orderByDesc(TenantRow::getId));
    }

    @Override
    public void grantIndustry(long tenantId, String industryCode, LocalDateTime expireAt) {
        // This is an upsert keyed by tenant and industry. A re-grant reactivates the row whatever
        // its status and replaces its expiry, so a null expireAt removes the time limit, since
        // assertIndustryActive treats null as never expiring.
        TenantIndustryRow exist = industries.selectOne(new LambdaQueryWrapper<TenantIndustryRow>()
                .eq(TenantIndustryRow::getTenantId, tenantId)
                .eq(TenantIndustryRow::getIndustryCode, industryCode));
        if (exist == null) {
            exist = new TenantIndustryRow();
            exist.setTenantId(tenantId);
            exist.setIndustryCode(industryCode);
            exist.setStatus("ACTIVE");
            exist.setExpireAt(expireAt);
            exist.setCreatedAt(LocalDateTime.now());
            exist.setUpdatedAt(LocalDateTime.now());
            industries.insert(exist);
        } else {
            exist.setStatus("ACTIVE");
            exist.setExpireAt(expireAt);
            exist.setUpdatedAt(LocalDateTime.now());
            industries.updateById(exist);
        }
    }

    @Override
    @Transactional
    public void grantFeature(long tenantId, String industryCode, String featureCode, boolean enable,
            String operator, String reason) {
        // This is an upsert keyed by tenant, industry and feature; the feature code is not checked
        // against the registry.
        TenantFeatureRow row = features.selectOne(new LambdaQueryWrapper<TenantFeatureRow>()
                .eq(TenantFeatureRow::getTenantId, tenantId)
                .eq(TenantFeatureRow::getIndustryCode, industryCode)
                .eq(TenantFeatureRow::getFeatureCode, featureCode));
        if (row == null) {
            row = new TenantFeatureRow();
            row.setTenantId(tenantId);
            row.setIndustryCode(industryCode);
            row.setFeatureCode(featureCode);
            row.setStatus(enable ? "ON" : "OFF");
            // Source MANUAL is set only on first insert, so an existing row keeps whatever source
            // it already had.
            row.setSource("MANUAL");
            row.setOperator(operator);
            row.setUpdatedAt(LocalDateTime.now());
            features.insert(row);
        } else {
            // An update changes only status, operator and time, so any expireAt already on the row
            // stays and activeFeatures still applies it.
            row.setStatus(enable ? "ON" : "OFF");
            row.setOperator(operator);
            row.setUpdatedAt(LocalDateTime.now());
            features.updateById(row);
        }
        // A log row is written on every call, even when the switch already had the requested
        // state, so the log records requests and not only changes.
        FeatureGrantLogRow log = new FeatureGrantLogRow();
        log.setTenantId(tenantId);
        log.setIndustryCode(industryCode);
        log.setFeatureCode(featureCode);
        log.setAction(enable ? "ON" : "OFF");
        log.setReason(reason);
        log.setOperator(operator);
        log.setCreatedAt(LocalDateTime.now());
        logs.insert(log);
    }

    @Override
    public List<String> activeFeatures(long tenantId, String industryCode) {
        // Status ON is filtered in the query, and expiry is filtered in memory against a single
        // captured now.
        List<TenantFeatureRow> rows = features.selectList(new LambdaQueryWrapper<TenantFeatureRow>()
                .eq(TenantFeatureRow::getTenantId, tenantId)
                .eq(TenantFeatureRow::getIndustryCode, industryCode)
                .eq(TenantFeatureRow::getStatus, "ON"));
        List<String> out = new ArrayList<>();
        LocalDateTime now = LocalDateTime.now();
        for (TenantFeatureRow r : rows) {
            // A null expiry means no limit. isAfter is strict, so a feature whose expireAt equals
            // now is already excluded. The tenant's industry grant is not consulted here.
            if (r.getExpireAt() == null || r.getExpireAt().isAfter(now)) {
                out.add(r.getFeatureCode());
            }
        }
        return out;
    }

    @Override
    public void assertIndustryActive(long tenantId, String industryCode) {
        TenantIndustryRow row = industries.selectOne(new LambdaQueryWrapper<TenantIndustryRow>()
                .eq(TenantIndustryRow::getTenantId, tenantId)
                .eq(TenantIndustryRow::getIndustryCode, industryCode));
        // Missing and non-ACTIVE grants share code 6020 and are checked before expiry, so an
        // inactive, expired grant reports 6020, not 6027.
        if (row == null || !"ACTIVE".equals(row.getStatus())) {
            throw new BizException(6020, "未授权行业");
        }
        // isBefore is strict, so an expireAt equal to now still passes, whereas activeFeatures
        // would drop a feature at that same instant.
        if (row.getExpireAt() != null && row.getExpireAt().isBefore(LocalDateTime.now())) {
            throw new BizException(6027, "行业授权已到期");
        }
    }

    @Override
    public IndustryFeatureRow registerFeature(String industryCode, String featureCode, String name) {
        // The method is idempotent on industry and feature code: an existing row is returned
        // unchanged even when the given name differs.
        IndustryFeatureRow row = registry.selectOne(new LambdaQueryWrapper<IndustryFeatureRow>()
                .eq(IndustryFeatureRow::getIndustryCode, industryCode)
                .eq(IndustryFeatureRow::getFeatureCode, featureCode));
        if (row != null) {
            return row;
        }
        row = new IndustryFeatureRow();
        row.setIndustryCode(industryCode);
        row.setFeatureCode(featureCode);
        row.setName(name);
        // New entries start with defaultOn 0, billable 0, status ON and sortNo 0; no parameter of
        // this method sets them.
        row.setDefaultOn(0);
        row.setBillable(0);
        row.setStatus("ON");
        row.setSortNo(0);
        row.setCreatedAt(LocalDateTime.now());
        registry.insert(row);
        return row;
    }

    @Override
    public List<IndustryFeatureRow> registry(String industryCode) {
        LambdaQueryWrapper<IndustryFeatureRow> q = new LambdaQueryWrapper<>();
        // A null or blank industry code drops the filter and returns the whole registry.
        if (industryCode != null && !industryCode.isBlank()) {
            q.eq(IndustryFeatureRow::getIndustryCode, industryCode);
        }
        return registry.selectList(q);
    }

    @Override
    public List<TenantFeatureRow> matrix(Long tenantId, String industryCode) {
        LambdaQueryWrapper<TenantFeatureRow> q = new LambdaQueryWrapper<>();
        // Each filter applies only when given; with a null tenant and a blank industry, this
        // returns every switch row of every tenant.
        if (tenantId != null) {
            q.eq(TenantFeatureRow::getTenantId, tenantId);
        }
        if (industryCode != null && !industryCode.isBlank()) {
            q.eq(TenantFeatureRow::getIndustryCode, industryCode);
        }
        return features.selectList(q);
    }

    @Override
    @Transactional
    public void remove(long tenantId) {
        // Child tables are cleared before the tenant row, and an unknown id just deletes nothing
        // without error. The transaction makes all five deletes succeed or roll back together.
        features.delete(new LambdaQueryWrapper<TenantFeatureRow>()
                .eq(TenantFeatureRow::getTenantId, tenantId));
        industries.delete(new LambdaQueryWrapper<TenantIndustryRow>()
                .eq(TenantIndustryRow::getTenantId, tenantId));
        subs.delete(new LambdaQueryWrapper<SubscriptionRow>()
                .eq(SubscriptionRow::getTenantId, tenantId));
        logs.delete(new LambdaQueryWrapper<FeatureGrantLogRow>()
                .eq(FeatureGrantLogRow::getTenantId, tenantId));
        tenants.deleteById(tenantId);
    }

    /** 登录手机号必填，且为 11 位内地手机号。 */
    private static String requireMobile(String phone) {
        if (phone == null || phone.isBlank()) {
            throw new BizException(1001, "登录手机号必填");
        }
        // Trimming first means the value returned, stored and compared for duplicates never
        // carries surrounding whitespace.
        String p = phone.trim();
        // The pattern needs exactly 11 digits: a 1, then a digit from 3 to 9, then nine more
        // digits. So input with 2 as the second digit, or only 10 digits, is rejected with 1001.
        if (!p.matches("1[3-9]\\d{9}")) {
            throw new BizException(1001, "请填写11位手机号");
        }
        return p;
    }
}
