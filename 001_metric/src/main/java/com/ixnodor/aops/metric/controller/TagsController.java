/*
 * Adds tags and lists them through TagsService under /api/{version}. Insertion passes the
 * accountId and userId headers along with the TagInfo body. Listing reads no headers and returns
 * whatever getTags yields.
 */
package com.ixnodor.aops.metric.controller;

import com.ixnodor.aops.metric.annotation.ApiVersion;
import com.ixnodor.aops.metric.annotation.ResponseResult;
import com.ixnodor.aops.metric.model.TagInfo;
import com.ixnodor.aops.metric.service.TagsService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "标签接口")
@ApiVersion(1)
@ResponseResult
@RestController
@RequestMapping("/api/{version}")
public class TagsController {

    private static final Logger log = LoggerFactory.getLogger(TagsController.class);

    @Autowired
    private TagsService tagsService;

    /**
     * 添加标签
     */
    @ApiOperation(value = "添加标签", notes = "添加标签")
    @PostMapping("/tag")
    public TagInfo insertTag(@RequestBody TagInfo tag, @RequestHeader(value = "accountId", required = true) long accountId, @RequestHeader(value = "userId") long userId) {
        // Returns the TagInfo produced by the service, not the request body, so any fields the
        // service sets on it show up in the response.
        return tagsService.insertTag(accountId, userId, tag);
    }

    /**
     * 获取所有标签
     */
    @ApiOperation(value = "获取所有标签", notes = "获取所有标签")
    @GetMapping("/tags")
    public List<TagInfo> getTags(){
        // No account header is read here, so this layer applies no per-account filter.
        return tagsService.getTags();
    }

}
