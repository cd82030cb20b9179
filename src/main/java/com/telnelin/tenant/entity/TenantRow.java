/*
 * Row of the tenant table for one customer. The tests expect tenantCode to be KH followed by the
 * id, name to fall back to the phone when blank, and loginResetAt to be set on reset.
 */
package com.telnelin.tenant.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.time.LocalDateTime;

import lombok.Data;

@Data
@TableName("tenant")
public class TenantRow {

    @TableId(type = IdType.AUTO)
    private Long id;
    private String tenantCode;
    private String name;
    private String contactPhone;
    private String status;
    private LocalDateTime loginResetAt;
    private LocalDateTime createdAt;
    private LocalDateTime updatedAt;
}
