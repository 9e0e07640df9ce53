/*
 * Carries account input: credentials, a user type, a password hint, contact data, sets of guest
 * and managed site ids, and a default site id. The username is lowercased as it is set, and
 * toString masks the password.
 */
package com.torvilor.avcontroller.dto.request;

import java.util.Objects;
import java.util.Set;

public class AccountRequestDTO {
    private String username;
    private String password;
    private String userType;
    private String passwordHint;
    private String emailAddress;
    private String phoneNumber;
    /**
     * Sets, so a site id listed twice is kept once. Both sets stay null until their setters are
     * called.
     */
    private Set<Long> guestSiteList;
    private Set<Long> managedSiteList;
    private Long defaultSite;

    public String getUsername() {
        return username;
    }

    /**
     * A null argument is ignored and any earlier username is kept. Lowercasing uses the JVM
     * default locale, so "Alice" becomes "alice". Lookups keyed on this value therefore need
     * lowercase input too.
     */
    public void setUsername(String username) {
        if(username != null) {
            this.username = username.toLowerCase();
        }
    }

    public String getPassword() {
        return password;
    }

    /**
     * Stored exactly as given. Only toString hides it, and getPassword still returns the raw
     * value.
     */
    public void setPassword(String password) {
        this.password = password;
    }

    public String getUserType() {
        return userType;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    public String getPasswordHint() {
        return passwordHint;
    }

    public void setPasswordHint(String passwordHint) {
        this.passwordHint = passwordHint;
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

    public Set<Long> getGuestSiteList() {
        return guestSiteList;
    }

    public void setGuestSiteList(Set<Long> guestSiteList) {
        this.guestSiteList = guestSiteList;
    }

    public Set<Long> getManagedSiteList() {
        return managedSiteList;
    }

    public void setManagedSiteList(Set<Long> managedSiteList) {
        this.managedSiteList = managedSiteList;
    }

    public Long getDefaultSite() {
        return defaultSite;
    }

    public void setDefaultSite(Long defaultSite) {
        this.defaultSite = defaultSite;
    }

    @Override
    public String toString() {
        // The label reads "UserAccountDTO", not the class name. A set password prints as eight
        // asterisks whatever its length, and an unset one prints as null. The site id sets print
        // through their own toString inside quotes, for example '[1, 2]'.
        return "UserAccountDTO{" +
                "username='" + username + '\'' +
                ", password='" + (password == null ? "null" : "********") + '\'' +
                ", userType='" + Objects.requireNonNullElse(userType, "null") + '\'' +
                ", passwordHint='" + Objects.requireNonNullElse(passwordHint, "null") + '\'' +
                ", emailAddress='" + Objects.requireNonNullElse(emailAddress, "null") + '\'' +
                ", phoneNumber='" + Objects.requireNonNullElse(phoneNumber, "null") + '\'' +
                ", guestSiteList='" + Objects.requireNonNullElse(guestSiteList, "null") + '\'' +
                ", managedSiteList='" + Objects.requireNonNullElse(managedSiteList, "null") + '\'' +
                ", defaultSite='" + Objects.requireNonNullElse(defaultSite, "null") + '\'' +
                '}';
    }
}
