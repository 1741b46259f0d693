package com.tormetia.follow.me.http;

import android.content.Context;
import android.util.Log;

import com.tormetia.follow.me.models.SnapShot;
import com.tormetia.http.MokiHttpService;
import com.squareup.mimecraft.Multipart;
import com.squareup.mimecraft.Part;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;

public class FollowMeHttpService extends MokiHttpService
{
    private static final String TAG = FollowMeHttpService.class.getSimpleName();
    private static final String FOLLOW_ME = "followme";
    public static final String END_SESSION = "end session";
    public static final String CONTINUE_SESSION = "continue session";
    /**
     * The status the server returns for an inactive or expired session. It is recognised only by
     * the exception message text below.
     */
    private static final int INACTIVE_OR_EXPIRED = 403;


    /**
     * Posts a snapshot, retrying on failure.
     * @param snapShot The snapshot to post.
     * @param activity The calling activity.
     * @param sessionId The current session id.
     * @return END_SESSION if the session has ended, otherwise CONTINUE_SESSION.
     */
    public static String postSnapShotWithRetry(SnapShot snapShot, final Context activity, String sessionId)
    {
        // Up to 5 attempts with 500 ms between failures, so a post that always fails gives up
        // after about 2.5 s of sleeping. It then returns CONTINUE_SESSION and the snapshot is
        // dropped.
        int retry = 5;
        String toReturn = CONTINUE_SESSION;

        while (retry > 0)
        {
            try
            {
                postSnapShot(snapShot, activity, sessionId);
            }
            catch (Exception e)
            {
                // Only this exact message text ends the session. Any other wording for a 403 is
                // treated as an ordinary failure and retried.
                if (e.getMessage() != null && e.getMessage().equals("response contained bad status code: " + INACTIVE_OR_EXPIRED))
                {
                    toReturn = FollowMeHttpService.END_SESSION;
                    Log.i(TAG, "got end session response");
                    break;
                }
                else
                {
                    Log.e(TAG, e.getMessage(), e);

                    try
                    {
                        retry--;
                        // The counter drops before the sleep, so an interrupted sleep still uses
                        // up an attempt and the loop carries on.
                        Thread.sleep(500);
                    }
                    catch (InterruptedException e1)
                    {
                        Log.e(TAG, e1.getMessage(), e1);
                    }

                    continue;
                }
            }

            // Reached only after a successful post, which ends the loop.
            break;
        }

        return toReturn;
    }

    /**
     * Tells the service to end the current session.
     * @param activity The calling activity.
     * @param sessionId The current session id.
     * @param status The session status.
     */
    public static void endSession(final Context activity, String sessionId, String status)
    {
        String url = getDeviceRestUrl(activity, FOLLOW_ME, sessionId, status);
        final String apiKey = getAPIKey(activity);
        InputStream inputStream = null;

        try
        {
            // Empty JSON body. The session id and status are passed to the URL builder instead.
            HttpEntity entity = new StringEntity("{}");
            inputStream = putAndReturnStream(url, entity, "Content-Type", "application/json", "x-moki-AppKey", apiKey);
        }
        catch (Exception e)
        {
            // Failures are only logged. endSession never throws and never retries.
            Log.e(TAG, e.getMessage(), e);
        }
        finally
        {
            close(inputStream);
        }
    }

    /**
     * Used by the background thread queue to pass off a snapshot to the device manager's followme endpoint.
     * @param snapShot The snapshot containing current drawing coordinates and an image.
     * @param activity The calling activity.
     * @param sessionId The current session id.
     */
    public static void postSnapShot(SnapShot snapShot, final Context activity, String sessionId) throws Exception
    {
        Multipart multipart = getMultipart(snapShot);

        // server wants a form-data content type not a multipart/mixed content type. change it
        // before sending to server.
        String contentType = multipart.getHeaders().get("Content-Type");
        contentType = contentType.replace("multipart/mixed", "multipart/form-data");

        HttpEntity httpEntity = getHttpEntity(multipart);
        String url = getDeviceRestUrl(activity, FOLLOW_ME, sessionId);
        final String apiKey = getAPIKey(activity);

        InputStream inputStream = null;

        try
        {
            // No catch here. Exceptions reach postSnapShotWithRetry, which inspects their message.
            inputStream = postAndReturnStream(url, httpEntity, "Content-Type", contentType, "x-moki-AppKey", apiKey);
        }
        finally
        {
            close(inputStream);
        }
    }

    /**
     * Two form-data parts: "json" holds the serialized snapshot and "image" holds the WebP bytes.
     */
    private static Multipart getMultipart(SnapShot snapshot)
    {
        String json = gson.toJson(snapshot);
        Log.i(TAG, "snapshot json is : " + snapshot);
        Multipart.Builder multiPartBuilder = new Multipart.Builder();
        Part.Builder jsonPartBuilder = new Part.Builder();
        Part jsonPart = jsonPartBuilder.contentType("application/json").contentDisposition("form-data; name=\"json\"").body(json).build();
        multiPartBuilder.addPart(jsonPart);

        Part.Builder imagePartBuilder = new Part.Builder();
        Part imagePart = imagePartBuilder.contentType("image/webp").contentDisposition("form-data; name=\"image\"").body(snapshot.getImage()).build();

        return multiPartBuilder.addPart(imagePart).build();
    }

    private static HttpEntity getHttpEntity(Multipart multipart) throws IOException
    {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // The whole body is buffered in memory so it can be sent as a single byte entity.
        multipart.writeBodyTo(outputStream);
        HttpEntity entity = new ByteArrayEntity(outputStream.toByteArray());
        close(outputStream);

        return entity;
    }
}
