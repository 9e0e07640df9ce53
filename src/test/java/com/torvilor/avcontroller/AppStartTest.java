package com.torvilor.avcontroller;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.torvilor.avcontroller.config.Config;
import com.torvilor.avcontroller.utils.ErrorCode;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

class AppStartTest {

    @Test
    void startsWithSchemaAndGatesRequestsByUserAgent() throws Exception {
        TestApp.start();
        assertEquals(1L, Config.db1.table("account").whereEq("user_name", "admin").selectCount());

        HttpResponse<String> refused = TestApp.http.send(HttpRequest.newBuilder(
                URI.create("http://127.0.0.1:" + TestApp.port + "/ac/api/v1/init")).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(403, refused.statusCode());

        // with the access token the request reaches InitController: setup not done yet
        assertEquals(ErrorCode.LOGIN_FAIL_SHOULD_MODIFY_PASSWORD.getCode(),
                TestApp.code(TestApp.call("GET", "/ac/api/v1/init", null, null)));
    }
}
