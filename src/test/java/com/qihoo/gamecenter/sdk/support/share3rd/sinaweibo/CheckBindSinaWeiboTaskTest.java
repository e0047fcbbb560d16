/*
 * Tests CheckBindSinaWeiboTask against a local RelationServer. Each test sets the player's Sina
 * Weibo status on the server, runs the task as the game does, and checks the string handed to the
 * callback. HTTP requests for relation.sdkhost.example reach the local server through the system
 * proxy properties. For any status but bound, the task must start ContainerActivity with the bind
 * URL; creating that activity binds the account and answers the first callback, and a new check
 * afterwards reports bound.
 */
package com.qihoo.gamecenter.sdk.support.share3rd.sinaweibo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.qihoo.gamecenter.sdk.activity.ContainerActivity;
import com.qihoo.gamecenter.sdk.login.plugin.util.TokenManager;

import example.sdkhost.relation.RelationServer;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CheckBindSinaWeiboTaskTest {
    /**
     * The server sends its answer DES-encrypted, so this plain JSON shows that the task decrypts
     * before answering.
     */
    private static final String BOUND = "{\"errno\":0,\"errmsg\":\"ok\",\"data\":{\"status\":1}}";
    private final Application app = RuntimeEnvironment.getApplication();
    private RelationServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port, which port() then reports.
        server = new RelationServer(0);
        // With these properties, HttpURLConnection sends plain-http requests for any host to the
        // local server, so relation.sdkhost.example never has to resolve.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        // token-1 is the key under which each test sets the server status, and it appears in the
        // expected bind URL.
        TokenManager.setAccessToken("token-1");
    }

    @After
    public void stopServer() {
        server.stop();
        // Cleared so that later tests in the same JVM don't send requests through a stopped
        // server.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /** Runs the main looper until the supplier has a value, while background work goes on. */
    private static <T> T await(Supplier<T> value) throws InterruptedException {
        T got = value.get();
        // Polls up to 1000 times, 10 ms apart, for about 10 seconds; after that it returns null,
        // so the assertion fails instead of hanging.
        for (int i = 0; i < 1000 && got == null; i++) {
            Thread.sleep(10);
            // Runs tasks posted to the main looper, such as runOnUiThread bodies from background
            // threads, which would otherwise never run under Robolectric.
            shadowOf(Looper.getMainLooper()).idle();
            got = value.get();
        }
        return got;
    }

    /** Starts the check as the game does; the reference gets what the callback is answered. */
    private AtomicReference<String> start() {
        AtomicReference<String> result = new AtomicReference<String>();
        // The orientation extra is set so that bindThroughPage can check it is copied into the
        // bind page's intent; result::set serves as the IDispatcherCallback.
        new CheckBindSinaWeiboTask(app).run(app, new Intent().putExtra("screen_orientation", true), result::set);
        return result;
    }

    private String check() throws InterruptedException {
        // start() is evaluated once, when the method reference is created, so the polling reads
        // the same reference each time.
        return await(start()::get);
    }

    @Test
    public void boundPlayerIsAnsweredBound() throws Exception {
        // With status 1, the server's answer has no bindurl, so no page should open.
        server.setStatus("token-1", 1);
        assertEquals(BOUND, check());
    }

    /** Runs the check for a player with the status given: it opens the bind page, which answers the caller. */
    private void bindThroughPage(int status) throws Exception {
        server.setStatus("token-1", status);
        AtomicReference<String> result = start();
        // getNextStartedActivity gives null until the task has started an activity, so await keeps
        // polling.
        Intent page = await(() -> shadowOf(app).getNextStartedActivity());

        assertEquals(ContainerActivity.class.getName(), page.getComponent().getClassName());
        // The bindurl from the server's answer reaches the page unchanged.
        assertEquals("http://relation.sdkhost.example/11/sinaweibo/bind?access_token=token-1", page.getStringExtra("weibo_bind_url"));
        // 2071 is the only function code on which the ContainerActivity stub sends its request.
        assertEquals(2071, page.getIntExtra("function_code", 0));
        assertTrue(page.getBooleanExtra("screen_orientation", false));
        // The page takes the task's callback out of CallbackRegistry under this id.
        assertTrue(page.hasExtra("callback_id"));

        // create() runs onCreate, which requests the bind URL on a background thread and then
        // answers the callback on the main looper.
        Robolectric.buildActivity(ContainerActivity.class, page).create();
        // The bind endpoint itself answers only errno and errmsg, so getting BOUND here means the
        // callback the task registered checked the status again after the page finished.
        assertEquals(BOUND, await(result::get));
        // The bind request stored status 1 for token-1, so a fresh check now answers bound without
        // opening a page.
        assertEquals(BOUND, check());
    }

    @Test
    public void unboundPlayerBindsThroughBindPage() throws Exception {
        bindThroughPage(0);
    }

    @Test
    public void expiredBindingBindsThroughBindPage() throws Exception {
        // The server sends a bind URL for every status other than 1, so -11 takes the same path as
        // 0.
        bindThroughPage(-11);
    }

    @Test
    public void serverErrorsReachCaller() throws Exception {
        TokenManager.setAccessToken(null);
        // This is the server's answer for a missing or empty token, and it reaches the caller
        // unchanged.
        assertEquals("{\"errno\":4010201,\"errmsg\":\"no access token\"}", check());

        server.stop();
        // Once the server is stopped, the request fails and the caller still gets an answer, errno
        // 400, instead of waiting forever.
        assertEquals("{\"errno\":400,\"errmsg\":\"http request exception\"}", check());
    }
}
