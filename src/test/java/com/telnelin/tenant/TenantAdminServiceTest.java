/*
 * Integration tests for TenantAdminService, where the class-level transaction rolls back every
 * test so no row outlives it. The first group checks one job per service method, reading results
 * through the service or straight through the mappers. The second group checks input rules and the
 * codes carried by BizException. Feature and industry rows go under negative tenant ids so they
 * cannot clash with real customers. Checks over whole tables use lower bounds or filter on those
 * ids instead of exact counts. The helpers at the end read or change rows through the mappers and
 * compare codes and timestamps.
 */
package com.telnelin.tenant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.telnelin.common.support.BizException;
import com.telnelin.tenant.entity.FeatureGrantLogRow;
import com.telnelin.tenant.entity.IndustryFeatureRow;
import com.telnelin.tenant.entity.SubscriptionRow;
import com.telnelin.tenant.entity.TenantFeatureRow;
import com.telnelin.tenant.entity.TenantIndustryRow;
import com.telnelin.tenant.entity.TenantRow;
import com.telnelin.tenant.mapper.FeatureGrantLogMapper;
import com.telnelin.tenant.mapper.SubscriptionMapper;
import com.telnelin.tenant.mapper.TenantFeatureMapper;
import com.telnelin.tenant.mapper.TenantIndustryMapper;
import com.telnelin.tenant.service.TenantAdminService;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.transaction.annotation.Transactional;

/** Boots the example host against MariaDB; each test rolls back. */
@SpringBootTest
@Transactional
class TenantAdminServiceTest {

    @Autowired TenantAdminService service;
    /**
     * The mappers read and change rows directly, to check the service's writes and to set up
     * states such as suspension or a past expiry.
     */
    @Autowired SubscriptionMapper subs;
    @Autowired TenantIndustryMapper industries;
    @Autowired TenantFeatureMapper features;
    @Autowired FeatureGrantLogMapper logs;

    /**
     * Two valid 11-digit phones; phoneRule shows that a 10-digit one is rejected.
     */
    private static final String A = "13800000001";
    private static final String B = "13800000002";
    /** Tenant ids of feature and industry rows that no real customer has. */
    private static final long T = -7L;
    /**
     * A second negative id, so matrix can be checked across two tenants.
     */
    private static final long U = -8L;

    // --- one test a job ---

    @Test
    void createStoresCustomerWithCodeAndSubscription() {
        TenantRow t = service.create("X9", "Ann", A, 30);
        // The code comes from the generated id, so the supplied X9 is ignored: id 42 would give
        // KH42.
        assertEquals("KH" + t.getId(), service.get(t.getId()).getTenantCode());
        assertEquals("Ann", service.get(t.getId()).getName());
        SubscriptionRow s = subscription(t.getId());
        assertEquals("ACTIVE", s.getStatus());
        // The expiry comes from the service's own clock, so assertAbout allows up to a minute of
        // drift.
        assertAbout(LocalDateTime.now().plusDays(30), s.getExpireAt());
    }

    @Test
    void updateChangesNameAndPhone() {
        TenantRow t = service.create(null, "Ann", A, 30);
        service.update(t.getId(), "Bob", B);
        TenantRow got = service.get(t.getId());
        assertEquals("Bob", got.getName());
        assertEquals(B, got.getContactPhone());
        // The tenant code stays as it was after update.
        assertEquals("KH" + t.getId(), got.getTenantCode());
    }

    @Test
    void resetLoginRecordsTime() {
        TenantRow t = service.create(null, "Ann", A, 30);
        service.resetLogin(t.getId());
        assertAbout(LocalDateTime.now(), service.get(t.getId()).getLoginResetAt());
    }

    @Test
    void listIsNewestFirst() {
        TenantRow a = service.create(null, "Ann", A, 30);
        TenantRow b = service.create(null, "Bob", B, 30);
        List<TenantRow> all = service.list();
        // b was created second, so it must head the list; only the first two places are checked,
        // because other tenants may follow.
        assertEquals(b.getId(), all.get(0).getId());
        assertEquals(a.getId(), all.get(1).getId());
    }

    @Test
    void grantIndustryStoresActiveGrant() {
        // withNano(0) drops fractions of a second, so the value can still compare equal after a
        // database round trip that may truncate them.
        LocalDateTime until = LocalDateTime.now().plusDays(10).withNano(0);
        service.grantIndustry(T, "RETAIL", until);
        TenantIndustryRow row = industry(T, "RETAIL");
        assertEquals("ACTIVE", row.getStatus());
        assertEquals(until, row.getExpireAt());
        // Returns quietly when the industry is active; otherwise it throws BizException.
        service.assertIndustryActive(T, "RETAIL");
    }

