package com.android.devicecontrol.model;

import com.brimevia.services.utils.GsonInstance;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The answer to a remote command, emitted on remote_assistance_command_response: the command's action id, an
 * HTTP-like code (core.Constants.REMOTE_RESPONSE_CODE_*), and where the command gives them an error message, a
 * result (extra), a base64 JPEG screenshot (image) and a device status (status).
 */
public class RemoteResponse {

    private final int code;
    private final String remoteActionId;
    private String errorMessage;
    private Object extra;
    private String image;
    private Object statusPayload;

    public RemoteResponse(int code, String remoteActionId) {
        this.code = code;
        this.remoteActionId = remoteActionId;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public void setExtra(Object extra) {
        this.extra = extra;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setStatusPayload(Object statusPayload) {
        this.statusPayload = statusPayload;
    }

    /**
     * Null members are left out; extra and status go as they are when JSON already, otherwise through Gson, so any
     * bean, list, string or number fits.
     */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("remote_action_id", remoteActionId);
            json.put("code", code);
            json.putOpt("error_message", errorMessage);
            json.putOpt("extra", toJsonValue(extra));
            json.putOpt("image", image);
            json.putOpt("status", toJsonValue(statusPayload));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    private static Object toJsonValue(Object value) throws JSONException {
        if (value == null || value instanceof JSONObject || value instanceof JSONArray) {
            return value;
        }
        return new JSONTokener(GsonInstance.getInstance().getGson().toJson(value)).nextValue();
    }

    @Override
    public String toString() {
        return "RemoteResponse{remoteActionId=" + remoteActionId + ", code=" + code + ", errorMessage=" + errorMessage
                + "}";
    }
}
