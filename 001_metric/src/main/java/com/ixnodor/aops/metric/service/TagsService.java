/*
 * Declares creating a tag for an account and user, and listing tags.
 */
package com.ixnodor.aops.metric.service;

import com.ixnodor.aops.metric.model.TagInfo;

import java.util.List;

public interface TagsService {

    TagInfo insertTag(long accountId, long userId, TagInfo tagInfo);

    List<TagInfo> getTags();
}