    @Test
    void grantFeatureSwitchesAndLogsEachCall() {
        service.grantFeature(T, "RETAIL", "POS", true, "ops", "trial");
        service.grantFeature(T, "RETAIL", "POS", false, "ops2", "ended");
        // Two calls on the same key must leave a single row, because selectOne fails when more
        // than one row matches.
        TenantFeatureRow row = features.selectOne(new LambdaQueryWrapper<TenantFeatureRow>()
                .eq(TenantFeatureRow::getTenantId, T));
        assertEquals("OFF", row.getStatus());
        assertEquals("MANUAL", row.getSource());
        assertEquals("ops2", row.getOperator());
        List<FeatureGrantLogRow> log = logs.selectList(new LambdaQueryWrapper<FeatureGrantLogRow>()
                .eq(FeatureGrantLogRow::getTenantId, T).orderByAsc(FeatureGrantLogRow::getId));
        assertEquals(List.of("ON", "OFF"), log.stream().map(FeatureGrantLogRow::getAction).toList());
        assertEquals("ended", log.get(1).getReason());
    }

    @Test
    void activeFeaturesLeavesOutOffAndExpired() {
        // CRM is switched off by a second call and OLD is expired by hand below, which leaves POS
        // as the only active feature.
        service.grantFeature(T, "RETAIL", "POS", true, "ops", null);
        service.grantFeature(T, "RETAIL", "CRM", true, "ops", null);
        service.grantFeature(T, "RETAIL", "OLD", true, "ops", null);
        service.grantFeature(T, "RETAIL", "CRM", false, "ops", null);
        TenantFeatureRow old = features.selectOne(new LambdaQueryWrapper<TenantFeatureRow>()
                .eq(TenantFeatureRow::getTenantId, T).eq(TenantFeatureRow::getFeatureCode, "OLD"));
        // The mapper writes a past expiry directly, so OLD counts as expired.
        old.setExpireAt(LocalDateTime.now().minusDays(1));
        features.updateById(old);
        assertEquals(List.of("POS"), service.activeFeatures(T, "RETAIL"));
    }

    @Test
    void registryKeepsFirstEntryAndFiltersByIndustry() {
        IndustryFeatureRow pos = service.registerFeature("T_IND", "POS", "Till");
        service.registerFeature("T_IND2", "CRM", "Clients");
        IndustryFeatureRow again = service.registerFeature("T_IND", "POS", "Renamed");
        // Registering T_IND/POS again returns the first row: the same id, and the name stays Till
        // rather than Renamed.
        assertEquals(pos.getId(), again.getId());
        assertEquals("Till", again.getName());
        List<IndustryFeatureRow> ind = service.registry("T_IND");
        assertEquals(1, ind.size());
        assertEquals(0, ind.get(0).getDefaultOn());
        assertEquals("ON", ind.get(0).getStatus());
        // A blank or null industry drops the filter, so rows already in the table are counted too;
        // hence the lower bound instead of an exact count.
        assertTrue(service.registry(" ").size() >= 2);
        assertEquals(service.registry(" ").size(), service.registry(null).size());
    }

    @Test
    void matrixFiltersByTenantAndIndustry() {
        service.grantFeature(T, "RETAIL", "POS", true, "ops", null);
        service.grantFeature(T, "FOOD", "POS", true, "ops", null);
        service.grantFeature(U, "RETAIL", "POS", true, "ops", null);
        // T holds a RETAIL and a FOOD row, so a blank industry gives 2. A null tenant with RETAIL
        // spans T and U, and counting only negative ids keeps real rows out of the count.
        assertEquals(1, service.matrix(T, "RETAIL").size());
        assertEquals(2, service.matrix(T, " ").size());
        assertEquals(2, service.matrix(null, "RETAIL").stream().filter(r -> r.getTenantId() < 0).count());
        assertTrue(service.matrix(null, null).size() >= 3);
    }

    @Test
    void removeDeletesCustomerAndAllItsRows() {
        TenantRow t = service.create(null, "Ann", A, 30);
        long id = t.getId();
        // A null expiry grants the industry with no end date.
        service.grantIndustry(id, "RETAIL", null);
        service.grantFeature(id, "RETAIL", "POS", true, "ops", null);
        // remove must clear the subscription, industry, feature and log rows as well as the tenant
        // itself.
        service.remove(id);
        assertNull(service.get(id));
        assertNull(subscription(id));
        assertNull(industry(id, "RETAIL"));
        assertEquals(0, service.matrix(id, null).size());
        assertEquals(0, logs.selectCount(new LambdaQueryWrapper<FeatureGrantLogRow>().eq(FeatureGrantLogRow::getTenantId, id)));
    }

