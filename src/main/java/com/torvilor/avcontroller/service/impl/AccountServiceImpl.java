/*
 * Manages user accounts and their per-site role mappings, stored in the account and
 * user_site_mapper tables of db1, and keeps the account marked as current user in a static field.
 * At startup it marks the row named admin as current if no current user exists. If the mapping
 * table is empty, it then maps that admin to every site. Create and update first check the caller,
 * read from CURRENT_ACCOUNT, then hash the password and check per-site manager and guest limits.
 * Only then do they write the account row and its site mappings, and create deletes its partial
 * rows if a later step fails. Most public methods catch exceptions and return them as codes in a
 * Msg, while the mapper removal helpers rethrow them as FlowException.
 */
package com.torvilor.avcontroller.service.impl;

import com.torvilor.avcontroller.config.Config;
import com.torvilor.avcontroller.config.Constants;
import com.torvilor.avcontroller.dto.Msg;
import com.torvilor.avcontroller.dto.SiteDto;
import com.torvilor.avcontroller.dto.request.AccountRequestDTO;
import com.torvilor.avcontroller.dto.response.AccountResponseDto;
import com.torvilor.avcontroller.dto.response.UserManagementSiteDto;
import com.torvilor.avcontroller.pojo.Account;
import com.torvilor.avcontroller.pojo.Site;
import com.torvilor.avcontroller.pojo.UserSiteMapper;
import com.torvilor.avcontroller.service.AccountService;
import com.torvilor.avcontroller.service.SiteService;
import com.torvilor.avcontroller.utils.AESDecryption;
import com.torvilor.avcontroller.utils.ErrorCode;
import com.torvilor.avcontroller.utils.MD5Utils;
import com.torvilor.avcontroller.utils.StringFormatValidations;
import com.torvilor.avcontroller.utils.UserType;
import com.torvilor.exceptions.FlowException;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.noear.snack.ONode;
import org.noear.solon.annotation.Component;
import org.noear.solon.annotation.Init;
import org.noear.solon.annotation.Inject;
import org.noear.solon.data.annotation.Tran;
import org.noear.weed.DbContext;
import org.noear.weed.DbTableQuery;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class AccountServiceImpl implements AccountService {
    private static Logger LOG = LoggerFactory.getLogger(AccountServiceImpl.class);
    /**
     * Every query in this class goes through this context, taken from Config when the component is
     * constructed.
     */
    DbContext db1 = Config.db1;
    /**
     * Static, so it is shared by all instances and read by the authorization checks below. It is
     * null until getCurrentUser finds a flagged row or updateCurrentUser succeeds; several methods
     * treat null as an unauthorized caller.
     */
    private static Account CURRENT_ACCOUNT = null;

    @Inject
    private SiteService siteService;


    /**
     * Runs the two startup repairs in order. The mapping step calls siteService, so it depends on
     * the injected field being set.
     */
    @Init
    private void init() {
        // Marks the start of the startup repairs in the log.
        LOG.info("Running init from AccountServiceImpl");
        // Marking the admin account as current user if no current user is set in db1
        afterUpgradeUpdateCurrentUser();
        //Mapping all site to default admin in db1
        mapFirstAdminToAllSitesPresent();
    }

    /**
     * Only acts when getCurrentUser finds no flagged row. This update does not set
     * CURRENT_ACCOUNT; that happens on a later getCurrentUser call that finds the row.
     */
    private void afterUpgradeUpdateCurrentUser() {
        try {
            // getCurrentUser also fills CURRENT_ACCOUNT when it finds a row, so a successful check
            // here already primes the static field.
            if (getCurrentUser().isEmpty()) {
                // Marking ADMIN user our first default user is initially marked as current_user
                int ifUpdated = db1.table("account")
                        .whereEq("user_name", "admin")
                        .set("is_current_user", true).update();
                // ifUpdated is the affected row count, so it logs 0 when no row has the user name
                // admin.
                LOG.info("ADMIN user is updated as current user in the db ifUpdated: {}", ifUpdated);
            }
        } catch (SQLException sqlException) {
            // Database errors are only logged, so startup continues without a current user.
            LOG.error("handled sqlException ", sqlException);
        }
    }

    /**
     * Seeds mappings only when the table holds no rows at all. If any mapping exists, even for
     * another user, nothing is added.
     */
    private void mapFirstAdminToAllSitesPresent() {
        try {
            // resetting admin sites mapped if user_site_mapper table data is empty
            List<UserSiteMapper> userSiteMapperList = getUserSiteMappingList(null);
            // An empty list is the only trigger, so a table that holds only some of the admin's
            // sites is left as it is.
            if (userSiteMapperList.isEmpty()) {
                LOG.info("UserSiteMapper table is empty continue populating the table");
                Optional<Account> firstAdmin = getAccountByUsername("admin");
                if (firstAdmin.isPresent()) {
                    // Passing null as the default lets each site's own is_default flag decide
                    // which mapping becomes the admin's default.
                    mapAllSitesToAdmin(firstAdmin.get(), null);
                } else {
                    // Without an account named admin no mappings are created, and startup
                    // continues.
                    LOG.error("Missing default admin user");
                }
            }
        } catch (Exception e) {
            // Catches everything, including the FlowException thrown when the admin row has a
            // non-ADMIN type, so startup is never stopped here.
            LOG.error("handled general exception ", e);
        }
    }


    /**
     * mapping admin only
     * adding default site param to handle the default site scenario , otherwise its optional param for createNewUserAccount case.
     *
     * @param adminAccount
     * @throws FlowException
     */
    private void mapAllSitesToAdmin(Account adminAccount, @Nullable Long defaultSiteParam) throws FlowException {
        // Reassigned on every loop pass, so the initial false is never used by a mapping.
        boolean isDefault = false;
        // Refuses any account whose type is not ADMIN before touching the mapping table.
        if (!adminAccount.getUserType().equals(UserType.ADMIN)) {
            throw new FlowException(ErrorCode.UNAUTHORIZED_USER);
        }
        //mapping the admin to all the sites
        for (Site site : siteService.allSite()) {
            // With no requested default, the site row's flag decides. With a request, only the
            // matching site is default: for a request of 7 over sites 3 and 7, only site 7 gets
            // true.
            if (defaultSiteParam == null) {
                isDefault = site.getIsDefault() == 1;
            } else {
                isDefault = site.getId().equals(defaultSiteParam);
            }
            // A site is locked in the mapping only when the site itself is locked and the account
            // has id 1. Every other admin gets an unlocked mapping.
            boolean lockSite = site.getIsSiteLocked() && adminAccount.getId() == 1L;
            // The Optional result is ignored, so a failed insert is only logged inside
            // createUserSiteMapper and the loop continues with the next site.
            createUserSiteMapper(new UserSiteMapper(adminAccount.getId(), site.getId(),
                    adminAccount.getUserType(), isDefault, lockSite));
        }
    }

    ///////////////////////////////////// user_site_mapper table functions start here /////////////////////////////////////

    @Override
    public List<UserSiteMapper> getUserSiteMappingList(@Nullable Long userId) throws SQLException {
        // A null userId returns every mapping row, which the startup check and the validation
        // methods use as a full snapshot.
        if (userId == null) {
            return db1.table("user_site_mapper").selectList("*",
                    UserSiteMapper.class);
        }
        // Otherwise only the rows for this user id are returned.
        return db1.table("user_site_mapper")
                .whereEq("user_id", userId)
                .selectList("*", UserSiteMapper.class);
    }

    /**
     * Keeps the mappings whose stored type resolves to MANAGER. A row whose type cannot be
     * resolved throws FlowException, which is logged, and that row is left out rather than failing
     * the whole stream.
     */
    private static Set<UserSiteMapper> filterManagedSites(List<UserSiteMapper> userSiteMapperList) {
        return userSiteMapperList.stream().filter(eachUserSiteMapper -> {
            try {
                return eachUserSiteMapper.getUserType().equals(UserType.MANAGER);
            } catch (FlowException e) {
                LOG.error("handled error in UserType for userSiteMap: {}", eachUserSiteMapper, e);
            }
            return false;
        }).collect(Collectors.toSet());
    }

    /**
     * Same filtering as filterManagedSites, but keeping GUEST mappings; unresolvable rows are
     * logged and excluded.
     */
    private static Set<UserSiteMapper> filterGuestSites(List<UserSiteMapper> userSiteMapperList) {
        return userSiteMapperList.stream().filter(eachUserSiteMapper -> {
            try {
                return eachUserSiteMapper.getUserType().equals(UserType.GUEST);
            } catch (FlowException e) {
                LOG.error("handled error in UserType for userSiteMap: {}", eachUserSiteMapper, e);
            }
            return false;
        }).collect(Collectors.toSet());
    }

    @Override
    public Optional<UserSiteMapper> getDefaultSiteMappingByUserId(long userId) {
        // Looks up the user's default mapping. If the user has several flagged rows, selectItem
        // yields a single one.
        try {
            UserSiteMapper userSiteMapper = db1.table("user_site_mapper")
                    .whereEq("user_id", userId).andEq("is_default", true)
                    .selectItem("*", UserSiteMapper.class);
            // The row is accepted only if it has an id, belongs to the requested user and is
            // flagged default; anything else falls through to an empty result.
            if ((userSiteMapper != null) && (userSiteMapper.getId() != null) && (userSiteMapper.getUserId() == userId)
                    && userSiteMapper.getIsDefault()) {
                return Optional.of(userSiteMapper);
            }
        } catch (SQLException sqlException) {
            // Database errors also give an empty result, so callers cannot tell a failure from a
            // missing default.
            LOG.error("handled sqlException ", sqlException);
        }
        return Optional.empty();
    }

    @Override
    public Optional<UserSiteMapper> getSiteMappingByUserIdSiteId(long userId, long siteId) {
        // Looks up the single mapping of one user on one site.
        try {
            UserSiteMapper userSiteMapper = db1.table("user_site_mapper")
                    .whereEq("user_id", userId).andEq("site_id", siteId)
                    .selectItem("*", UserSiteMapper.class);
            // Re-checks id, user and site on the returned row before wrapping it, so a row without
            // an id is reported as absent.
            if ((userSiteMapper != null) && (userSiteMapper.getId() != null) && (userSiteMapper.getUserId() == userId)
                    && userSiteMapper.getSiteId().equals(siteId)) {
                return Optional.of(userSiteMapper);
            }
        } catch (SQLException sqlException) {
            // As with the default lookup, a database error is reported as empty.
            LOG.error("handled sqlException ", sqlException);
        }
        return Optional.empty();
    }

    @Override
    public Optional<UserSiteMapper> createUserSiteMapper(UserSiteMapper userSiteMapper) {
        // Inserts the mapping and returns it with its id filled in.
        try {
            // insert returns the generated key, which is written back onto the same object passed
            // in, so the caller's instance is updated.
            long userSiteMapperId = db1.table("user_site_mapper").setEntity(userSiteMapper).insert();
            userSiteMapper.setId(userSiteMapperId);
            return Optional.of(userSiteMapper);
        } catch (SQLException sqlException) {
            // A failed insert gives an empty Optional. Callers that need the row turn that into
            // FAILED_USER_SITE_MAPPER_CREATION with orElseThrow; others ignore it.
            LOG.error("handled sqlException for {}", userSiteMapper.toString(), sqlException);
            return Optional.empty();
        }
    }


    ///////////////////////////////////// user_site_mapper table functions ends here /////////////////////////////////////


    @Override
    public List<Account> getAllAccounts(@Nullable UserType userType) {
        // With a null type, all accounts are returned. Otherwise the privilege column is compared
        // with the type's userPrivilege value, which is how admin counts are taken.
        try {
            if (userType == null) {
                return db1.table("account").selectList("*", Account.class);
            } else {
                return db1.table("account")
                        .whereEq("privilege", userType.userPrivilege)
                        .selectList("*", Account.class);
            }
        } catch (SQLException e) {
            // Database errors are logged and an empty list is returned instead of throwing.
            LOG.error("handled sqlException ", e);
        }
        return List.of();
    }


    @Override
    public Msg getEngageUsersInfo() {
        // Builds the user list for the management screen: each account with its default site and
        // maps of guest and managed site ids to site names.
        Msg returnMsg = new Msg();
        // Only ADMIN and MANAGER callers may read the user list.
        Set<UserType> allowedUserTypes = Set.of(UserType.ADMIN, UserType.MANAGER);
        try {
            // A null CURRENT_ACCOUNT, meaning no current user has been loaded, is treated the same
            // as a disallowed type.
            if ((CURRENT_ACCOUNT == null) || !allowedUserTypes.contains(CURRENT_ACCOUNT.getUserType())) {
                throw new FlowException(ErrorCode.UNAUTHORIZED_USER);
            }
            // Loads accounts, mappings and sites once each and then joins them in memory, instead
            // of querying per account.
            List<Account> allAccounts = db1.table("account").selectList("*", Account.class);
            List<UserSiteMapper> userSiteMapperList = getUserSiteMappingList(null);
            List<Site> siteList = db1.table("site").selectList("*", Site.class);
            List<AccountResponseDto> accountList = allAccounts.stream()
                    .map(account -> {
                        try {
                            String defaultSiteName = "";
                            long defaultSiteId = 0L;
                            // Picks this account's mappings out of the full snapshot by user id.
                            List<UserSiteMapper> userSiteMapperListByAccountId = userSiteMapperList.stream()
                                    .filter(eachUserSiteMap -> eachUserSiteMap.getUserId().equals(account.getId()))
                                    .collect(Collectors.toList());

                            // Takes any flagged mapping. When an account has more than one default
                            // row, which one is used is not fixed.
                            Optional<UserSiteMapper> userDefaultMapper = userSiteMapperListByAccountId.stream().filter(UserSiteMapper::getIsDefault).findAny();
                            Optional<UserSiteMapper> defaultSiteMapper = userDefaultMapper.filter(userSiteMapper -> userSiteMapper.getIsDefault());
                            LOG.info("defaultSiteMapper data {}", defaultSiteMapper);
                            // Accounts without a default mapping report an empty name and site id
                            // 0.
                            if (defaultSiteMapper.isPresent()) {
                                Long siteId = defaultSiteMapper.get().getSiteId();
                                Optional<Site> getDefaultSiteForEachUser = siteList.stream().filter(site -> site.getId().equals(siteId)).findAny();
                                LOG.info("getDefaultSiteForEachUser {},{}",getDefaultSiteForEachUser,siteId);
                                // If the default mapping points to a site id missing from
                                // siteList, get() throws and the general catch turns the whole
                                // call into UNKONOW_ERROR.
                                defaultSiteName = getDefaultSiteForEachUser.get().getSiteName();
                                defaultSiteId = getDefaultSiteForEachUser.get().getId();

                            } else {
                                defaultSiteName = "";
                                defaultSiteId = 0L;
                            }
                            // Maps site id to site name for guest mappings, using "" when the site
                            // row is missing or has no name. toMap throws if two guest mappings of
                            // one account share a site id.
                            Map<Long, String> guestSiteMap = filterGuestSites(userSiteMapperListByAccountId).stream()
                                    .collect(Collectors.toMap(UserSiteMapper::getSiteId, userSiteMapper -> {
                                        Optional<Site> siteOptional = siteList.stream()
                                                .filter(site -> site.getId().equals(userSiteMapper.getSiteId())).findAny();
                                        if (!siteOptional.isEmpty() && (siteOptional.get().getSiteName() != null)) {
                                            return siteOptional.get().getSiteName();
                                        }
                                        return "";
                                    }));
                            // Builds the same id-to-name map for the account's managed sites.
                            Map<Long, String> managedSiteMap = filterManagedSites(userSiteMapperListByAccountId).stream()
                                    .collect(Collectors.toMap(UserSiteMapper::getSiteId, userSiteMapper -> {
                                        Optional<Site> siteOptional = siteList.stream()
                                                .filter(site -> site.getId().equals(userSiteMapper.getSiteId())).findAny();
                                        if (!siteOptional.isEmpty() && (siteOptional.get().getSiteName() != null)) {
                                            return siteOptional.get().getSiteName();
                                        }
                                        return "";
                                    }));
                            // The DTO receives the account, both site maps and the resolved
                            // default site name and id.
                            return new AccountResponseDto(account, guestSiteMap, managedSiteMap, defaultSiteName, defaultSiteId);
                        } catch (FlowException e1) {
                            // A FlowException while building one entry records its response on
                            // returnMsg and drops only that account; the other accounts are still
                            // returned.
                            LOG.error("handled sqlException ", e1);
                            returnMsg.setResp(e1.getMsg().getResp());
                        }
                        // Null entries from failed accounts are filtered out before collecting the
                        // list.
                        return null;
                    }).filter(Objects::nonNull).collect(Collectors.toList());
            // The total counts only the entries kept, so it can be smaller than the number of
            // account rows.
            returnMsg.put("users", accountList);
            returnMsg.put("total", accountList.size());
        }
        catch (FlowException e) {
            LOG.error("handled FlowException exception ", e);
            // The FlowException's response object is copied into the result as it stands.
            returnMsg.setResp(e.getMsg().getResp());
        }
        catch (SQLException e) {
            LOG.error("handled sqlException ", e);
            // Database errors while loading the three tables become DB_EXCEPTION.
            returnMsg.setRespCode(ErrorCode.DB_EXCEPTION);
        }
        catch (Exception e) {
            LOG.error("handled general exception ", e);
            // Any other runtime failure, such as the get() above, becomes UNKONOW_ERROR.
            returnMsg.setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        return returnMsg;
    }

    @Override
    public Optional<Account> getAccountByUsername(String username) {
        try {
            // The database compares names by equality. The Java check below then accepts the row
            // only if its name equals the input ignoring case.
            Account account = db1.table("account").whereEq("user_name", username)
                    .selectItem("*", Account.class);
            // A row without a user name, or an empty row, is reported as no account.
            if ((account != null) && (account.getUser_name() != null)
                    && (account.getUser_name().equalsIgnoreCase(username))) {
                return Optional.of(account);
            }
        } catch (SQLException sqlException) {
            // Database errors are reported as an empty result, the same as an unknown name.
            LOG.error("handled sqlException ", sqlException);
        }
        return Optional.empty();
    }

    /**
     * Returns current user based on is_current_user param
     *
     * @return user
     */
    @Override
    public Optional<Account> getCurrentUser() {
        try {
            // Reads the single row flagged is_current_user.
            Account currentUser = db1.table("account").whereEq("is_current_user", true)
                    .selectItem("*", Account.class);
            // A flagged row without an id or with an empty user name is ignored.
            if ((currentUser != null) && (currentUser.getId() != null) && (!currentUser.getUser_name().isEmpty())) {
                // Side effect: refreshes the static CURRENT_ACCOUNT, so each successful call
                // replaces the caller identity used by the other methods.
                CURRENT_ACCOUNT = currentUser;
                return Optional.of(currentUser);
            }
        } catch (SQLException sqlException) {
            // On a database error CURRENT_ACCOUNT keeps its previous value.
            LOG.error("handled sqlException ", sqlException);
        }
        return Optional.empty();
    }

    public static Account GET_CURRENT_ACCOUNT() {
        // Returns a new Account built from the static field rather than the field itself.
        return new Account(CURRENT_ACCOUNT);
    }

    /**
     * Switches the current user: the account must exist and have a default mapping before any flag
     * is changed. Then the site service is moved to that default site.
     */
    @Tran
    @Override
    public Account updateCurrentUser(String username) throws FlowException {
        try {
            // An unknown name fails first, so no flag is cleared for it.
            Account account = getAccountByUsername(username)
                    .orElseThrow(() -> new FlowException(ErrorCode.INVALID_USER_NAME));
            // A user without a default mapping is refused, because the site switch below needs a
            // site id.
            UserSiteMapper defaultUserSiteMap = getDefaultSiteMappingByUserId(account.getId())
                    .orElseThrow(() -> new FlowException(ErrorCode.USER_HAS_NO_SITE_MAPPING));

            // reset current_user to false if true else skip the updating to db.
            if (!account.getIsCurrentUser()) {
                // find reset current user to false
                db1.table("account")
                        .whereEq("is_current_user", true)
                        .set("is_current_user", false).update();

                //update current user to true
                account.setIsCurrentUser(true); // Updating the pojo object field to true
                // updating same in the db
                db1.table("account")
                        .whereEq("id", account.getId())
                        .set("is_current_user", true)
                        .update();
            }
            // changing default site to the default site mapped to user.
            siteService.changeDefault(defaultUserSiteMap.getSiteId());
            // CURRENT_ACCOUNT is replaced after changeDefault and before changeSite, so the site
            // switch runs with the new account already current.
            CURRENT_ACCOUNT = account;
            // Switches the active site to the user's default site.
            siteService.changeSite(defaultUserSiteMap.getSiteId(), false);
            // Logs the user name of the new current user.
            LOG.info("Current user {}", account.getUser_name());
            // The returned object has isCurrentUser set to true, even when the flag was already
            // set in the database.
            return account;
        } catch (SQLException e) {
            // Database errors are logged with the user name and end in the exception at the bottom
            // of the method.
            LOG.error("handled SQLException for username: {} ", username, e);
        } catch (Exception e) {
            // Other exceptions are also logged here and end in the same error.
            LOG.error("handled general Exception for username: {} ", username, e);
        }
        // Reached only after one of the catch blocks, so callers see FAILED_TO_UPDATE_CURRENT_USER
        // whenever a step failed.
        throw new FlowException(ErrorCode.FAILED_TO_UPDATE_CURRENT_USER);
    }


    ///////////////////////////////////// account table functions start here /////////////////////////////////////
    private static void validateSiteAccessLimitAndExistence(Set<Long> siteListParam, UserType userType, List<Site> allSitesList, List<UserSiteMapper> userSiteMapperList) throws FlowException {
        //limiting and checking if a site exists in site-db for managed and guest of site
        for (Long siteId : siteListParam) {
            // Every requested site id must appear in the site list, otherwise SITE_NOT_EXISTS is
            // thrown. An empty set passes without any checks.
            if (allSitesList.stream().noneMatch(site -> site.getId().equals(siteId))) {
                LOG.error("siteId: {} missing in site db for accessor: {}", siteId, userType.name());
                throw new FlowException(ErrorCode.SITE_NOT_EXISTS);
            }
            //checking user limit on site
            if (userType.equals(UserType.MANAGER) || userType.equals(UserType.GUEST)) {
                // Counts are taken from the snapshot list passed in, so several sites in one
                // request do not add to each other's counts.
                List<UserSiteMapper> userSiteMapperBySiteId = userSiteMapperList.stream()
                        .filter(userSiteMapper -> userSiteMapper.getSiteId().equals(siteId))
                        .collect(Collectors.toList());
                //checking already user type present on a site. if present  throw error
                long siteAlreadyHavingUserType = userType.equals(UserType.MANAGER) ? filterManagedSites(userSiteMapperBySiteId).size() :
                        filterGuestSites(userSiteMapperBySiteId).size();
                // Picks the per-site limit for the role being checked.
                long maxAllowedUsers = userType.equals(UserType.MANAGER) ? Constants.MAX_ALLOWED_MANAGERS_PER_SITE : Constants.MAX_ALLOWED_GUEST_PER_SITE;
                // The check uses >=, so the request fails once the existing count reaches the
                // limit. With a limit of 1 and one guest already mapped to site 4, a new guest on
                // site 4 is refused.
                if (siteAlreadyHavingUserType >= maxAllowedUsers) {
                    LOG.error("site: {} already having {} {}", siteId, siteAlreadyHavingUserType, userType.name());
                    // The error code says which of the two roles is full.
                    if (userType.equals(UserType.MANAGER)) {
                        throw new FlowException(ErrorCode.SITE_REACHED_MAX_MANAGERS);
                    } else {
                        throw new FlowException(ErrorCode.SITE_REACHED_MAX_GUEST);
                    }
                }
            }
        }
    }

    /**
     * The UI sends the password encrypted. It is decrypted with the key from Constants, MD5 hashed
     * and upper-cased, and that is the form stored and compared in the account table.
     */
    private static String passwordValidation(String passwordParam) throws FlowException {
        try {
            String decryptedPasswordFromUi = AESDecryption.decrypt(Constants.getVerionUiMd5(), passwordParam);
            // hashing the decrypted password
            return MD5Utils.stringToHashcode(decryptedPasswordFromUi).toUpperCase();
        } catch (Exception e) {
            // Any decryption or hashing failure, including a malformed input, is reported as
            // INVALID_PASSWORD_POLICY rather than a more specific error.
            LOG.error("handled error for password ", e);
            throw new FlowException(ErrorCode.INVALID_PASSWORD_POLICY);
        }
    }

    /**
     * Enum.valueOf needs the exact constant name, so "guest" fails where "GUEST" passes. A null
     * string throws NullPointerException, which this catch does not handle.
     */
    private static UserType userTypeValidation(String userType) throws FlowException {
        try {
            return UserType.valueOf(userType);
        } catch (IllegalArgumentException illegalArgumentException) {
            LOG.error("handled illegalArgumentException for userType", illegalArgumentException);
            // Names that match no constant are reported as INVALID_USER_TYPE.
            throw new FlowException(ErrorCode.INVALID_USER_TYPE);
        }
    }

    private static void validateCreateUpdateValidations(AccountRequestDTO accountRequestDTO, UserType userTypeParam, List<Site> allSitesList) throws FlowException, SQLException {
        // Only an ADMIN caller may create or update accounts; anything else, including a null
        // CURRENT_ACCOUNT, ends in UNAUTHORIZED_USER.
        if ((CURRENT_ACCOUNT != null) && (CURRENT_ACCOUNT.getUserType().equals(UserType.ADMIN))) {
            // An ADMIN target needs no site lists, because admins are mapped to all sites. Only an
            // optional default site is checked.
            if (userTypeParam.equals(UserType.ADMIN)) {
                //validate if default site is existing in site-db
                if (accountRequestDTO.getDefaultSite() != null) {
                    // A requested default site must exist in the site list.
                    Optional<Site> toBeDefault = allSitesList.stream()
                            .filter(site -> site.getId().equals(accountRequestDTO.getDefaultSite())).findFirst();
                    // The default site is rejected if it has no matching site or the match has no
                    // id.
                    if ((toBeDefault.isEmpty()) || (toBeDefault.get().getId() == null) || !toBeDefault.get().getId().equals(accountRequestDTO.getDefaultSite())) {
                        throw new FlowException(ErrorCode.SITE_NOT_EXISTS);
                    }
                }
            } else {
                // Non-admin targets need both lists, which may be empty, and a default site.
                if ((accountRequestDTO.getGuestSiteList() == null) || (accountRequestDTO.getManagedSiteList() == null)
                        || (accountRequestDTO.getDefaultSite() == null)) {
                    throw new FlowException(ErrorCode.MISSING_USER_FIELDS);
                }
                //validating common sites present in both the list
                if (accountRequestDTO.getGuestSiteList().stream().anyMatch(accountRequestDTO.getManagedSiteList()::contains)) {
                    throw new FlowException(ErrorCode.GUEST_AND_MANAGED_SITES_CANT_BE_COMMON);
                }
                //checking if no guest set
                if ((userTypeParam.equals(UserType.GUEST)) && (accountRequestDTO.getGuestSiteList().isEmpty())) {
                    throw new FlowException(ErrorCode.MISSING_USER_FIELDS);
                }
                //guest can't have managed sites
                if ((userTypeParam.equals(UserType.GUEST)) && (!accountRequestDTO.getManagedSiteList().isEmpty())) {
                    throw new FlowException(ErrorCode.GUEST_CANT_HAVE_MANAGEMENT_SITES);
                }
                //checking if no managed/guest set
                if (userTypeParam.equals(UserType.MANAGER) && accountRequestDTO.getManagedSiteList().isEmpty()
                        && accountRequestDTO.getGuestSiteList().isEmpty()) {
                    throw new FlowException(ErrorCode.MISSING_USER_FIELDS);
                }
                // The default must come from one of the two lists: guest {3}, managed {} and
                // default 5 give PARAM_ERROR.
                if (!accountRequestDTO.getGuestSiteList().contains(accountRequestDTO.getDefaultSite()) && !accountRequestDTO.getManagedSiteList().contains(accountRequestDTO.getDefaultSite())) {
                    throw new FlowException(ErrorCode.PARAM_ERROR);
                }
            }
        } else {
            // Callers that are not ADMIN get UNAUTHORIZED_USER here, before any field checks.
            throw new FlowException(ErrorCode.UNAUTHORIZED_USER);
        }
    }


    @Tran
    @Override
    public Msg createNewUserAccount(AccountRequestDTO accountRequestDTO) {
        // Creates an account and its site mappings. Validation runs in order: password, type,
        // caller rights and fields, name uniqueness, admin count and site limits, all before any
        // insert.
        Msg returnMsg = new Msg();
        // Holds the inserted account id only while mappings are being written, so the cleanup at
        // the end knows whether rows must be removed.
        Long createdAccountId = null;
        try {
            // validate password
            String passwordParam = passwordValidation(accountRequestDTO.getPassword());
            // validate userType
            UserType userTypeParam = userTypeValidation(accountRequestDTO.getUserType());
            // getting all current user site-mapping list
            List<UserSiteMapper> userSiteMapperList = getUserSiteMappingList(null);
            // All sites, used both for the existence checks and for mapping admins.
            List<Site> allSitesList = siteService.allSite();
            //persmission and field validations based on usertype
            validateCreateUpdateValidations(accountRequestDTO, userTypeParam, allSitesList);
            //validating user with same name exist
            if (getAccountByUsername(accountRequestDTO.getUsername()).isPresent()) {
                throw new FlowException(ErrorCode.USER_ACCOUNT_ALREADY_PRESENT);
            }
            // make sure only 2 admins are allowed max
            if (userTypeParam.equals(UserType.ADMIN)) {
                // Existing admins are counted before the insert. With a limit of 2, one existing
                // admin allows a second and two existing admins block a third.
                if (getAllAccounts(UserType.ADMIN).size() >= Constants.MAX_ADMINS_PER_ENGAGE) {
                    throw new FlowException(ErrorCode.MAX_2_ADMINS_ALLOWED);
                }
            }

            // Guest and managed lists are checked against their own per-site limits and must name
            // existing sites.
            validateSiteAccessLimitAndExistence(accountRequestDTO.getGuestSiteList(),
                    UserType.GUEST, allSitesList, userSiteMapperList);
            validateSiteAccessLimitAndExistence(accountRequestDTO.getManagedSiteList(),
                    UserType.MANAGER, allSitesList, userSiteMapperList);
            // New accounts are never created as the current user.
            Account newUserAccount = new Account(accountRequestDTO.getUsername(),
                    passwordParam, userTypeParam, accountRequestDTO.getPasswordHint(), false);
            //below are optional field so no need to do validation on them.
            newUserAccount.setEmailAddress(StringFormatValidations.IS_EMAIL_VALID(accountRequestDTO.getEmailAddress()));
            newUserAccount.setPhoneNumber(StringFormatValidations.IS_PHONE_NUMBER_VALID(accountRequestDTO.getPhoneNumber()));
            //creating account in account table
            long accountId = db1.table("account").setEntity(newUserAccount).insert();
            newUserAccount.setId(accountId);
            // From here until the end of the try block, a failure triggers removal of this
            // account.
            createdAccountId = accountId;
            if (newUserAccount.getUserType().equals(UserType.ADMIN)) {
                // Admins are mapped to every site, with the request's default site, if any, marked
                // default.
                mapAllSitesToAdmin(newUserAccount, accountRequestDTO.getDefaultSite());
            } else {
                // mapping site with user and user-type
                // mapping user with guest sites
                for (Long siteId : accountRequestDTO.getGuestSiteList()) {
                    // Guest mappings are created locked and manager mappings unlocked. The mapping
                    // whose site equals the requested default is flagged default.
                    boolean isDefault = accountRequestDTO.getDefaultSite().equals(siteId);
                    createUserSiteMapper(new UserSiteMapper(accountId, siteId, UserType.GUEST, isDefault, true))
                            .orElseThrow(() -> new FlowException(ErrorCode.FAILED_USER_SITE_MAPPER_CREATION));
                }
                // A manager also gets GUEST mappings for its guest list. A guest skips the managed
                // loop, whose list was already checked to be empty.
                if (!newUserAccount.getUserType().equals(UserType.GUEST)) {
                    // mapping user with managed sites
                    for (Long siteId : accountRequestDTO.getManagedSiteList()) {
                        boolean isDefault = accountRequestDTO.getDefaultSite().equals(siteId);
                        createUserSiteMapper(new UserSiteMapper(accountId, siteId, UserType.MANAGER, isDefault, false))
                                .orElseThrow(() -> new FlowException(ErrorCode.FAILED_USER_SITE_MAPPER_CREATION));
                    }
                }
            }
            // Cleared only after every step succeeded, so the cleanup below does nothing on
            // success.
            createdAccountId = null;
        } catch (SQLException e) {
            LOG.error("handled SQLException ", e);
            returnMsg.setRespCode(ErrorCode.DB_EXCEPTION);
        } catch (FlowException e) {
            LOG.error("handled FlowException exception ", e);
            returnMsg.setResp(e.getMsg().getResp());
        } catch (Exception e) {
            LOG.error("handled general exception ", e);
            returnMsg.setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        // Runs after the catch blocks, so an exception after the account insert removes the
        // account and its mappings.
        removePartiallyCreatedAccount(createdAccountId);
        return returnMsg;
    }

    /**
     * Deletes the mappings before the account row. A null id means nothing was inserted, and
     * database errors here are only logged.
     */
    private void removePartiallyCreatedAccount(@Nullable Long accountId) {
        if (accountId == null) {
            return;
        }
        try {
            db1.table("user_site_mapper").whereEq("user_id", accountId).delete();
            db1.table("account").whereEq("id", accountId).delete();
        } catch (SQLException sqlException) {
            LOG.error("handled sqlException for accountId: {}", accountId, sqlException);
        }
    }


    @Tran
    @Override
    public Msg updateUserAccount(Long id, AccountRequestDTO accountRequestDTO) {
        // Updates one account, writing only changed columns, then reconciles its site mappings and
        // default site. ifUpdated reports whether any write path ran.
        Msg returnMsg = new Msg();
        boolean ifUpdated = false, ifUserUpdatedToAdmin = false;
        try {
            // Stays empty when the request password is empty, which means the password is kept.
            String passwordParam = "";
            // Account 1 may only be edited by account 1 itself.
            if ((id == 1L) && (CURRENT_ACCOUNT.getId() != 1L)) {
                throw new FlowException(ErrorCode.UNAUTHORIZED_USER);
            }
            // Account 1 must keep the user name admin.
            if ((id == 1L) && !accountRequestDTO.getUsername().equals("admin")) {
                throw new FlowException(ErrorCode.UNAUTHORIZED_USER);
            }

            // getting updated user account
            Account accountById = db1.table("account").whereEq("id", id)
                    .selectItem("*", Account.class);
            // The id must match an existing account row.
            if ((accountById == null) || (accountById.getId() == null) || !accountById.getId().equals(id)) {
                throw new FlowException(ErrorCode.INVALID_ACCOUNT_ID);
            }
            if (!accountRequestDTO.getPassword().isEmpty()) {
                passwordParam = passwordValidation(accountRequestDTO.getPassword());
            }
            // validate userType
            UserType userTypeParam = userTypeValidation(accountRequestDTO.getUserType());
            // Callers cannot change their own user type.
            if (!userTypeParam.equals(CURRENT_ACCOUNT.getUserType()) && (CURRENT_ACCOUNT.getId().equals(id))) {
                throw new FlowException(ErrorCode.UNAUTHORIZED_USER);
            }
            List<Site> allSitesList = siteService.allSite();
            // The same caller and field validation as account creation.
            validateCreateUpdateValidations(accountRequestDTO, userTypeParam, allSitesList);

            List<UserSiteMapper> userSiteMapperList = getUserSiteMappingList(null);
            // This account's mappings before the update. The reconciliation and default-site steps
            // below compare against this snapshot.
            List<UserSiteMapper> userSiteMapperListById = userSiteMapperList.stream()
                    .filter(userSiteMapper -> userSiteMapper.getUserId().equals(id))
                    .collect(Collectors.toList());

            //guest site limiting and existance check
            Set<Long> guestSitesAlreadyPresent = filterGuestSites(userSiteMapperListById).stream()
                    .map(UserSiteMapper::getSiteId).collect(Collectors.toSet());
            // Only sites not already guest-mapped are checked against limits, so the user does not
            // count against itself. With existing guest {3} and a request for {3,5}, only site 5
            // is checked.
            Set<Long> newGuestSiteList = accountRequestDTO.getGuestSiteList().stream()
                    .filter(siteId -> !guestSitesAlreadyPresent.contains(siteId)).collect(Collectors.toSet());
            validateSiteAccessLimitAndExistence(newGuestSiteList, UserType.GUEST, allSitesList, userSiteMapperList);

            //managed site limiting and existance check
            Set<Long> managedSitesAlreadyPresent = filterManagedSites(userSiteMapperListById).stream()
                    .map(UserSiteMapper::getSiteId).collect(Collectors.toSet());
            // Same filtering for managed sites: only newly requested managed sites are checked.
            Set<Long> newManagedSiteList = accountRequestDTO.getManagedSiteList().stream()
                    .filter(siteId -> !managedSitesAlreadyPresent.contains(siteId)).collect(Collectors.toSet());
            validateSiteAccessLimitAndExistence(newManagedSiteList, UserType.MANAGER, allSitesList, userSiteMapperList);

            // update query restricted to the account with this id
            DbTableQuery dbTableQuery = db1.table("account").whereEq("id", id);
            // Names are compared ignoring case, so a change only in letter case, such as Bob to
            // bob, is not written.
            if (!accountRequestDTO.getUsername().equalsIgnoreCase(accountById.getUser_name())) {
                if (getAccountByUsername(accountRequestDTO.getUsername()).isPresent()) {
                    throw new FlowException(ErrorCode.USER_ACCOUNT_ALREADY_PRESENT);
                }
                dbTableQuery.set("user_name", accountRequestDTO.getUsername());
            }
            // The new hash is written only when it differs from the stored one.
            if (!passwordParam.isEmpty() && (!passwordParam.equals(accountById.getPassword()))) {
                dbTableQuery.set("password", passwordParam);
            }
            // The password hint is written whenever it differs from the stored one.
            if (!accountRequestDTO.getPasswordHint().equals(accountById.getPassHint())) {
                dbTableQuery.set("pass_hint", accountRequestDTO.getPasswordHint());
            }
            // A type change is refused for account 1. A promotion to admin is checked against the
            // admin limit before privilege is set.
            if (!userTypeParam.equals(accountById.getUserType())) {
                if (id == 1) {
                    throw new FlowException(ErrorCode.UNAUTHORIZED_USER);
                }
                // make sure only 2 admins are allowed max
                if (userTypeParam.equals(UserType.ADMIN)) {
                    if (getAllAccounts(UserType.ADMIN).size() >= Constants.MAX_ADMINS_PER_ENGAGE) {
                        throw new FlowException(ErrorCode.MAX_2_ADMINS_ALLOWED);
                    }
                }
                dbTableQuery.set("privilege", userTypeParam.userPrivilege);
                // Remembers a promotion so the mappings can be widened to every site after the row
                // is written.
                if (userTypeParam.equals(UserType.ADMIN)) {
                    ifUserUpdatedToAdmin = true;
                }
            }
            // The email address is compared and written as sent, without the format checks used on
            // create.
            if (!accountRequestDTO.getEmailAddress().equals(accountById.getEmailAddress())) {
                dbTableQuery.set("email_address", accountRequestDTO.getEmailAddress());
            }
            // The phone number is likewise compared and written as sent.
            if (!accountRequestDTO.getPhoneNumber().equals(accountById.getPhoneNumber())) {
                dbTableQuery.set("phone_number", accountRequestDTO.getPhoneNumber());
            }
            //updating account in account table
            if (dbTableQuery.update() == 1) {
                ifUpdated = true;
                accountById = db1.table("account").whereEq("id", id)
                        .selectItem("*", Account.class);
                // On promotion, existing mappings become unlocked ADMIN rows, and a non-default
                // ADMIN mapping is added for every site not yet mapped.
                if (ifUserUpdatedToAdmin) {
                    db1.table("user_site_mapper").whereEq("user_id", id)
                            .set("privilege", UserType.ADMIN.userPrivilege)
                            .set("is_site_locked", false).update();
                    Set<Long> sitesAlreadyPresent = userSiteMapperListById.stream()
                            .map(UserSiteMapper::getSiteId).collect(Collectors.toSet());
                    Set<Long> sitesNotMapped = allSitesList.stream().map(Site::getId)
                            .filter(siteId -> !sitesAlreadyPresent.contains(siteId)).collect(Collectors.toSet());
                    for (Long siteId : sitesNotMapped) {
                        createUserSiteMapper(new UserSiteMapper(id, siteId, UserType.ADMIN, false, false))
                                .orElseThrow(() -> new FlowException(ErrorCode.FAILED_USER_SITE_MAPPER_CREATION));
                    }
                }
            }
            // Reconciles mappings only for non-admin accounts. If the row update did not report
            // one row, accountById still holds the old row and its old type decides.
            if (!accountById.getUserType().equals(UserType.ADMIN)) {
                //get exclusive  user site mappers mapped with userid but not present for current update request sites, so that we can delete it
                List<Long> userSiteMapperIdsToBeDeleted = userSiteMapperListById.stream()
                        .filter(userSiteMapper -> !accountRequestDTO.getGuestSiteList().contains(userSiteMapper.getSiteId()))
                        .filter(userSiteMapper -> !accountRequestDTO.getManagedSiteList().contains(userSiteMapper.getSiteId()))
                        .map(UserSiteMapper::getId).collect(Collectors.toList());
                //deleting older user site mappers
                db1.table("user_site_mapper").whereIn("id", userSiteMapperIdsToBeDeleted).delete();
                // Handling mapping site with guest users
                for (Long siteId : accountRequestDTO.getGuestSiteList()) {
                    // An existing mapping on the site is switched to locked GUEST. The andNeq
                    // condition leaves rows that are already GUEST untouched, including their lock
                    // flag. Sites without a mapping get a new locked guest row.
                    if (userSiteMapperListById.stream().anyMatch(userSiteMapper -> userSiteMapper.getSiteId().equals(siteId))) {
                        db1.table("user_site_mapper")
                                .whereEq("user_id", id)
                                .andEq("site_id", siteId)           //Any update request from ui will lock the guest on that site
                                .andNeq("privilege", UserType.GUEST.userPrivilege)
                                .set("is_site_locked", true)
                                .set("privilege", UserType.GUEST.userPrivilege).update();
                    } else {
                        //checking for new guest site
                        createUserSiteMapper(new UserSiteMapper(id, siteId, UserType.GUEST, false, true))
                                .orElseThrow(() -> new FlowException(ErrorCode.FAILED_USER_SITE_MAPPER_CREATION));
                    }
                }

                // Guests skip the managed loop. For managers, existing mappings switch to unlocked
                // MANAGER and new sites get a new unlocked manager row.
                if (!userTypeParam.equals(UserType.GUEST)) {
                    //getting all site for id and checking if site id already present in sites for guest/manager
                    for (Long siteId : accountRequestDTO.getManagedSiteList()) {
                        if (userSiteMapperListById.stream().anyMatch(userSiteMapper -> userSiteMapper.getSiteId().equals(siteId))) {
                            db1.table("user_site_mapper")
                                    .whereEq("user_id", id)
                                    .andEq("site_id", siteId)           //Any update request from ui will unlock (manager role)
                                    .andNeq("privilege", UserType.MANAGER.userPrivilege)
                                    .set("is_site_locked", false)
                                    .set("privilege", UserType.MANAGER.userPrivilege).update();
                        } else {
                            //checking for new managed site
                            createUserSiteMapper(new UserSiteMapper(id, siteId, UserType.MANAGER, false, false))
                                    .orElseThrow(() -> new FlowException(ErrorCode.FAILED_USER_SITE_MAPPER_CREATION));
                        }
                    }
                }
                // Set whenever the non-admin branch runs, even if no mapping actually changed.
                ifUpdated = true;
            }
            //getting if already a default site for user
            Optional<UserSiteMapper> defaultUserSiteMapperOptional = userSiteMapperListById.stream()
                    .filter(UserSiteMapper::getIsDefault).findAny();
            LOG.info("defaultUserSiteMapperOptional data {}", defaultUserSiteMapperOptional);
            // mapping user with default sites
            if (defaultUserSiteMapperOptional.isEmpty() || !accountRequestDTO.getDefaultSite().equals(defaultUserSiteMapperOptional.get().getSiteId())) {
                // resetting old site to non-default
                db1.table("user_site_mapper").whereEq("user_id", id)
                        .andNeq("site_id", accountRequestDTO.getDefaultSite())
                        .andNeq("is_default", false)
                        .set("is_default", false).update();
                // updating current site to default site
                db1.table("user_site_mapper").whereEq("user_id", id)
                        .andEq("site_id", accountRequestDTO.getDefaultSite())
                        .set("is_default", true).update();
                // A default-site rewrite also counts as an update.
                ifUpdated = true;
            }
        } catch (SQLException e) {
            LOG.error("handled SQLException ", e);
            // Any failure reports ifUpdated false, even if some writes had already run before the
            // exception.
            ifUpdated = false;
            // Database errors become DB_EXCEPTION.
            returnMsg.setRespCode(ErrorCode.DB_EXCEPTION);
        } catch (FlowException e) {
            LOG.error("handled FlowException exception ", e);
            ifUpdated = false;
            // FlowException responses are copied into the result as they stand.
            returnMsg.setResp(e.getMsg().getResp());
        } catch (Exception e) {
            LOG.error("handled general exception ", e);
            ifUpdated = false;
            // Other exceptions become UNKONOW_ERROR.
            returnMsg.setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        // ifUpdated is added to the response on both success and failure.
        returnMsg.put("ifUpdated", ifUpdated);
        return returnMsg;
    }


    @Override
    public Msg deleteUserAccount(Long id) {
        // Deletes an account. Account 1, non-admin callers and deleting one's own account are all
        // refused before any query runs.
        Msg returnMsg = new Msg();
        boolean ifDeleted = false;
        try {
            // Account 1 is refused first, so it is refused even for an admin caller.
            if ((id == 1L) || (CURRENT_ACCOUNT == null) || !CURRENT_ACCOUNT.getUserType().equals(UserType.ADMIN)) {
                throw new FlowException(ErrorCode.UNAUTHORIZED_USER);
            }
            // An admin cannot delete their own account.
            if (CURRENT_ACCOUNT.getId().equals(id)) {
                throw new FlowException(ErrorCode.BLOCK_SELF_DELETE);
            }
            // getting updated user account
            Account accountById = db1.table("account").whereEq("id", id)
                    .selectItem("*", Account.class);
            // The id must match an existing account row.
            if ((accountById == null) || (accountById.getId() == null) || !accountById.getId().equals(id)) {
                throw new FlowException(ErrorCode.INVALID_ACCOUNT_ID);
            }
            // The account row is deleted before its mappings, and only a non-zero delete count
            // goes on to remove the mappings.
            int deletedCount = db1.table("account").whereEq("id", id).delete();
            if (deletedCount != 0) {
                ifDeleted = true;
                // If removing the mappings throws, the catch below resets ifDeleted to false
                // although the account row has already been deleted.
                removeUserFromUserSiteMapper(id);
            }
        } catch (SQLException e) {
            LOG.error("handled SQLException ", e);
            ifDeleted = false;
            // Database errors become DB_EXCEPTION.
            returnMsg.setRespCode(ErrorCode.DB_EXCEPTION);
        } catch (FlowException e) {
            LOG.error("handled FlowException exception ", e);
            ifDeleted = false;
            // FlowException responses, including the authorization ones above, are copied into the
            // result.
            returnMsg.setResp(e.getMsg().getResp());
        } catch (Exception e) {
            LOG.error("handled general exception ", e);
            ifDeleted = false;
            // Other exceptions become UNKONOW_ERROR.
            returnMsg.setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        // ifDeleted is added to the response on both success and failure.
        returnMsg.put("ifDeleted", ifDeleted);
        return returnMsg;
    }

    @Override
    public Msg getAvailableSites(int page, int pageSize) {
        // Returns one page of sites from the site service, with each row extended by the names of
        // its managers and guests. Only admins may call it.
        Msg returnMsg = new Msg();
        try {
            // A null CURRENT_ACCOUNT or a non-admin caller is refused.
            if ((CURRENT_ACCOUNT == null) || !CURRENT_ACCOUNT.getUserType().equals(UserType.ADMIN)) {
                throw new FlowException(ErrorCode.UNAUTHORIZED_USER);
            }
            // Accounts and mappings are loaded once and joined per site in memory.
            List<Account> accountList = getAllAccounts(null);
            List<UserSiteMapper> userSiteMapperList = getUserSiteMappingList(null);
            Set<UserSiteMapper> managerSites = filterManagedSites(userSiteMapperList);
            Set<UserSiteMapper> guestSites = filterGuestSites(userSiteMapperList);
            // get all sites available for user.
            Msg siteList = siteService.list(page, pageSize);
            // A non-zero code from the site service is re-thrown with the same code, so the caller
            // sees the site service's error.
            if (siteList.getResp().getRespCode() != 0) {
                throw new FlowException(siteList.getResp().getRespCode());
            }

            // The "sites" entry is serialized to a string and deserialized into a map so its
            // "rows" can be read and replaced. The anonymous subclasses are passed as the target
            // classes.
            HashMap<String, Object> dataFromSiteServiceList = ONode.deserialize(ONode.stringify(siteList.get("sites")),
                    new HashMap<String, Object>() {
                    }.getClass());
            List<SiteDto> rowsFromSiteServiceList = ONode.deserialize(
                    ONode.stringify(dataFromSiteServiceList.get("rows")), new ArrayList<SiteDto>() {
                    }.getClass());

            List<UserManagementSiteDto> updatedSiteDto = rowsFromSiteServiceList.stream().map(siteDto -> {

                // Each manager mapping on this site is turned into a user name. Mappings whose
                // account is missing give "", which is filtered out, and the set collapses
                // duplicate names.
                Set<String> managerList = managerSites.stream().filter(userSiteMapper -> userSiteMapper.getSiteId().equals(siteDto.getId()))
                        .map(userSiteMapper ->
                                accountList.stream().filter(eachAccount -> eachAccount.getId().equals(userSiteMapper.getUserId()))
                                        .map(Account::getUser_name).findFirst().orElse(""))
                        .filter(username -> !username.isEmpty()).collect(Collectors.toSet());

                // Guest names are collected the same way, again dropping mappings whose account is
                // missing.
                Set<String> guestList = guestSites.stream().filter(userSiteMapper -> userSiteMapper.getSiteId().equals(siteDto.getId()))
                        .map(userSiteMapper ->
                                accountList.stream().filter(eachAccount -> eachAccount.getId().equals(userSiteMapper.getUserId()))
                                        .map(Account::getUser_name).findFirst().orElse(""))
                        .filter(username -> !username.isEmpty()).collect(Collectors.toSet());

                // The DTO combines the site row with both name sets.
                return new UserManagementSiteDto(siteDto, managerList, guestList);
            }).collect(Collectors.toList());
            // Only "rows" is replaced, so the other entries of the page map are returned as the
            // site service produced them.
            dataFromSiteServiceList.put("rows", updatedSiteDto);
            returnMsg.put("data", dataFromSiteServiceList);
        } catch (FlowException e) {
            LOG.error("handled FlowException exception ", e);
            // FlowException responses, including the site service's code, are copied into the
            // result.
            returnMsg.setResp(e.getMsg().getResp());
        } catch (Exception e) {
            LOG.error("handled general exception ", e);
            // Any other failure, including the serialization round trip, becomes UNKONOW_ERROR.
            returnMsg.setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        return returnMsg;
    }


    @Override
    public Msg setAllAdminAccessForSite(Long siteId) {
        // Gives every admin account a non-default, unlocked ADMIN mapping on the given site. Only
        // admins may call it, and no existing mapping is looked up first.
        Msg returnMsg = new Msg();
        try {
            // A null CURRENT_ACCOUNT or a non-admin caller is refused.
            if ((CURRENT_ACCOUNT == null) || !CURRENT_ACCOUNT.getUserType().equals(UserType.ADMIN)) {
                throw new FlowException(ErrorCode.UNAUTHORIZED_USER);
            }
            for (Account adminAccount : getAllAccounts(UserType.ADMIN)) {
                // Admin rows without an id are skipped. Insert failures are only logged inside
                // createUserSiteMapper, so the call still reports success.
                if (adminAccount.getId() != null) {
                    createUserSiteMapper(new UserSiteMapper(adminAccount.getId(), siteId, UserType.ADMIN, false, false));
                }
            }
        } catch (FlowException e) {
            LOG.error("handled FlowException exception ", e);
            // FlowException responses are copied into the result.
            returnMsg.setResp(e.getMsg().getResp());
        } catch (Exception e) {
            LOG.error("handled general exception ", e);
            // Other exceptions become UNKONOW_ERROR.
            returnMsg.setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        return returnMsg;
    }


    @Override
    public void removeSiteFromUserSiteMapper(Long siteId) throws FlowException {
        try {
            // Deletes every mapping of the site for all users and logs how many rows went.
            int count = db1.table("user_site_mapper").whereEq("site_id", siteId).delete();
            LOG.info("Number of mapped rows deleted: {} for siteId: {}", count, siteId);
        } catch (SQLException e) {
            LOG.error("handled SQLException ", e);
            // Unlike the Msg-returning methods, database errors here are rethrown as FlowException
            // with DB_EXCEPTION.
            throw new FlowException(ErrorCode.DB_EXCEPTION);
        }
    }

    @Override
    public void removeUserFromUserSiteMapper(Long userId) throws FlowException {
        try {
            // Deletes every mapping of the user and logs how many rows went.
            int count = db1.table("user_site_mapper").whereEq("user_id", userId).delete();
            LOG.info("Number of mapped rows deleted: {} for userId: {}", count, userId);
        } catch (SQLException e) {
            LOG.error("handled SQLException ", e);
            // Database errors are likewise rethrown as DB_EXCEPTION.
            throw new FlowException(ErrorCode.DB_EXCEPTION);
        }
    }

    @Override
    public Set<Long> defaultSiteForUsers(Long siteId) throws FlowException {
        try {
            // Only the id column is selected, so the returned objects carry just the mapping ids.
            List<UserSiteMapper> userSiteMapperList = db1.table("user_site_mapper")
                    .whereEq("site_id", siteId).andEq("is_default", true)
                    .selectList("id", UserSiteMapper.class);
            // The result holds mapping row ids, not user ids, for mappings that have this site as
            // their default.
            return userSiteMapperList.stream().map(UserSiteMapper::getId).collect(Collectors.toSet());
        } catch (SQLException e) {
            LOG.error("handled SQLException ", e);
            // Database errors are rethrown as DB_EXCEPTION.
            throw new FlowException(ErrorCode.DB_EXCEPTION);
        }
    }

    @Override
    public Msg updateDefaultSite(Long siteId) {
        // Moves the current account's default to the given site: all its flagged rows are cleared,
        // then the mapping for siteId is flagged. With no mapping for siteId, the account ends
        // with no default. A null CURRENT_ACCOUNT throws and is reported as UNKONOW_ERROR.
        Msg returnMsg = new Msg();
        try {
            //setting old site to false
            db1.table("user_site_mapper").whereEq("user_id", CURRENT_ACCOUNT.getId())
                    .andNeq("is_default", false)
                    .set("is_default", false).update();
            //setting new site to true
            db1.table("user_site_mapper").whereEq("user_id", CURRENT_ACCOUNT.getId())
                    .andEq("site_id", siteId)
                    .set("is_default", true).update();
        } catch (SQLException e) {
            LOG.error("handled SQLException ", e);
            // Database errors become DB_EXCEPTION.
            returnMsg.setRespCode(ErrorCode.DB_EXCEPTION);
        } catch (Exception e) {
            LOG.error("handled general exception ", e);
            // Any other failure, including a null CURRENT_ACCOUNT, becomes UNKONOW_ERROR.
            returnMsg.setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        return returnMsg;
    }

}
