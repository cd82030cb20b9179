/*
 * Row of the industry_feature registry, naming one feature under one industry. The tests expect a
 * new entry to get defaultOn 0 and status ON, and registering the same entry again returns the
 * first row unchanged.
 */
package com.telnelin.tenant.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.time.LocalDateTime;

import lombok.Data;

@Data
@TableName("industry_feature")
public class IndustryFeatureRow {

    @TableId(type = IdType.AUTO)
    private Long id;
    private String industryCode;
    private String featureCode;
    private String name;
    private Integer defaultOn;
    private Integer billable;
    private String status;
    private Integer sortNo;
    private LocalDateTime createdAt;
}
