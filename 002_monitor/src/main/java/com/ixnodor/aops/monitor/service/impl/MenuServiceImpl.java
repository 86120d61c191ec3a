/*
 * Maintains a tree of monitor menus stored as flat rows linked by parentMenuId, where 0 marks a
 * top-level menu. Reads load every row, group the rows by parent and rebuild the tree recursively,
 * with siblings ordered by ascending seq. Adds either validate and insert a single menu or
 * bulk-insert a batch with consecutive seqs. Deletes remove a menu and then its descendants
 * through recursion. Sorting keeps the set of seq values and reassigns them by list position. Add
 * and delete each run in one transaction that rolls back on any Exception, so a failure part way
 * through undoes all of their writes.
 */
package com.ixnodor.aops.monitor.service.impl;

import com.ixnodor.aops.monitor.common.BaseException;
import com.ixnodor.aops.monitor.entity.MonitorMenuEntity;
import com.ixnodor.aops.monitor.mapper.mysql.MonitorMenuMapper;
import com.ixnodor.aops.monitor.model.MenuAddVo;
import com.ixnodor.aops.monitor.model.MenuEditVo;
import com.ixnodor.aops.monitor.model.MenuRespVo;
import com.ixnodor.aops.monitor.model.MenuSortVo;
import com.ixnodor.aops.monitor.service.MenuService;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import tk.mybatis.mapper.entity.Example;

@Service
public class MenuServiceImpl implements MenuService {

    private static final Logger log = LoggerFactory.getLogger(MenuServiceImpl.class);

    @Autowired
    private MonitorMenuMapper monitorMenuMapper;

    /**
     *  获取监控目标菜单及相关监控模型
     * @param accountId
     * @param userId
     * @return
     */
    @Override
    public List<MenuRespVo> getMenuAndModels(long accountId, long userId) {
        // Stays empty when there are no top-level rows, so callers get an empty list rather than
        // null.
        List<MenuRespVo> menuRespVos = Lists.newArrayList();
        // 1 获取菜单中的所有内容(包含二级目录模型)
        List<MonitorMenuEntity> monitorMenuEntities = monitorMenuMapper.selectAll();

        // 2 bean转list并按seq升序排序
        // 按子父级菜单分成k,v,the first Level menuId is 0
        Map<Long, List<MonitorMenuEntity>> parentMap = monitorMenuEntities.stream().
                collect(Collectors.groupingBy(MonitorMenuEntity::getParentMenuId));

        // 分组后获取parent为0的所有菜单
        List<MonitorMenuEntity> firstMenus = parentMap.get(0L);
        // Example: rows A(id 1, parent 0, seq 2), B(id 2, parent 0, seq 1) and C(id 3, parent 1)
        // give the top list [B, A], with C as A's only child.
        if (CollectionUtils.isNotEmpty(firstMenus)) {
            // 根据seq排序
            firstMenus = firstMenus.stream().sorted(Comparator.comparing(MonitorMenuEntity::getSeq)).
                    collect(Collectors.toList());

            // bean转list
            firstMenus.forEach(firstMenu -> {
                MenuRespVo menuRespVo = new MenuRespVo();
                BeanUtils.copyProperties(firstMenu, menuRespVo);
                menuRespVos.add(menuRespVo);
            });
            menuRespVos.stream().sorted(Comparator.comparing(MenuRespVo::getSeq)).collect(Collectors.toList());
            // 3 获取其他级别的所有菜单
            tranListToTree(menuRespVos, parentMap);
        }
        return menuRespVos;
    }


    // list转树，递增下级
    private void tranListToTree(List<MenuRespVo> menuRespVos, Map<Long, List<MonitorMenuEntity>> parentMap) {

        // Depth-first: each node's children are looked up by its id in the shared parentMap,
        // sorted by seq, attached and then expanded. A cycle in parentMenuId would make the
        // recursion go on without end.
        for (MenuRespVo respVo : menuRespVos) {
            // 根据当前对象id获取其子级菜单
            List<MonitorMenuEntity> monitorMenuEntities = parentMap.get(respVo.getId());
            if (CollectionUtils.isNotEmpty(monitorMenuEntities)) {
                // 2 bean转list
                List<MenuRespVo> currentLevelMenus = Lists.newArrayList();
                for (MonitorMenuEntity menuEntity : monitorMenuEntities) {
                    MenuRespVo menuRespVo = new MenuRespVo();
                    BeanUtils.copyProperties(menuEntity, menuRespVo);
                    currentLevelMenus.add(menuRespVo);
                }
                //按seq排序
                currentLevelMenus = currentLevelMenus.stream().sorted(Comparator.comparing(MenuRespVo::getSeq)).
                        collect(Collectors.toList());
                respVo.setChildList(currentLevelMenus);
                // 再对下一集进行递归
                tranListToTree(currentLevelMenus, parentMap);
            }
        }
    }

