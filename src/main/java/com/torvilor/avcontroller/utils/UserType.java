/*
 * Maps roles to privilege numbers: ADMIN is 0, MANAGER is 1 and GUEST is 2. getUserTypeByPrivilege
 * scans the constants and throws FlowException with INVALID_USER_TYPE for any other number, such
 * as 3 or -1.
 */
package com.torvilor.avcontroller.utils;

import com.torvilor.exceptions.FlowException;

public enum UserType {
    ADMIN(0),

    MANAGER(1),

    GUEST(2);

    public final int userPrivilege;

    UserType(int userPrivilege) {
        this.userPrivilege = userPrivilege;
    }

    public static UserType getUserTypeByPrivilege(int privilege) throws FlowException {
        for (UserType userType : values()) {
            if (userType.userPrivilege == privilege) {
                return userType;
            }
        }
        throw new FlowException(ErrorCode.INVALID_USER_TYPE);
    }
}
