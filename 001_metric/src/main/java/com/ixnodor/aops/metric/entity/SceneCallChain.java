/*
 * Maps one row of tbl_monitor_scene_callchain, pairing a scene id with a call chain id. Lombok
 * supplies accessors and both constructors, and on insert the mapper writes the database-generated
 * key back into id.
 */
package com.ixnodor.aops.metric.entity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import tk.mybatis.mapper.annotation.KeySql;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Table(name = "tbl_monitor_scene_callchain")
public class SceneCallChain implements Serializable {
  private static final long serialVersionUID = 1L;

  @Id
  @KeySql(useGeneratedKeys = true)
  private Long id;
  @Column(name = "scene_id")
  private String sceneId;
  @Column(name = "call_chain_id")
  private Long callChainId;

}
