/*
 * Builds a read-only response view of an Account, combining the account's own fields with the site
 * maps and default site supplied by the caller. Values are set only in the constructor and the
 * getters return them unchanged; toString renders the two site maps as JSON through ONode.
 */
package com.torvilor.avcontroller.dto.response;

import com.torvilor.avcontroller.pojo.Account;
import com.torvilor.exceptions.FlowException;

import java.util.Map;
import java.util.Objects;

import org.noear.snack.ONode;

public class AccountResponseDto {
    private final Long id;
    private final String username;
    private final String password;
    private final String passwordHint;
    private final Long createTime;
    private final Long defaultSiteId;
    private final String userType;
    private final Boolean isCurrentUser;
    private final String emailAddress;
    private final String phoneNumber;
    private final String defaultSiteName;
    private final Map<Long, String> guestSiteList;
    private final Map<Long, String> managedSiteList;

    /**
     * Null creation time, email and phone become 0 and empty strings, so the response never
     * carries null for them. The id, password hint, current-user flag and default site values pass
     * through as given, and both maps are stored as received without copying. getUserType must
     * return a non-null value, because name() is called on it.
     */
    public AccountResponseDto(final Account account, final Map<Long, String> guestSiteList,
                              final Map<Long, String> managedSiteList, final String defaultSiteName,
                              final Long defaultSiteId) throws FlowException {
        this.id = account.getId();
        this.username = account.getUser_name();
        this.defaultSiteName = defaultSiteName;
        this.defaultSiteId = defaultSiteId;
        // The password is always an empty string, so neither getPassword nor toString exposes the
        // account's stored password.
        this.password = "";
        this.passwordHint = account.getPassHint();
        this.createTime = Objects.requireNonNullElse(account.getCreateTime(), 0L);
        this.userType = account.getUserType().name();
        this.isCurrentUser = account.getIsCurrentUser();
        this.emailAddress = Objects.requireNonNullElse(account.getEmailAddress(), "");
        this.phoneNumber = Objects.requireNonNullElse(account.getPhoneNumber(), "");
        this.guestSiteList = guestSiteList;
        this.managedSiteList = managedSiteList;
    }

    public Long getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getPasswordHint() {
        return passwordHint;
    }

    public Long getCreateTime() {
        return createTime;
    }

    public Long defaultSiteId() {
        return defaultSiteId;
    }

    public String getUserType() {
        return userType;
    }

    public Boolean getCurrentUser() {
        return isCurrentUser;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public String getDefaultSiteName() {
        return defaultSiteName;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public Map<Long, String> getGuestSiteList() {
        return this.guestSiteList;
    }

    public Map<Long, String> getManagedSiteList() {
        return managedSiteList;
    }

    @Override
    public String toString() {
        // The site maps are rendered as JSON text via ONode.stringify instead of Map.toString. The
        // default site id and name are not part of this string.
        return "AccountResponseDto{" +
                "id=" + id +
                ", user_name='" + username + '\'' +
                ", password='" + password + '\'' +
                ", passwordHint='" + passwordHint + '\'' +
                ", createTime=" + createTime +
                ", userType='" + userType + '\'' +
                ", isCurrentUser=" + isCurrentUser +
                ", emailAddress='" + emailAddress + '\'' +
                ", phoneNumber='" + phoneNumber + '\'' +
                ", guestSiteList=" + ONode.stringify(guestSiteList) +
                ", managedSiteList=" + ONode.stringify(managedSiteList) +
                '}';
    }
}
