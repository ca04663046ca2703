package cc.fenlabex.printbai.data.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import cc.fenlabex.printbai.data.module.FontBean;

import java.util.List;

/**
 * 文件：  FontDao
 * 描述： 字体数据访问对象接口
 *     提供字体信息的增删查操作，包括：
 *     - 插入新字体记录
 *     - 按名称查询字体
 *     - 查询所有字体（按名称降序）
 *     - 按名称删除字体
 */
@Dao
public interface FontDao {

    /**
     * 插入一条字体记录到数据库
     *     使用 @Insert 注解，冲突时中止插入
     *
     * @param fonts 要插入的字体实体对象
     * @return 插入记录的行ID
     */
    @Insert
    long insertFont(FontBean fonts);

    /**
     * 根据字体名称查询字体信息
     *     通过字体名称精确匹配查询数据库中的字体记录
     *
     * @param name 字体名称
     * @return 查询到的字体实体对象，如果不存在则返回 null
     */
    @Query("SELECT * FROM fonts WHERE fontName = :name")
    FontBean getFontByName(String name);

    /**
     * 查询所有字体信息
     *     按字体名称降序排列
     *
     * @return 包含所有字体实体对象的列表，如果没有则返回空列表
     */
    @Query("SELECT * FROM fonts ORDER BY fontName DESC")
    List<FontBean> getAllFonts();

    /**
     * 根据字体名称删除字体记录
     *     通过字体名称精确匹配删除数据库中的字体记录
     *
     * @param name 字体名称，用于标识要删除的字体
     * @return 被删除的字体记录数量，成功时返回大于0的值，否则返回0
     */
    @Query("DELETE FROM fonts WHERE fontName = :name")
    int deleteFontByName(String name);

}
