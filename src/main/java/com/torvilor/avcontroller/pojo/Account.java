package com.torvilor.avcontroller.pojo;

import com.torvilor.avcontroller.utils.UserType;
import com.torvilor.exceptions.FlowException;

/**
 * A row of table account. The user type is stored as its privilege number, as in
 * UserSiteMapper. valid is left null, so an insert keeps the column default (1).
 */
public class Account {
    private int privilege;
    private Long id;
    private String user_name;
    private String password;
    private Long createTime;
    private Integer valid;
    private int onboarding;
    private String emailAddress;
    private String phoneNumber;
    private Boolean isCurrentUser;
    private String passHint;

    /**
     * Privilege defaults to guest, as in UserSiteMapper, so a bare instance is never an admin.
     */
    public Account() {
        this.privilege = UserType.GUEST.userPrivilege;
    }

    public Account(Account account) {
        this.id = account.id;
        this.user_name = account.user_name;
        this.password = account.password;
        this.createTime = account.createTime;
        this.privilege = account.privilege;
        this.valid = account.valid;
        this.onboarding = account.onboarding;
        this.emailAddress = account.emailAddress;
        this.phoneNumber = account.phoneNumber;
        this.isCurrentUser = account.isCurrentUser;
        this.passHint = account.passHint;
    }

    /**
     * A new account, created now with the password an administrator gave it, so it has no set-up
     * step left (onboarding 1); userType must not be null.
     */
    public Account(String user_name, String password, UserType userType, String passHint, boolean isCurrentUser) {
        this.user_name = user_name;
        this.password = password;
        this.privilege = userType.userPrivilege;
        this.passHint = passHint;
        this.isCurrentUser = isCurrentUser;
        this.createTime = System.currentTimeMillis();
        this.onboarding = 1;
    }

    public UserType getUserType() throws FlowException {
        return UserType.getUserTypeByPrivilege(privilege);
    }

    public void setUserType(UserType userType) {
        this.privilege = userType.userPrivilege;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUser_name() {
        return user_name;
    }

    public String getPassword() {
        return password;
    }

    public Long getCreateTime() {
        return createTime;
    }

    public int getOnboarding() {
        return onboarding;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public Boolean getIsCurrentUser() {
        return isCurrentUser;
    }

    public void setIsCurrentUser(Boolean isCurrentUser) {
        this.isCurrentUser = isCurrentUser;
    }

    public String getPassHint() {
        return passHint;
    }
}
