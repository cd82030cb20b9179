package com.telnelin;

import com.telnelin.tenant.entity.TenantRow;
import com.telnelin.tenant.service.TenantAdminService;

import java.time.LocalDateTime;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * The Spring host's part, as an example: opens a customer, grants an industry and a feature, and
 * prints the result. Run it with {@code mvn -q spring-boot:test-run}.
 */
@SpringBootApplication
public class TenantExampleApplication {

    public static void main(String[] args) {
        try (ConfigurableApplicationContext ctx = SpringApplication.run(TenantExampleApplication.class, args)) {
            TenantAdminService service = ctx.getBean(TenantAdminService.class);
            // A phone from the clock, so that each run opens a new customer.
            String phone = "139" + String.format("%08d", System.currentTimeMillis() % 100_000_000L);
            TenantRow t = service.create(null, "Example customer", phone, 30);
            service.grantIndustry(t.getId(), "RETAIL", LocalDateTime.now().plusDays(30));
            service.grantFeature(t.getId(), "RETAIL", "POS", true, "admin", "example");
            System.out.println("customer " + t.getTenantCode() + " (" + t.getName() + ", " + t.getContactPhone()
                    + "), active features in RETAIL: " + service.activeFeatures(t.getId(), "RETAIL"));
        }
    }
}
