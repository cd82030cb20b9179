/*
 * Row of the subscription table holding a tenant's status and expiry. The tests expect creation to
 * store it ACTIVE, expiring the given number of days ahead, or 365 days when zero.
 */
package com.telnelin.tenant.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.time.LocalDateTime;

import lombok.Data;

@Data
@TableName("subscription")
public class SubscriptionRow {

    @TableId(type = IdType.AUTO)
    private Long id;
    private Long tenantId;
    private String status;
    private LocalDateTime expireAt;
    private LocalDateTime createdAt;
    private LocalDateTime updatedAt;
}
