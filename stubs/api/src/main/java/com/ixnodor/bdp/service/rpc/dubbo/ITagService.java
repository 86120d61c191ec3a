// Stand-in for the BDP (DODB) big-data platform's Dubbo API (com.ixnodor.bdp), which no registry serves: only the members the services call.
package com.ixnodor.bdp.service.rpc.dubbo;

import com.ixnodor.bdp.model.DataPage;
import com.ixnodor.bdp.model.data.Tag;
import java.util.List;

/**
 * searchTagsPage matches tags by name (names and types of the conditions the services leave null are this stand-in's).
 */
public interface ITagService {
    Tag addTag(Long accountId, Long appId, Long userId, Tag tag);

    DataPage<Tag> searchTagsPage(Long accountId, Long appId, List<Long> tagIds, String name, Integer pageNum, Integer pageSize);
}
