/*
 * Declares account and user-site mapping operations. Single-item lookups return Optional, list
 * queries return Lists, and most create, update and delete calls return a Msg result object.
 * Several methods declare the checked SQLException or FlowException, so callers must catch or
 * rethrow them. The two parameters marked Nullable accept null as an argument.
 */
package com.torvilor.avcontroller.service;

import com.torvilor.avcontroller.dto.Msg;
import com.torvilor.avcontroller.dto.request.AccountRequestDTO;
import com.torvilor.avcontroller.pojo.Account;
import com.torvilor.avcontroller.pojo.UserSiteMapper;
import com.torvilor.avcontroller.utils.UserType;
import com.torvilor.exceptions.FlowException;

import java.sql.SQLException;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * (Account)表服务接口
 */
public interface AccountService {

    /*
     * 获取用户与站点映射的列表
     */
    public List<UserSiteMapper> getUserSiteMappingList(@Nullable Long userId) throws SQLException;

    /*
     * 获取指定用户的默认站点映射
     */
    Optional<UserSiteMapper> getDefaultSiteMappingByUserId(long userId);

    /*
     * 获取指定用户与站点的映射
     */
    Optional<UserSiteMapper> getSiteMappingByUserIdSiteId(long userId, long siteId);

    /*
     * 创建新的用户与站点的映射
     */
    Optional<UserSiteMapper> createUserSiteMapper(UserSiteMapper userSiteMapper);


    /**
     * Returns an Optional, so an implementation can report an unknown username as empty. Callers
     * should unwrap it and not test it against null.
     */
    Optional<Account> getAccountByUsername(String username);

    /**
     * Takes no argument, so which user counts as current must come from state outside the call.
     * The result is an Optional, so the empty case must be handled.
     */
    Optional<Account> getCurrentUser();

    /*
     * 获取所有用户Accounts的列表
     */
    List<Account> getAllAccounts(@Nullable UserType userType);

    /*
     * 获取所有用户信息的Msg数据对象
     */
    Msg getEngageUsersInfo();

    /*
     * 更新当前用户（已登录），返回更新后的账户。
     */
    Account updateCurrentUser(String username) throws FlowException;

    /*
     * 创建账户。
     */
    Msg createNewUserAccount(AccountRequestDTO accountRequestDTO);

    /*
     * 使用提供的信息更新具有提供的ID的帐户。
     */
    Msg updateUserAccount(Long id, AccountRequestDTO accountRequestDTO);

    /*
     * 通过id删除账号。
     */
    Msg deleteUserAccount(Long id);


    /*
     * 分页获取所有可用站点的列表
     */
    public Msg getAvailableSites(int page, int pageSize);

    /**
     * 为指定站点ID设置用户的admin访问权限
     */
    public Msg setAllAdminAccessForSite(Long siteId);

    /**
     * 根据指定的站点ID从用户站点映射表中删除站点
     */
    public void removeSiteFromUserSiteMapper(Long siteId) throws FlowException;

    /*
     * 使用指定的用户ID从用户站点映射表中删除用户。
     */
    void removeUserFromUserSiteMapper(Long userId) throws FlowException;

    /*
     * 获取与指定站点相关的默认站点ID集合。
     */
    Set<Long> defaultSiteForUsers(Long siteId) throws FlowException;

    /*
     * 更新默认站点。
     */
    Msg updateDefaultSite(Long siteId) throws SQLException;
}
