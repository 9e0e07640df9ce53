package com.torvilor.avcontroller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvilor.avcontroller.utils.ErrorCode;

import java.net.ServerSocket;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.noear.snack.ONode;

/** Sign-in and the database upgrade after a restart: the program runs in its own process on its own home and database. */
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
        // a VLAN row of an older database, of type 0, which the next start's upgrade script makes type 1
        String db = "jdbc:h2:" + home + "/Documents/Engage/data/avcontroller;MODE=MySQL;cipher=AES";
        try (Connection c = DriverManager.getConnection(db, "sa", "Za72local Za72local");
             PreparedStatement insert = c.prepareStatement("insert into siteprofile_vlan (profile_id, vlan_type, vlan_id) values (?, ?, ?)")) {
            insert.setInt(1, 77);
            insert.setInt(2, 0);
            insert.setInt(3, 5);
            insert.execute();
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
        try (Connection c = DriverManager.getConnection(db, "sa", "Za72local Za72local");
             PreparedStatement select = c.prepareStatement("select vlan_type from siteprofile_vlan where profile_id = ?")) {
            select.setInt(1, 77);
            ResultSet r = select.executeQuery();
            assertTrue(r.next());
            assertEquals(1, r.getInt(1));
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
