/*
 * MyBatis-Plus mapper over TenantRow, the tenant record that is looked up by id or phone and is
 * updated and deleted.
 */
package com.telnelin.tenant.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.telnelin.tenant.entity.TenantRow;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface TenantRowMapper extends BaseMapper<TenantRow> {
}
