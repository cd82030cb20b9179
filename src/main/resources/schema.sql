CREATE TABLE IF NOT EXISTS tenant (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    tenant_code VARCHAR(64),
    name VARCHAR(128),
    contact_phone VARCHAR(32),
    status VARCHAR(16),
    login_reset_at DATETIME,
    created_at DATETIME,
    updated_at DATETIME
);

CREATE TABLE IF NOT EXISTS subscription (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    tenant_id BIGINT,
    status VARCHAR(16),
    expire_at DATETIME,
    created_at DATETIME,
    updated_at DATETIME
);

CREATE TABLE IF NOT EXISTS tenant_industry (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    tenant_id BIGINT,
    industry_code VARCHAR(64),
    status VARCHAR(16),
    expire_at DATETIME,
    created_at DATETIME,
    updated_at DATETIME
);

CREATE TABLE IF NOT EXISTS tenant_feature (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    tenant_id BIGINT,
    industry_code VARCHAR(64),
    feature_code VARCHAR(64),
    status VARCHAR(16),
    source VARCHAR(16),
    operator VARCHAR(64),
    expire_at DATETIME,
    updated_at DATETIME
);

CREATE TABLE IF NOT EXISTS industry_feature (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    industry_code VARCHAR(64),
    feature_code VARCHAR(64),
    name VARCHAR(128),
    default_on INT,
    billable INT,
    status VARCHAR(16),
    sort_no INT,
    created_at DATETIME
);

CREATE TABLE IF NOT EXISTS feature_grant_log (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    tenant_id BIGINT,
    industry_code VARCHAR(64),
    feature_code VARCHAR(64),
    action VARCHAR(16),
    reason VARCHAR(255),
    operator VARCHAR(64),
    created_at DATETIME
);
