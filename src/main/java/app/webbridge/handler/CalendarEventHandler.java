/*
 * Turns a bridge request into the Android calendar insert screen and answers the page once it
 * returns. execute maps the start, end, location, title, allday, description and url parameters
 * onto CalendarContract event extras. It then starts the insert activity through the module
 * activity, passing this handler and request code 88. When onResult is invoked it marks the
 * toolbar for refresh and, if result data came back, sends {"added": true} to the page's callback.
 */
package app.webbridge.handler;

import android.content.Intent;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.util.Log;

import app.core.R;
import app.core.site.SiteEntry;

import modolabs.kurogo.activity.ModuleActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class CalendarEventHandler extends WebBridgeHandler {

    private static final String TAG = "CalendarEventHandler";

    public CalendarEventHandler(SiteEntry request, ModuleActivity activity) {
        super(request, activity);
    }

    @Override
    public void onResult(int resultCode, Intent data) {
        ModuleActivity activity = activityRef.get();
        if (activity == null) {
            Log.w(TAG, "chrome client activity reference is null");
            return;
        }

        // The refresh tag is set before the data check, so it is set on every return whether or
        // not an event was added.
        activity.getToolbar().setTag(R.string.refresh, true);

        // A null result Intent sends no bridge response, so in that case the page hears nothing
        // back.
        if (data != null) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("added", true);
                activity.sendBridgeResponse(callbackId, jsonObject, null);
            } catch (JSONException e) {
            }
        }
    }

    /**
     * A time that is not a number reads as 0.
     */
    private static double seconds(String value) {
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public void execute() {
        ModuleActivity activity = activityRef.get();
        if (activity == null) {
            Log.w(TAG, "chrome client activity reference is null");
            return;
        }

        Intent intent = new Intent(Intent.ACTION_INSERT);
        intent.setData(Events.CONTENT_URI);
        if (request.hasParameter("start")) {
            // Times arrive as Unix seconds, which may carry a fraction, and are converted to
            // milliseconds, e.g. start=1700000000 becomes 1700000000000.
            double startSeconds = seconds(request.getParameter("start"));
            // Zero, negative or unreadable times are ignored, so the calendar app uses its own
            // default.
            if (startSeconds > 0) {
                intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, Math.round(startSeconds * 1000));
            }
        }
        if (request.hasParameter("end")) {
            // The end time uses the same seconds-to-milliseconds rule and positive-only filter as
            // start, e.g. end=1700003600.5 becomes 1700003600500.
            double endSeconds = seconds(request.getParameter("end"));
            if (endSeconds > 0) {
                intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, Math.round(endSeconds * 1000));
            }
        }
        if (request.hasParameter("location")) {
            intent.putExtra(Events.EVENT_LOCATION, request.getParameter("location"));
        }
        if (request.hasParameter("title")) {
            intent.putExtra(Events.TITLE, request.getParameter("title"));
        }
        String allday = request.getParameter("allday");
        // Only the exact strings "true" and "1" make an all-day event. "TRUE", "yes" or a missing
        // parameter leave the extra unset.
        if (allday != null && (allday.equals("true") || allday.equals("1"))) {
            intent.putExtra(Events.ALL_DAY, true);
        }
        // The description and url are joined into one description extra, with a blank line between
        // them when both are present. For example, description "Talk" and url "U" give
        // "Talk\n\nU".
        StringBuilder buf = new StringBuilder(0);
        if (request.hasParameter("description")) {
            buf.append(request.getParameter("description"));
        }
        if (request.hasParameter("url")) {
            if (buf.length() > 0) {
                buf.append("\n\n");
            }
            buf.append(request.getParameter("url"));
        }
        // The extra is added only when there is text, so an event with neither parameter gets no
        // description at all.
        if (buf.length() > 0) {
            intent.putExtra(Events.DESCRIPTION, buf.toString());
            buf.setLength(0);
        }

        activity.startActivityForHandler(intent, this, 88);
    }
}
