/*
 * Row of tenant_feature: one tenant's switch for one feature within an industry. The tests expect
 * status ON or OFF and source MANUAL after a grant, and a row whose expireAt has passed is left
 * out of the active features.
 */
package com.telnelin.tenant.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.time.LocalDateTime;

import lombok.Data;

@Data
@TableName("tenant_feature")
public class TenantFeatureRow {

    @TableId(type = IdType.AUTO)
    private Long id;
    private Long tenantId;
    private String industryCode;
    private String featureCode;
    private String status;
    private String source;
    private String operator;
    private LocalDateTime expireAt;
    private LocalDateTime updatedAt;
}
