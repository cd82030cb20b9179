/*
 * Row of tenant_industry recording one tenant's grant for one industry. The tests expect granting
 * again to set status back to ACTIVE.
 */
package com.telnelin.tenant.entity;

import com.baomidou.mybatisplus.annotation.FieldStrategy;
import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.time.LocalDateTime;

import lombok.Data;

@Data
@TableName("tenant_industry")
public class TenantIndustryRow {

    @TableId(type = IdType.AUTO)
    private Long id;
    private Long tenantId;
    private String industryCode;
    /**
     * The tests expect a missing or SUSPENDED row to give code 6020, and an ACTIVE row past
     * expireAt to give 6027.
     */
    private String status;
    /** 续期时即使为 null 也要覆盖（null 表示永不到期）。 */
    @TableField(updateStrategy = FieldStrategy.ALWAYS)
    private LocalDateTime expireAt;
    private LocalDateTime createdAt;
    private LocalDateTime updatedAt;
}
