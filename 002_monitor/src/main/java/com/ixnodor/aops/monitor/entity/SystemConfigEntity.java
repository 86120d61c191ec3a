package com.ixnodor.aops.monitor.entity;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;
import tk.mybatis.mapper.annotation.KeySql;

/**
 * @className: SystemConfigEntity
 * @description: 系统配置实体类
 */
@Data
@Table(name = "tbl_monitor_system_config")
public class SystemConfigEntity {

  /**Id */
  @Id
  @KeySql(useGeneratedKeys = true)
  private Long id;

  /**Key */
  @Column(name = "config_key")
  private String configKey;

  /**Value */
  @Column(name = "config_value")
  private String configValueStr;

  /**Description */
  @Column(name = "config_description")
  private String configDescription;

  /**修改用户*/
  @Column(name = "modified_user_id")
  private long modifiedUserId;

  /**修改时间*/
  @Column(name = "modified_time")
  private Date modifiedTime;

}