    /**
     *  添加监控目标菜单及其相关监控模型
     * @param accountId
     * @param userId
     * @param menuAddVos: type=0为菜单
     * @return
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public Long addMenuAndModel(long accountId, long userId, List<MenuAddVo> menuAddVos) {
        // Three cases: an empty input returns null; a single item of type 0 is validated and
        // inserted as a new menu, and its generated id is returned; anything else is
        // bulk-inserted, and null is returned.
        if (CollectionUtils.isEmpty(menuAddVos)) {
            return null;
        } else if (menuAddVos.size() == 1 && menuAddVos.get(0).getType() == 0) {
            // 添加只有一条且type是0的数据，视为新增菜单
            MenuAddVo menuAddVo = menuAddVos.get(0);
            // A non-zero parent means a submenu: at most 7 type-0 siblings under that parent (the
            // check needs fewer than 7 before adding), names must be unique among them, and no
            // icon is required.
            if (menuAddVo.getParentMenuId() != null && menuAddVo.getParentMenuId() != 0) {
                // 2级目录的服务菜单新增不校验图标
                // 非最父级菜单的添加
                Example example = new Example(MonitorMenuEntity.class);
                Example.Criteria criteria = example.createCriteria();
                criteria.andEqualTo("parentMenuId", menuAddVo.getParentMenuId());
                criteria.andEqualTo("type", 0);
                List<MonitorMenuEntity> monitorMenuEntities = monitorMenuMapper.selectByExample(example);
                // Preconditions.checkArgument throws IllegalArgumentException, which the
                // transaction also rolls back on.
                Preconditions.checkArgument(monitorMenuEntities.size() < 7, "menu size over maxsize");
                // 名称不能重复
                for (MonitorMenuEntity monitorMenuEntity : monitorMenuEntities) {
                    if (menuAddVo.getName().equals(monitorMenuEntity.getName())) {
                        log.error("add menu is repeated ");
                        throw new BaseException(2020001L);
                    }
                }
            } else {
                // 最父级菜单添加
                // 校验名称不能重复
                Example exampleName = new Example(MonitorMenuEntity.class);
                Example.Criteria criteriaName = exampleName.createCriteria();
                criteriaName.andEqualTo("name", menuAddVo.getName());
                List<MonitorMenuEntity> monitorMenuEntities = monitorMenuMapper.selectByExample(exampleName);
                if (monitorMenuEntities.size() != 0) {
                    log.error("add menu is repeated ");
                    throw new BaseException(2020001L);
                }

                // 校验一级菜单是否达到11个,否则返回提示
                Example example = new Example(MonitorMenuEntity.class);
                Example.Criteria criteria = example.createCriteria();
                criteria.andEqualTo("parentMenuId", 0);
                // Top-level menus are limited to 11, and an icon is required; the name check above
                // runs before these two.
                long firstMenu = monitorMenuMapper.selectCountByExample(example);
                Preconditions.checkArgument(StringUtils.isNotEmpty(menuAddVo.getIconId()),
                        "menu icon can not be empty");
                Preconditions.checkArgument(firstMenu < 11, "menu size over maxsize");
                // 数据库父id不能为空，当为0时该目录为一级目录
                menuAddVo.setParentMenuId(0L);
            }

            MonitorMenuEntity monitorMenuEntity = new MonitorMenuEntity();
            BeanUtils.copyProperties(menuAddVo, monitorMenuEntity);
            // 获取当前菜单中的最大seq值
            Integer maxSeq = monitorMenuMapper.selectMaxCurrentLevel(menuAddVo.getParentMenuId());
            if (maxSeq == null) {
                monitorMenuEntity.setSeq(1);
            } else {
                // 下个新增排序seq递增加1来实现
                monitorMenuEntity.setSeq(maxSeq + 1);
            }
            monitorMenuEntity.setAccountId(accountId);
            Date date = new Date();
            monitorMenuEntity.setCreationTime(date);
            monitorMenuEntity.setModifiedTime(date);
            monitorMenuEntity.setStatus(1);
            monitorMenuMapper.insertSelective(monitorMenuEntity);
            // The id is read from the entity after insertSelective, so it depends on the mapper
            // filling in the generated key.
            return monitorMenuEntity.getId();
        } else {
            List<MonitorMenuEntity> monitorMenuEntities = Lists.newArrayList();
            // Seqs for the whole batch are taken from the first item's parent; a null parent uses
            // 0 only for this lookup, while the copied entities keep their own parentMenuId.
            Long parentMenuId = menuAddVos.get(0).getParentMenuId();
            if (parentMenuId == null) {
                parentMenuId = 0L;
            }
            Integer maxSeq = monitorMenuMapper.selectMaxCurrentLevel(parentMenuId);
            for (int i = 0; i < menuAddVos.size(); i++) {
                MonitorMenuEntity monitorMenuEntity = new MonitorMenuEntity();
                BeanUtils.copyProperties(menuAddVos.get(i), monitorMenuEntity);
                // Seqs continue from the current maximum: a maximum of 3 and three items give 4,
                // 5, 6; with no existing rows they give 1, 2, 3.
                if (maxSeq == null) {
                    monitorMenuEntity.setSeq(1);
                    maxSeq = 1;
                } else {
                    monitorMenuEntity.setSeq(maxSeq + 1);
                    maxSeq = monitorMenuEntity.getSeq();
                }
                monitorMenuEntity.setStatus(1);
                monitorMenuEntity.setAccountId(accountId);
                Date date = new Date();
                monitorMenuEntity.setCreationTime(date);
                monitorMenuEntity.setModifiedTime(date);
                monitorMenuEntities.add(monitorMenuEntity);
            }
            monitorMenuMapper.insertList(monitorMenuEntities);
            return null;
        }

    }

    /**
     * 编辑监控菜单(目标菜单)
     * @param accountId
     * @param userId
     * @param menuEditVo
     * @return
     */
    @Override
    public Long editMenuAndModel(long accountId, long userId, MenuEditVo menuEditVo) {
        MonitorMenuEntity monitorMenuEntity = new MonitorMenuEntity();
        BeanUtils.copyProperties(menuEditVo, monitorMenuEntity);
        // Only non-null fields of the edit request are written, and the row is matched by its
        // primary key; the returned id is the one supplied in the request.
        monitorMenuMapper.updateByPrimaryKeySelective(monitorMenuEntity);
        return monitorMenuEntity.getId();
    }


