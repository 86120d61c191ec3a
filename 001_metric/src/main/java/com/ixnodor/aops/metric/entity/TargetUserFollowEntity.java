/*
 * Maps one row of tbl_monitor_target_user_follow, which links a user and account to a CI instance
 * of a model; tk.mybatis takes the table and column names from the annotations.
 */
package com.ixnodor.aops.metric.entity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import tk.mybatis.mapper.annotation.KeySql;

/**
 * Lombok generates accessors, plus equals and hashCode over every field, id included.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Table(name = "tbl_monitor_target_user_follow")
public class TargetUserFollowEntity implements Serializable {
  private static final long serialVersionUID = 1L;

  /**ID*/
  @Id
  @KeySql(useGeneratedKeys = true)
  private Long id;

  /**模型ID */
  @NotNull
  @Column(name = "model_id")
  private String modelId;

  /**实例ID*/
  @NotNull
  @Column(name = "ci_id")
  private String ciId;

  /**用户ID*/
  @NotNull
  @Column(name = "user_id")
  private long userId;

  /**账户ID*/
  @NotNull
  @Column(name = "account_id")
  private long accountId;
}
