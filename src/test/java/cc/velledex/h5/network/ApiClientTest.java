/*
 * Sends a MainActivity's Retrofit ping to a local MockWebServer and checks how BaseCallback
 * subclasses route each reply: the Authorization header built from the stored token, successes,
 * body and HTTP error codes, transport failures, toasts and a destroyed activity. setUp points
 * Config at the mock server before building the activity, and tearDown restores the default URL.
 * call() queues one reply, sends the request and pumps the main looper until the callback under
 * test has run, while Rec records what reached onSuccess or onError.
 */
package cc.velledex.h5.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import cc.velledex.h5.MainActivity;
import cc.velledex.h5.MyApp;
import cc.velledex.h5.common.Config;
import cc.velledex.h5.network.bean.BaseBean;

import java.net.InetAddress;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.GET;

/** An activity's API calls against a mock server: the auth header and the routing of replies to callbacks. */
@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
    /**
     * One GET relative to the server URL, so each request arrives as /ping.
     */
    interface Api {
        @GET("ping")
        Call<Bean> ping();
    }

    static class Bean extends BaseBean {
        String data;
    }

    /**
     * Records instead of acting: code stays null unless onError ran, ok stays null unless
     * onSuccess ran, and onMain notes whether onSuccess ran on the main looper.
     */
    static class Rec extends AppCallback<Bean> {
        Bean ok;
        String msg;
        Integer code;
        boolean onMain;

        Rec(Context context) {
            super(context);
        }

        @Override
        public void onSuccess(Bean bean) {
            ok = bean;
            onMain = Looper.myLooper() == Looper.getMainLooper();
        }

        @Override
        public void onError(String m, int c) {
            msg = m;
            code = c;
        }
    }

    private static final String TOKEN_INVALID = "登录信息已失效，请重新登录!";
    private final MockWebServer server = new MockWebServer();
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port on the loopback address.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        // url("/") ends in a slash, as Retrofit requires of a base URL.
        Config.setServerUrl(server.url("/").toString());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After
    public void tearDown() throws Exception {
        // setServerUrl is static, so the default is put back for later tests.
        Config.setServerUrl(Config.DEFAULT_URL);
        server.shutdown();
    }

    private static void setToken(String token) {
        // commit writes synchronously, so the next request already sees the token.
        MyApp.getContext().getSharedPreferences("config", Context.MODE_PRIVATE).edit().putString("token", token).commit();
    }

    private static String token() {
        return MyApp.getContext().getSharedPreferences("config", Context.MODE_PRIVATE).getString("token", null);
    }

    /** Sends one call with the reply queued, returns the request, and runs the main looper until cb is called (or 2 s). */
    private RecordedRequest call(MockResponse reply, BaseCallback<Bean> cb) throws Exception {
        server.enqueue(reply);
        AtomicBoolean done = new AtomicBoolean();
        // The wrapper forwards to cb and, through finally, marks done even when cb throws, so the
        // wait below ends on either path.
        controller.get().getLogic(Api.class).ping().enqueue(new Callback<Bean>() {
            @Override
            public void onResponse(Call<Bean> c, Response<Bean> r) {
                try {
                    cb.onResponse(c, r);
                } finally {
                    done.set(true);
                }
            }

            @Override
            public void onFailure(Call<Bean> c, Throwable t) {
                try {
                    cb.onFailure(c, t);
                } finally {
                    done.set(true);
                }
            }
        });
        // Waits up to 5 s; null means the call never reached the server.
        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertNotNull("request sent", request);
        // Idles the main looper up to 200 times with 10 ms sleeps, about two seconds, since the
        // reply may reach cb through a task posted there.
        for (int i = 0; i < 200 && !done.get(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("reply handled", done.get());
        return request;
    }

    private static MockResponse body(int code, String message) {
        // body(200, "ok") gives {"code":200,"message":"ok","data":"d"}, sent with HTTP 200; the
        // message is inserted as is, so it must hold no quote.
        return new MockResponse().setBody("{\"code\":" + code + ",\"message\":\"" + message + "\",\"data\":\"d\"}");
    }

    private Rec rec() {
        return new Rec(controller.get());
    }

    @Test
    public void successReachesOnSuccessWithBearerToken() throws Exception {
        setToken("tk1");
        Rec cb = rec();
        RecordedRequest request = call(body(200, "ok"), cb);
        assertEquals("/ping", request.getPath());
        assertEquals("Bearer tk1", request.getHeader("Authorization"));
        assertEquals("d", cb.ok.data);
        assertTrue("callback on the main thread", cb.onMain);
        // code still null shows onError was not called as well.
        assertNull(cb.code);
    }

    @Test
    public void noTokenSendsNoAuthorization() throws Exception {
        assertNull(call(body(200, "ok"), rec()).getHeader("Authorization"));
    }

    @Test
    public void otherBodyCodeReachesOnErrorToastOrSilence() throws Exception {
        Rec cb = rec();
        // A body code of 500 inside an HTTP 200 reply goes to onError with the body's message and
        // code.
        call(body(500, "boom"), cb);
        assertEquals("boom", cb.msg);
        assertEquals(Integer.valueOf(500), cb.code);

        call(body(500, "shown"), new MsgCallback<Bean>(controller.get()) {
            @Override
            public void onSuccess(Bean bean) {
            }
        });
        // MsgCallback shows the error message as a toast.
        assertEquals("shown", ShadowToast.getTextOfLatestToast());

        call(body(500, "hidden"), new SilenceCallback<Bean>(controller.get()) {
            @Override
            public void onSuccess(Bean bean) {
            }
        });
        // SilenceCallback shows none, so the latest toast is still the previous one.
        assertEquals("shown", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void specialCodesRouteToTheirErrors() throws Exception {
        Rec dropped = rec();
        // HTTP 702 reaches neither onSuccess nor onError.
        call(new MockResponse().setResponseCode(702), dropped);
        assertNull(dropped.ok);
        assertNull(dropped.code);

        setToken("old");
        Rec http401 = rec();
        // HTTP 401 gives the token-invalid message with code 401 and removes the stored token; a
        // body code of 401 below does the same.
        call(new MockResponse().setResponseCode(401), http401);
        assertEquals(TOKEN_INVALID, http401.msg);
        assertEquals(Integer.valueOf(401), http401.code);
        assertNull(token());

        setToken("old");
        Rec body401 = rec();
        call(body(401, "x"), body401);
        assertEquals(TOKEN_INVALID, body401.msg);
        assertEquals(Integer.valueOf(401), body401.code);
        assertNull(token());

        Rec failed = rec();
        // HTTP 703 gives the generic failure message with its code, while a body code of 701 gives
        // the retry message.
        call(new MockResponse().setResponseCode(703), failed);
        assertEquals("请求失败", failed.msg);
        assertEquals(Integer.valueOf(703), failed.code);

        Rec retry = rec();
        call(body(701, "x"), retry);
        assertEquals("请求失败，请重试", retry.msg);
        assertEquals(Integer.valueOf(701), retry.code);
    }

    @Test
    public void transportFailureIsMinusOneOfflineElseMinusTwo() throws Exception {
        Rec online = rec();
        // A dropped connection while a network is up ends in onError with code -2.
        call(new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START), online);
        assertEquals("请求失败", online.msg);
        assertEquals(Integer.valueOf(-2), online.code);

        ConnectivityManager cm = (ConnectivityManager) MyApp.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the same failure gives -1.
        shadowOf(cm).setActiveNetworkInfo(null);
        Rec offline = rec();
        call(new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START), offline);
        assertEquals(Integer.valueOf(-1), offline.code);
    }

    @Test
    public void destroyedActivityGetsNoCallback() throws Exception {
        Rec cb = rec();
        // Destroying the activity before the call leaves both fields null: no callback runs.
        controller.pause().stop().destroy();
        call(body(200, "ok"), cb);
        assertNull(cb.ok);
        assertNull(cb.code);
    }
}
