package com.brimevia.services.newapiretrofit.responses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.brimevia.services.newapiretrofit.models.Data;

import org.junit.Test;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import retrofit2.HttpException;
import retrofit2.Response;

public class NewResponseTest {

    private static HttpException httpError(int code, String body) {
        return new HttpException(Response.error(code, ResponseBody.create(body, MediaType.get("application/json"))));
    }

    @Test
    public void serverEnvelopeKeepsItsErrorAndTheHandshakeTerms() {
        NewResponse<Data> response = NewResponse.extractFromError(httpError(401,
                "{\"error\":{\"status\":\"401\",\"title\":\"Unauthorized\"},\"data\":{\"lock\":true,\"gracePeriod\":7}}"));
        assertEquals("401", response.error.getStatus());
        assertEquals(Integer.valueOf(7), response.data.getGracePeriod());
    }

    @Test
    public void bodyThatIsNoEnvelopeFallsBackToTheHttpStatus() {
        NewResponse<Data> response = NewResponse.extractFromError(httpError(503, "Service Unavailable"));
        assertEquals("503", response.error.getStatus());
        assertFalse(response.error.getTitle().isEmpty());
    }

    @Test
    public void failureWithoutAnHttpAnswerGivesNoResponse() {
        assertNull(NewResponse.extractFromError(new IOException("timeout")));
    }
}
