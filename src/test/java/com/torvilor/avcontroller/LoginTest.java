package com.torvilor.avcontroller;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.torvilor.avcontroller.utils.ErrorCode;

import java.net.ServerSocket;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.noear.snack.ONode;

/** Sign-in after a restart: the program runs in its own process on its own home and database. */
class LoginTest {
    static final String USERS = "/ac/api/v1/engageUsers/getEngageUsersInfo";

    @Test
    void signsInAfterARestartAndOut(@TempDir Path home) throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Process program = start(home, port);
        try {
            call(port, "POST", "/ac/api/v1/initguide", null, TestApp.form("siteType", "0", "userPass", TestApp.ui(TestApp.ADMIN_PASSWORD),
                    "sitePass", TestApp.ui(TestApp.SITE_PASSWORD), "siteName", "Main", "networktype", "1",
                    "ipAddress", "127.0.0.1", "displayName", "lo"));
        } finally {
            program.destroy();
            program.waitFor();
        }
        program = start(home, port);
        try {
            // BaseController.checkObjectParamNull: a missing user name answers the check's code
            assertEquals(ErrorCode.PARAM_ERROR.getCode(), TestApp.code(call(port, "POST", "/ac/api/v1/login", null,
                    TestApp.form("password", TestApp.ui(TestApp.ADMIN_PASSWORD)))));
            assertEquals(ErrorCode.LOGIN_FAIL_USER_ERROR_CODE.getCode(), TestApp.code(call(port, "POST", "/ac/api/v1/login", null,
                    TestApp.form("userName", "admin", "password", TestApp.ui("not-the-password")))));

            ONode user = call(port, "POST", "/ac/api/v1/login", null,
                    TestApp.form("userName", "admin", "password", TestApp.ui(TestApp.ADMIN_PASSWORD))).get("user");
            String session = user.get("session").getString();
            assertEquals("ADMIN", user.get("userType").getString());
            assertEquals(0, TestApp.code(call(port, "GET", USERS, session, null)));

            call(port, "POST", "/ac/api/v1/logout", session, null);
            assertEquals(403, TestApp.send(port, "GET", USERS, session, null).statusCode());
        } finally {
            program.destroy();
            program.waitFor();
        }
    }

    /** Starts the program as App.main does, in its own JVM, and waits until it answers. */
    static Process start(Path home, int port) throws Exception {
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"),
                App.class.getName(), TestApp.UA, "--server.port=" + port)
                .directory(home.toFile()).redirectErrorStream(true).redirectOutput(home.resolve("program.log").toFile()).start();
        for (int i = 0; i < 300; i++) {
            try {
                TestApp.send(port, "GET", "/ac/api/v1/init", null, null);
                return p;
            } catch (java.io.IOException notYet) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("program did not start");
    }

    static ONode call(int port, String method, String path, String session, String form) throws Exception {
        return ONode.load(TestApp.send(port, method, path, session, form).body());
    }
}
