// Stand-in for the ad server that the core SDK talks to; not a real ad server. It reads the
// library's cmd 34/35 requests (the format AdRequestBuilder writes), acknowledges them, then
// pushes the matching ads of the inventory that the example or test gives it as cmd 105.
package standin;

import android.os.Bundle;

import cn.jiguang.api.JCoreManager;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdServer {
    /** The ads on offer: the JSON the library's parser reads, plus "kind" (native or notify). */
    public static JSONArray inventory = new JSONArray();
    /** Seconds a client must wait between two developer loads. */
    public static int reqInterval;
    /** The requests received, as read: cmd, ver, rid and the decoded fields. */
    public static final JSONArray requests = new JSONArray();

    public static void receive(Bundle bundle) {
        try {
            int cmd = bundle.getInt("cmd");
            long rid = bundle.getLong("rid");
            JSONObject request = read(cmd, bundle.getInt("ver"), ByteBuffer.wrap(bundle.getByteArray("body")));
            requests.put(request);
            JSONObject adInfo = new JSONObject(request.getString("ad_info"));
            JSONObject extra = new JSONObject(request.getString("extra"));
            String position = adInfo.optString("position");
            boolean notify = request.optInt("support_notify_ad") == 1;
            JSONArray ads = new JSONArray();
            boolean known = false;
            for (int i = 0; i < inventory.length(); i++) {
                JSONObject ad = inventory.getJSONObject(i);
                if (!"".equals(position) && !position.equals(ad.optString("position"))) {
                    continue;
                }
                known = true;
                if (ads.length() < Math.max(1, extra.optInt("count", 1))
                        && ad.optString("kind", "native").equals(notify ? "notify" : "native")) {
                    ads.put(ad);
                }
            }
            // An unknown position is refused with code 1; nothing is pushed then.
            int code = known || "".equals(position) ? 0 : 1;
            JSONObject ackExtra = new JSONObject().put("sequence", adInfo.optString("sequence")).put("reqInterval", reqInterval);
            JSONObject ack = new JSONObject().put("code", code).put("timeInterval", 0).put("limitCount", 0)
                    .put("extra", ackExtra.toString());
            JCoreManager.deliver(cmd, rid, frame(ack));
            if (code == 0 && ads.length() > 0) {
                JSONObject push = new JSONObject().put("sequence", adInfo.optString("sequence")).put("ads", ads);
                JCoreManager.deliver(105, rid, frame(push));
            }
        } catch (Exception e) {
            throw new IllegalStateException("bad request", e);
        }
    }

    /** cmd 34 ver 5: style, ad info, device info, extra; cmd 35 ver 6: four flags, then package index, device, ad info, extra. */
    static JSONObject read(int cmd, int ver, ByteBuffer body) throws Exception {
        JSONObject request = new JSONObject().put("cmd", cmd).put("ver", ver);
        if (cmd == 34) {
            request.put("ad_style", body.get());
            request.put("ad_info", string(body)).put("device_info", string(body)).put("extra", string(body));
        } else {
            request.put("support_install", body.get()).put("layout_version", body.get())
                    .put("support_native_ad", body.get()).put("support_notify_ad", body.get());
            request.put("package_index", string(body)).put("device_info", string(body))
                    .put("ad_info", string(body)).put("extra", string(body));
        }
        return request;
    }

    static String string(ByteBuffer body) {
        byte[] data = new byte[body.getShort()];
        body.get(data);
        return new String(data, StandardCharsets.UTF_8);
    }

    static byte[] frame(JSONObject json) {
        byte[] data = json.toString().getBytes(StandardCharsets.UTF_8);
        return ByteBuffer.allocate(2 + data.length).putShort((short) data.length).put(data).array();
    }
}
