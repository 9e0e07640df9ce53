/*
 * Links one user to one site with an integer privilege, a default-site flag and a site-lock flag.
 * Both constructors and setUserType store userType.userPrivilege. getUserType converts the stored
 * integer back through UserType.getUserTypeByPrivilege, which can throw FlowException. The
 * deprecated raw-integer accessors bypass that mapping in both directions.
 */
package com.torvilor.avcontroller.pojo;

import com.torvilor.avcontroller.utils.UserType;
import com.torvilor.exceptions.FlowException;

public class UserSiteMapper
{
    /**
     * Entity name exposed as a constant for other code; nothing in this class reads it.
     */
    public static final String DATABASE_ENTITY = "user_site_mapper";

    private Long id;
    private Long userId;
    private Long siteId;
    private Integer privilege;
    private Boolean isDefault;
    private Boolean isSiteLocked;

    /**
     * Only privilege gets a value here, the guest level; id, userId, siteId and both flags stay
     * null until set.
     */
    public UserSiteMapper()
    {
        this.privilege = UserType.GUEST.userPrivilege;
    }

    /**
     * userType must be non-null because its userPrivilege is read; id stays null until setId is
     * called.
     */
    public UserSiteMapper(long userId, long siteId, UserType userType, boolean isDefault, boolean isSiteLocked)
    {
        this.userId = userId;
        this.siteId = siteId;
        this.privilege = userType.userPrivilege;
        this.isDefault = isDefault;
        this.isSiteLocked = isSiteLocked;
    }

    public void setId(Long id) 
    {
        this.id = id;
    }

    public Long getId() 
    {
	return this.id;
    }

    public Long getUserId()
    {
	return this.userId;
    }

    public void setUserId(Long userId)
    {
	this.userId = userId;
    }

    public Long getSiteId()
    {
	return this.siteId;
    }

    public void setSiteId(Long siteId)
    {
	this.siteId = siteId;
    }

    /**
     * Unboxes the stored Boolean, so it throws NullPointerException while isDefault is null, as
     * after the no-argument constructor; getIsSiteLocked instead returns its Boolean as is, null
     * included.
     */
    public boolean getIsDefault()
    {
	return this.isDefault.booleanValue();
    }

    public void setIsDefault(Boolean isDefault)
    {
	this.isDefault = isDefault;
    }
    
    public Boolean getIsSiteLocked() 
    {
        return this.isSiteLocked;
    }

    public void setIsSiteLocked(Boolean isSiteLocked) 
    {
        this.isSiteLocked = isSiteLocked;
    }
    
    /**
     * Stores any integer unchecked; whether it matches a UserType is decided only when getUserType
     * calls getUserTypeByPrivilege.
     */
    @Deprecated
    public void setPrivilege(Integer privilege)
    {
        this.privilege = privilege;
    }
    
    @Deprecated
    public Integer getPrivilege()
    {
        return privilege;
    }
    
    public UserType getUserType() throws FlowException
    {
        return UserType.getUserTypeByPrivilege(privilege);
    }
    
    /**
     * A null userType throws NullPointerException when its privilege is read.
     */
    public void setUserType(UserType userType)
    {
        this.privilege = userType.userPrivilege;
    }
    
    @Override
    public String toString()
    {
        return "UserSiteMapper{" +
                "id=" + id +
                ", userId=" + userId +
                ", siteId=" + siteId +
                ", privilege=" + privilege +
                ", is_default=" + isDefault +
                ", is_site_locked=" + isSiteLocked +
                '}';
    }
}
