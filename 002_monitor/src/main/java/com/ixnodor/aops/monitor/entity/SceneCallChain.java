/*
 * Maps one row of tbl_monitor_scene_callchain, linking a scene id to a call chain id; the id is
 * read back from the database-generated key on insert.
 */
package com.ixnodor.aops.monitor.entity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import tk.mybatis.mapper.annotation.KeySql;

/**
 * The all-fields constructor takes id, sceneId and callChainId in that declaration order.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Table(name = "tbl_monitor_scene_callchain")
public class SceneCallChain implements Serializable {

  private static final long serialVersionUID = 1L;

  /** Id  */
  @Id
  @KeySql(useGeneratedKeys = true)
  private Long id;

  /**场景ID*/
  @Column(name = "scene_id")
  private String sceneId;

  /**调用链id*/
  @Column(name = "call_chain_id")
  private Long callChainId;
}
