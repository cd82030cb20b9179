/*
 * Row of the feature_grant_log table. The tests expect each grant call to add one row, with action
 * ON or OFF, the operator and the reason as given.
 */
package com.telnelin.tenant.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.time.LocalDateTime;

import lombok.Data;

@Data
@TableName("feature_grant_log")
public class FeatureGrantLogRow {

    @TableId(type = IdType.AUTO)
    private Long id;
    private Long tenantId;
    private String industryCode;
    private String featureCode;
    private String action;
    private String reason;
    private String operator;
    private LocalDateTime createdAt;
}
