package cc.fenlabex.printbai.data.dao.label;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import cc.fenlabex.printbai.data.module.Label;

import java.util.List;

/**
 * 文件：  LabelDao
 * 描述：  标签数据访问对象接口
 *     提供标签的插入、查询、更新、删除操作，包括：
 *     - 插入新标签
 *     - 更新现有标签
 *     - 按名称查询标签
 *     - 查询所有标签
 *     - 按名称删除标签
 */
@Dao
public interface LabelDao {

    /**
     * 插入一条标签记录到数据库
     *     使用 @Insert 注解实现插入操作，冲突时中止插入
     *
     * @param label 要插入的标签实体对象
     * @return 插入记录的行ID
     */
    @Insert
    long insertLabel(Label label);

    /**
     * 更新数据库中已存在的标签记录
     *     使用 @Update 注解实现更新操作，根据标签名称定位要更新的记录
     *
     * @param label 要更新的标签实体对象，名称须与已有记录一致
     * @return 受影响的记录数量，成功时返回1，失败时返回0
     */
    @Update
    int updateLabel(Label label);

    /**
     * 根据标签名称查询标签信息
     *     通过标签名称精确匹配查询数据库中的标签记录
     *
     * @param name 标签名称，用于查询的唯一标识
     * @return 查询到的标签实体对象，如果不存在则返回 null
     */
    @Query("SELECT * FROM labels WHERE name = :name")
    Label getLabelByName(String name);

    /**
     * 查询所有标签信息
     *     按修改时间降序排列
     *
     * @return 包含所有标签实体对象的列表，如果没有则返回空列表
     */
    @Query("SELECT * FROM labels ORDER BY modification DESC")
    List<Label> getAllLabels();

    /**
     * 根据标签名称删除标签记录
     *     通过标签名称精确匹配删除数据库中的标签记录
     *
     * @param name 标签名称，用于标识要删除的标签
     * @return 被删除的标签记录数量，成功时返回大于0的值，否则返回0
     */
    @Query("DELETE FROM labels WHERE name = :name")
    int deleteLabelByName(String name);

}
