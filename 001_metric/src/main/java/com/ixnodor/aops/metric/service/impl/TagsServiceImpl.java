/*
 * Creates and lists tags through TagsMapper. insertTag rejects a tag name already used in the same
 * account, copies the incoming TagInfo onto a Tag entity, sets account and audit fields, inserts
 * it and returns the caller's object with the entity id. getTags copies each stored Tag into a new
 * TagInfo.
 */
package com.ixnodor.aops.metric.service.impl;

import com.ixnodor.aops.metric.common.BaseException;
import com.ixnodor.aops.metric.entity.Tag;
import com.ixnodor.aops.metric.mapper.mysql.TagsMapper;
import com.ixnodor.aops.metric.model.TagInfo;
import com.ixnodor.aops.metric.service.TagsService;
import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import tk.mybatis.mapper.entity.Example;

@Service
public class TagsServiceImpl implements TagsService {


    private static final Logger log = LoggerFactory.getLogger(TagsServiceImpl.class);

    @Autowired
    private TagsMapper tagsMapper;


    @Override
    public TagInfo insertTag(long accountId, long userId, TagInfo tag) {

        // Uniqueness is checked per account, so the same tagName under a different accountId
        // passes this count.
        Example example = new Example(Tag.class);
        Example.Criteria criteria = example.createCriteria();
        criteria.andEqualTo("tagName", tag.getTagName());
        criteria.andEqualTo("accountId", accountId);
        int i = tagsMapper.selectCountByExample(example);
        if(i>0) {
            throw new BaseException(1030002L);
        }

        Tag tag1 = new Tag();
        try {
            // Copying runs first, so the account and audit values set below overwrite any
            // same-named properties the TagInfo carried.
            BeanUtils.copyProperties(tag, tag1);
            tag1.setAccountId(accountId);
            tag1.setCreationTime(new Date());
            tag1.setCreationUserId(userId);
            // Modified time reuses the creation Date, so a new tag starts with both times equal.
            tag1.setModifiedTime(tag1.getCreationTime());
            tag1.setModifiedUserId(userId);
            tagsMapper.insert(tag1);
            // The id is read back from the entity after insert and written onto the caller's
            // TagInfo, which is what gets returned.
            tag.setId(tag1.getId());
            return tag;
        } catch (Exception e) {
            // Any failure in copying or inserting is logged and rethrown wrapped in BaseException.
            log.error("TagsService insertTag fail, error is [{}]", e);
            throw new BaseException(e);
        }

    }

    @Override
    public List<TagInfo> getTags() {

        List<TagInfo> tags = Lists.newArrayList();

        try {
           // selectAll has no account filter, so tags of every account are returned.
           List<Tag> Tags = tagsMapper.selectAll();
            Tags.stream().forEach(t->{
                TagInfo tagInfo = new TagInfo();
                BeanUtils.copyProperties(t, tagInfo);
                tags.add(tagInfo);
            });
        } catch (Exception e) {
            log.error("TagsService getTags fail, error is [{}]", e);
            throw new BaseException(e);
        }


        return tags;
    }
}
