/*
 * Lists the playlists of one category from a remote web service as a single column of text cards
 * and plays the one that is clicked. onCreate reads the category and the service address, sizes
 * cards to half the screen width and builds an empty grid. It then prompts for sign-in when
 * JNICaller.CloudplayGetToken returns null, or otherwise fetches the playlists at once. A
 * successful sign-in stores the returned token and fetches, and a fetch parses a JSON array and
 * rebuilds the grid. All requests share one Volley queue and one tag, so onStop cancels whatever
 * is still pending.
 */
package com.quavavex.mediacenter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.leanback.app.VerticalGridSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.VerticalGridPresenter;

import app.support.CardItem;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TvCloudplayFragment extends VerticalGridSupportFragment {

    /**
     * Taken from the intent's "CATEGORY" extra; it is shown as the title and lowercased as the
     * query's type, and "Favorites" is the one category fetched without name ordering.
     */
    private String category;
    private ArrayObjectAdapter rowsAdapter;
    /**
     * Overwritten with half the screen width in onCreate before any rows are built.
     */
    private int cardWidth = 800;
    /**
     * The last parsed playlist array; it is null until a fetch succeeds, and buildRows treats null
     * as no rows.
     */
    private JSONArray playlists;
    /**
     * One queue per fragment, created in onCreate and shared by the sign-in and playlist requests.
     */
    private RequestQueue requestQueue;
    /**
     * The Cloudplay service's address, from the "cloudplay_url" setting.
     */
    private String cloudplayUrl;

    /**
     * Draws each playlist as a plain centered text view; cardWidth is read when a holder is
     * created, so holders made after onCreate use half the screen width.
     */
    public class TextPresenter extends Presenter {

        @Override
        public TextPresenter.TextViewHolder onCreateViewHolder(ViewGroup parent) {
            TextView textView = new TextView(parent.getContext());
            // Example: on a 1920-pixel-wide display cardWidth is 960, which gives rows 960 by 100
            // pixels.
            textView.setLayoutParams(new ViewGroup.LayoutParams(cardWidth, 100));

            /* These following three lines are needed to make the keyboard/dpad focus work */
            textView.setFocusable(true);
            textView.setFocusableInTouchMode(true);

            textView.setBackgroundColor(getContext().getColor(R.color.default_background));
            textView.setTextColor(Color.WHITE);
            textView.setGravity(Gravity.CENTER);
            return new TextViewHolder(textView);
        }
        class TextViewHolder extends Presenter.ViewHolder {
            public TextViewHolder(View view) {
                super(view);
            }
            public void bind(CardItem item) {

            }
        }

        @Override
        public void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item) {
            // Items are CardItems built by buildRows, so the cast holds, and only the title is
            // shown.
            CardItem cardItem = (CardItem) item;
            ((TextViewHolder)viewHolder).bind(cardItem);
            ((TextView) viewHolder.view).setText(cardItem.getTitle());

        }

        @Override
        public void onUnbindViewHolder(Presenter.ViewHolder viewHolder) {}

        @Override
        public void onViewAttachedToWindow(Presenter.ViewHolder viewHolder) {}
    }

    /**
     * Replaces the grid's adapter on each call: once with no rows from onCreate, then again after
     * each successful fetch.
     */
    private void buildRows() {
        VerticalGridPresenter gridPresenter = new VerticalGridPresenter();
        gridPresenter.setNumberOfColumns(1);
        setGridPresenter(gridPresenter);

        rowsAdapter = new ArrayObjectAdapter(new TextPresenter());

        if(playlists != null) {
            for(int i = 0; i < playlists.length(); i++) {
                    // A playlist missing "name" or "id" is skipped; the id arrives as a string and
                    // must parse to an int, or parseInt throws.
                    try {
                        JSONObject playlist = playlists.getJSONObject(i);
                        CardItem row = new CardItem();
                        row.setTitle(playlist.getString("name"));
                        row.setId(Integer.parseInt(playlist.getString("id")));
                        rowsAdapter.add(row);
                    } catch (JSONException e) {}
            }
        }

        setAdapter(rowsAdapter);

        setupItemClickListener();
    }

    private String getToken() {
        return JNICaller.CloudplayGetToken();
    }

    private void fetchPlaylists() {
        // Example: category "Movies" with token T gives
        // /api/v1/playlists?type=movies&order=name&api_token=T after the service address, while
        // "Favorites" leaves out the order parameter.
        String url = cloudplayUrl + "/api/v1/playlists?type=" + category.toLowerCase();
        if(!category.equals("Favorites"))
            url += "&order=" + "name";
        url += "&api_token=" + getToken();

        Request<String> stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // The response must be a JSON array; anything else is logged, and the
                            // grid keeps its previous rows.
                            playlists = new JSONArray(response);

                            buildRows();
                        } catch (JSONException e) {
                            Log.e("JSON Error", e.getStackTrace().toString());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("Volley Error", error.toString());
                    }
                });
        // The tag lets onStop cancel every pending request from this screen at once.
        stringRequest.setTag("CLOUDPLAY");
        requestQueue.add(stringRequest);
    }

    /**
     * Posts the credentials as a JSON body. On success the api_token field is stored and the
     * playlists are fetched with it; a network error, or a reply that cannot be parsed, reopens
     * the sign-in dialog with a failure note.
     */
    private void authenticate(String username, String password) {

        Request<String> stringRequest = new StringRequest(
                Request.Method.POST, cloudplayUrl + "/api/v1/user/authenticate",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject loginResponse = new JSONObject(response);
                            String token = loginResponse.getString("api_token");
                            /* Update the stored token */
                            saveToken(token);

                            // Must follow saveToken, since fetchPlaylists reads the token through
                            // getToken.
                            fetchPlaylists();

                        } catch (JSONException e) {
                            Log.e("JSON Error", e.getStackTrace().toString());
                            // A reply without a token re-opens the prompt too.
                            showLoginDialog("Login Failed.");
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("Volley Error", error.toString());
                        showLoginDialog("Login Failed.");
                    }
                }
        ) {
            @Override
            public byte[] getBody()
            {
                // Builds the body here so the three fields go out as one JSON object instead of
                // Volley's default form parameters, matching the content type declared below.
                Map<String, String> params = new HashMap();
                params.put("email", username);
                params.put("password", password);
                params.put("format", "json");
                return new JSONObject(params).toString().getBytes();
            }

            @Override
            public String getBodyContentType() {
                return "application/json";
            }
        };

        stringRequest.setTag("CLOUDPLAY");
        requestQueue.add(stringRequest);
    }

    private void saveToken(String token) {
        JNICaller.CloudplaySetToken(token);
    }

    private void setupItemClickListener() {
        setOnItemViewClickedListener(new PlayClickListener());
    }

    private final class PlayClickListener implements OnItemViewClickedListener {
        @Override
        public void onItemClicked(
                Presenter.ViewHolder itemViewHolder,
                Object item,
                RowPresenter.ViewHolder rowViewHolder,
                Row row) {
            // Example: card id 7 with token T gives
            // /api/v1/playlists/play/7/playlist.mpl?api_token=T after the service address, which
            // is passed to JNICaller.MCPlayPlaylist without being fetched here.
            JNICaller.MCPlayPlaylist(cloudplayUrl + "/api/v1/playlists/play/" + Integer.toString(((CardItem) item).getId()) + "/playlist.mpl?api_token=" + getToken());
        }
    }

    /**
     * Appends the given note to a fixed prompt, and an empty message leaves only the prompt. Sign
     * In passes the typed text to authenticate; Cancel only closes the dialog, so nothing is
     * fetched.
     */
    public void showLoginDialog(String message) {
        String body = "You must sign in to Cloudplay before continuing.";

        if(!message.isEmpty())
            body += " " + message;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getLayoutInflater();
        // Inflated with no parent because the dialog supplies its own container.
        View view = inflater.inflate(R.layout.dialog_authentication, null);

        final EditText username = view.findViewById(R.id.username);
        username.setHint("email");
        final EditText password = view.findViewById(R.id.password);

        TextView alert_message = view.findViewById(R.id.alert_message);
        alert_message.setText(body);

        builder.setView(view);

        builder.setPositiveButton("Sign In",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                String usernameStr = username.getText().toString();
                String passwordStr = password.getText().toString();
                authenticate(usernameStr, passwordStr);
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    @Override
    public void onStop() {
        // Cancels every request tagged in fetchPlaylists and authenticate, so no response handler
        // rebuilds rows or opens a dialog after the screen stops.
        if(this.requestQueue != null)
            this.requestQueue.cancelAll("CLOUDPLAY");

        super.onStop();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getActivity().getIntent();
        category = intent.getStringExtra("CATEGORY");
        // The stored "cloudplay_url" setting is used when it exists; otherwise the built-in
        // default address applies.
        cloudplayUrl = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE)
                .getString("cloudplay_url", "https://cloud.mediaservice.example");
        setTitle(category);

        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        float screenWidthPixels = metrics.widthPixels;
        // Computed before buildRows so that text cards created later are half the screen width.
        cardWidth = (int)(screenWidthPixels / 2);

        requestQueue = Volley.newRequestQueue(getActivity());

        // Shows an empty one-column grid right away; rows arrive when a fetch succeeds.
        buildRows();

        // If not authenticated show credentials prompt
        String token = getToken();
        // Only a null token leads to the sign-in prompt; any other stored value goes straight to
        // fetching.
        if (token == null) {
            showLoginDialog("");
        } else {
            fetchPlaylists();
        }
    }


}