    @Override
    @Transactional(rollbackFor = Exception.class)
    public void deleteMenuAndModel(List<Long> ids) {
        // Each row is deleted first, and its children are then found by parentMenuId and deleted
        // in the recursive call; an empty child list ends the recursion. The self-call runs inside
        // the same transaction, so all levels are removed or none are.
        for (Long id : ids) {
            // 删除menuId
            Example example1 = new Example(MonitorMenuEntity.class);
            Example.Criteria criteria1 = example1.createCriteria();
            criteria1.andEqualTo("id", id);
            monitorMenuMapper.deleteByExample(example1);
            // 删除其父目录关联的子模型(即服务列表)
            Example exampleChild = new Example(MonitorMenuEntity.class);
            Example.Criteria criteria1Child = exampleChild.createCriteria();
            criteria1Child.andEqualTo("parentMenuId", id);
            List<Long> childIds = monitorMenuMapper.selectByExample(exampleChild).stream()
                    .map(MonitorMenuEntity::getId).collect(Collectors.toList());
            // 递归删除下级菜单及其关联模型
            deleteMenuAndModel(childIds);
        }
    }

    @Override
    public void menuSort(List<MenuSortVo> menuSortVos) {

        List<MonitorMenuEntity> monitorMenuEntities = new ArrayList<>();
        // The submitted seq values are sorted and handed out by list position, so the first item
        // gets the smallest value. Example: [X:5, Y:2, Z:9] becomes X=2, Y=5, Z=9, which orders
        // the menus as listed while reusing their existing seqs.
        List<Integer> sortNos = menuSortVos.stream().map(s -> s.getSeq()).sorted().collect(Collectors.toList());
        for (int i = 0; i < menuSortVos.size(); i++) {
            MenuSortVo appSortVo = menuSortVos.get(i);
            appSortVo.setSeq(sortNos.get(i));
            MonitorMenuEntity monitorMenuEntity = new MonitorMenuEntity();
            BeanUtils.copyProperties(appSortVo, monitorMenuEntity);
            monitorMenuEntities.add(monitorMenuEntity);
        }
        // All reassigned rows are written in one batch update through the mapper's updateByList.
        monitorMenuMapper.updateByList(monitorMenuEntities);
    }
}
