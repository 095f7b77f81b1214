/*
 * Sends RestServiceFactory's register, update-check and badge calls to a fresh local ApiServer and
 * checks what reaches the callbacks and the server. Result turns a callback into a future that a
 * test can wait on with a timeout. Calls that never call back are awaited through OkHttp's count
 * of running calls instead. Each test sets crossborder.baseUrl to its own server before calling
 * the shared singleton factory and stops the server afterwards.
 */
package com.dalsato.crossborder.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.dalsato.crossborder.interfaces.RestCallBack;
import com.dalsato.crossborder.model.PushIdResponse;
import com.dalsato.crossborder.rest.dto.requests.PushDataDTO;
import com.dalsato.crossborder.rest.dto.response.UpdateCheckDTO;

import org.junit.After;
import org.junit.Test;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import backend.ApiServer;

public class RestServiceFactoryTest {
    /**
     * One instance serves all tests; its okHttpClient is read directly by waitForCalls.
     */
    private final RestServiceFactory factory = RestServiceFactory.getInstance();
    private ApiServer backend;

    /** Completes with the body handed to onSuccess, or exceptionally with what onFailure got. */
    private static class Result<T> extends CompletableFuture<T> implements RestCallBack<T> {
        @Override
        public void onSuccess(T response) {
            complete(response);
        }

        @Override
        public void onFailure(Throwable e) {
            completeExceptionally(e);
        }
    }

    private void startBackend(String latestRelease) throws Exception {
        backend = new ApiServer(latestRelease);
        System.setProperty("crossborder.baseUrl", backend.url());
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    private PushIdResponse register(String token) throws Exception {
        Result<PushIdResponse> result = new Result<>();
        factory.registerToServer(null, new PushDataDTO(token, "android"), result);
        // get throws TimeoutException after 10 s, and throws ExecutionException when onFailure was
        // called.
        return result.get(10, TimeUnit.SECONDS);
    }

    /** A call that makes no callback is done when OkHttp has no call left running. */
    private void waitForCalls() throws InterruptedException {
        // Waits at most 200 × 50 ms, which is 10 s.
        for (int i = 0; i < 200 && factory.okHttpClient.dispatcher().runningCallsCount() > 0; i++) {
            Thread.sleep(50);
        }
    }

    @Test
    public void registerHandsOnTheBackendsIdAndNullForAnErrorAnswer() throws Exception {
        startBackend(null);
        assertEquals(1, register("token-a").getPushId());
        // ApiServer answers an empty token with 400 and an empty body; the test expects onSuccess
        // with null, not onFailure.
        assertNull(register(""));
    }

    @Test
    public void registerWithoutABackendReachesOnFailure() throws Exception {
        startBackend(null);
        backend.stop();
        // A refused connection reaches onFailure as an IOException, which CompletableFuture.get
        // wraps in ExecutionException.
        ExecutionException failure = assertThrows(ExecutionException.class, () -> register("token-a"));
        assertTrue(failure.getCause() instanceof IOException);
    }

    @Test
    public void checkForUpdateCallsBackOnlyWhenThereIsARelease() throws Exception {
        startBackend("{\"version\":\"2.0\"}");
        Result<UpdateCheckDTO> result = new Result<>();
        factory.checkForUpdate(null, result);
        assertTrue(result.get(10, TimeUnit.SECONDS) instanceof UpdateCheckDTO);
        backend.stop();

        startBackend(null);
        Result<UpdateCheckDTO> none = new Result<>();
        factory.checkForUpdate(null, none);
        waitForCalls();
        // With no release the server answers 404; requestsHandled being 1 shows that the request
        // did arrive while no callback fired.
        assertEquals(1, backend.requestsHandled);
        assertFalse(none.isDone());
    }

    @Test
    public void updateBadgeCountReachesTheBackendWithIdTokenAndFlag() throws Exception {
        startBackend(null);
        int pushId = register("token-a").getPushId();
        // The true flag must show up as the query clearBadge=true. ApiServer records it only when
        // the id and the token match a registration, so a false or missing entry means a mismatch.
        factory.updateBadgeCount(null, pushId, true, "token-a", null);
        waitForCalls();
        assertEquals(Boolean.TRUE, backend.badgeCleared.get(pushId));
    }
}