    // --- rules and error paths ---

    @Test
    void phoneRule() {
        // Blank and 10-digit phones give 1001, while spaces around a valid phone are trimmed
        // before it is stored.
        assertCode(1001, () -> service.create(null, "Ann", " ", 30));
        assertCode(1001, () -> service.create(null, "Ann", "1380000001", 30));
        TenantRow t = service.create(null, "Ann", " " + A + " ", 30);
        assertEquals(A, service.get(t.getId()).getContactPhone());
    }

    @Test
    void duplicatePhoneIsRejectedButOwnPhonePasses() {
        TenantRow a = service.create(null, "Ann", A, 30);
        TenantRow b = service.create(null, "Bob", B, 30);
        assertCode(1001, () -> service.create(null, "Cat", A, 30));
        // Taking another tenant's phone fails, but keeping one's own passes, so the duplicate
        // check leaves out the tenant being updated.
        assertCode(1001, () -> service.update(b.getId(), null, A));
        service.update(a.getId(), "Ann2", A);
        assertEquals("Ann2", service.get(a.getId()).getName());
    }

    @Test
    void unknownIdGives1001OrNull() {
        // -1 is an id no tenant has: update and resetLogin throw 1001, while get returns null.
        assertCode(1001, () -> service.update(-1, "Ann", A));
        assertCode(1001, () -> service.resetLogin(-1));
        assertNull(service.get(-1));
    }

    @Test
    void noDurationGives365DaysAndBlankNameFallsBackToPhone() {
        // A duration of zero falls back to 365 days, and a blank name falls back to the phone.
        TenantRow t = service.create(null, " ", A, 0);
        assertEquals(A, service.get(t.getId()).getName());
        SubscriptionRow s = subscription(t.getId());
        assertAbout(LocalDateTime.now().plusDays(365), s.getExpireAt());
    }

    @Test
    void regrantReactivatesAndOverwritesExpiryWithNull() {
        // The expired, suspended grant is granted again with null. It must come back ACTIVE with
        // its expiry cleared, which depends on the ALWAYS update strategy on expireAt.
        service.grantIndustry(T, "RETAIL", LocalDateTime.now().minusDays(1));
        suspend(T, "RETAIL");
        service.grantIndustry(T, "RETAIL", null);
        assertNull(industry(T, "RETAIL").getExpireAt());
        service.assertIndustryActive(T, "RETAIL");
    }

    @Test
    void assertIndustryActiveCodes() {
        // No row gives 6020 and an active row past expiry gives 6027. The suspended row is also
        // expired yet gives 6020, so status is checked before expiry.
        assertCode(6020, () -> service.assertIndustryActive(T, "RETAIL"));
        service.grantIndustry(T, "RETAIL", LocalDateTime.now().minusDays(1));
        assertCode(6027, () -> service.assertIndustryActive(T, "RETAIL"));
        suspend(T, "RETAIL");
        assertCode(6020, () -> service.assertIndustryActive(T, "RETAIL"));
    }

    /**
     * The single row for a tenant and industry, or null when there is none.
     */
    private TenantIndustryRow industry(long tenantId, String code) {
        return industries.selectOne(new LambdaQueryWrapper<TenantIndustryRow>()
                .eq(TenantIndustryRow::getTenantId, tenantId).eq(TenantIndustryRow::getIndustryCode, code));
    }

    /**
     * Sets SUSPENDED through the mapper, producing a state the tests need for the checks above.
     */
    private void suspend(long tenantId, String code) {
        TenantIndustryRow row = industry(tenantId, code);
        row.setStatus("SUSPENDED");
        industries.updateById(row);
    }

    /**
     * The tenant's subscription row, or null after removal or when none exists.
     */
    private SubscriptionRow subscription(long tenantId) {
        return subs.selectOne(new LambdaQueryWrapper<SubscriptionRow>().eq(SubscriptionRow::getTenantId, tenantId));
    }

    private static void assertCode(int code, Executable call) {
        // Runs the call, requires a BizException and compares its code, so any other exception or
        // a normal return fails the test.
        assertEquals(code, assertThrows(BizException.class, call).getCode());
    }

    private static void assertAbout(LocalDateTime expected, LocalDateTime actual) {
        assertNotNull(actual);
        // Passes when actual is within 60 seconds of expected either way; the message supplier
        // builds its text only on failure.
        assertTrue(Math.abs(Duration.between(expected, actual).toSeconds()) < 60, () -> actual + " vs " + expected);
    }
}
