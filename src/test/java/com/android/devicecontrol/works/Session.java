package com.android.devicecontrol.works;

import static org.junit.Assert.assertTrue;

import com.android.devicecontrol.repository.IRepositoryResponse;
import com.android.devicecontrol.repository.Repository;
import com.brimevia.services.newapiretrofit.models.Error;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import backend.Backend;
import io.reactivex.schedulers.Schedulers;

/** The backend stand-in, running, with the box handshaken with it as HandshakeWork would. */
public final class Session {

    private Session() {
    }

    public static void start() throws Exception {
        Backend.start();
        CountDownLatch done = new CountDownLatch(1);
        Repository.getInstance().handShake(new IRepositoryResponse() {
            @Override
            public void onSuccess(Object response) {
                done.countDown();
            }

            @Override
            public void onError(Error error) {
                done.countDown();
            }
        }, Schedulers.io());
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }
}
