package com.torvilor.avcontroller;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.torvilor.avcontroller.utils.ErrorCode;

import org.junit.jupiter.api.Test;
import org.noear.snack.ONode;

class LoginTest {

    @Test
    void signsInWithTheAdminPasswordAndOut() throws Exception {
        TestApp.setUp();
        // BaseController.checkObjectParamNull: a missing user name answers the check's code
        assertEquals(ErrorCode.PARAM_ERROR.getCode(), TestApp.code(TestApp.call("POST", "/ac/api/v1/login", null,
                TestApp.form("password", TestApp.ui(TestApp.ADMIN_PASSWORD)))));
        ONode wrong = TestApp.call("POST", "/ac/api/v1/login", null,
                TestApp.form("userName", "admin", "password", TestApp.ui("not-the-password")));
        assertEquals(ErrorCode.LOGIN_FAIL_USER_ERROR_CODE.getCode(), TestApp.code(wrong));

        ONode user = TestApp.call("POST", "/ac/api/v1/login", null,
                TestApp.form("userName", "admin", "password", TestApp.ui(TestApp.ADMIN_PASSWORD))).get("user");
        String session = user.get("session").getString();
        assertEquals("ADMIN", user.get("userType").getString());
        assertEquals(0, TestApp.code(TestApp.call("GET", "/ac/api/v1/engageUsers/getEngageUsersInfo", session, null)));

        TestApp.call("POST", "/ac/api/v1/logout", session, null);
        assertEquals(403, TestApp.send("GET", "/ac/api/v1/engageUsers/getEngageUsersInfo", session, null).statusCode());
        TestApp.session = null;
    }
}
